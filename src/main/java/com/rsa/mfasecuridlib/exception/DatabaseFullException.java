package com.rsa.mfasecuridlib.exception;

/**Unable to add a token to a Token database because maximum capacity was reached.
 */
public class DatabaseFullException extends MfaException {
    /**
     * With no message given, getMessage() returns the status number as text.
     */
    public DatabaseFullException(int status) {
        super(status);
    }

    public DatabaseFullException(String message, int status) {
        super(message, status);
    }
}
