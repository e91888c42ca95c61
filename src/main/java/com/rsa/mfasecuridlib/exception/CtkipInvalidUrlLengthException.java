package com.rsa.mfasecuridlib.exception;

/**The URL length exceeded the allowed maximum.
 */
public class CtkipInvalidUrlLengthException extends InvalidParameterException {
    /**
     * Extends InvalidParameterException, not CtkipException, so a CtkipException catch misses it.
     */
    public CtkipInvalidUrlLengthException(int status) {
        super(status);
    }

    public CtkipInvalidUrlLengthException(String message, int status) {
        super(message, status);
    }
}
