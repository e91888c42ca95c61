package com.rsa.mfasecuridlib.exception;

/**One or more provided input parameters did not meet the requirements.
 */
public class InvalidParameterException extends MfaException {
    /**
     * Base of both CTKIP URL exceptions, so catching this also handles them.
     */
    public InvalidParameterException(int status) {
        super(status);
    }

    public InvalidParameterException(String message, int status) {
        super(message, status);
    }
}
