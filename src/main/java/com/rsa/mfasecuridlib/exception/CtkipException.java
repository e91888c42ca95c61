package com.rsa.mfasecuridlib.exception;

/**A base class for exceptions returned as a result of a CTKIP operation
 */
public class CtkipException extends MfaException {
    /**
     * Base for most CTKIP errors. The URL checks extend InvalidParameterException, not this class.
     */
    public CtkipException(int status) {
        super(status);
    }

    public CtkipException(String message, int status) {
        super(message, status);
    }
}
