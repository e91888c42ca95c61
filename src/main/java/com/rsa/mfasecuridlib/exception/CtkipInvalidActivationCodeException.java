package com.rsa.mfasecuridlib.exception;

/**The activation code was incorrect on CTKIP import.
 */
public class CtkipInvalidActivationCodeException extends CtkipException {
    /**
     * A CtkipException, so a catch for CtkipException also handles this.
     */
    public CtkipInvalidActivationCodeException(int status) {
        super(status);
    }

    public CtkipInvalidActivationCodeException(String message, int status) {
        super(message, status);
    }
}
