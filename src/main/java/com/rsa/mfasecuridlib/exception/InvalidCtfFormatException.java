package com.rsa.mfasecuridlib.exception;

/**Incorrect Format of CTF token during CTF import.
 */
public class InvalidCtfFormatException extends TokenImportFailureException {
    /**
     * A TokenImportFailureException, so a catch for that base type also catches this.
     */
    public InvalidCtfFormatException(int status) {
        super(status);
    }

    public InvalidCtfFormatException(String message, int status) {
        super(message, status);
    }
}
