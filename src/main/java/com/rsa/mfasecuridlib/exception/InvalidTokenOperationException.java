package com.rsa.mfasecuridlib.exception;

/**Token is not in appropriate state for the requested operation.
 */
public class InvalidTokenOperationException extends MfaException {
    /**
     * With no message given, getMessage() returns the status number as text.
     */
    public InvalidTokenOperationException(int status) {
        super(status);
    }

    public InvalidTokenOperationException(String message, int status) {
        super(message, status);
    }
}
