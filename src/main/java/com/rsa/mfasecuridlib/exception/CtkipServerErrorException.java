package com.rsa.mfasecuridlib.exception;

/**Server-side error occurred on the CTKIP server.
 */
public class CtkipServerErrorException extends CtkipException {
    /**
     * A CtkipException, so a catch for CtkipException also handles this.
     */
    public CtkipServerErrorException(int status) {
        super(status);
    }

    public CtkipServerErrorException(String message, int status) {
        super(message, status);
    }
}
