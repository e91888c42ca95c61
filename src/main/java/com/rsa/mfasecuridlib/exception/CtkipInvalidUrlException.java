package com.rsa.mfasecuridlib.exception;

/**The URL did not meet the requirements during CTKIP import.
 */
public class CtkipInvalidUrlException extends InvalidParameterException {
    /**
     * Extends InvalidParameterException, not CtkipException, so a CtkipException catch misses it.
     */
    public CtkipInvalidUrlException(int status) {
        super(status);
    }

    public CtkipInvalidUrlException(String message, int status) {
        super(message, status);
    }
}
