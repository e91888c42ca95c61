package com.rsa.mfasecuridlib.exception;

/**Token expired on its death date during CTF import.
 */
public class CtfExpiredDeathDateException extends TokenImportFailureException {
    /**
     * A TokenImportFailureException, so a catch for that base type also catches this.
     */
    public CtfExpiredDeathDateException(int status) {
        super(status);
    }

    public CtfExpiredDeathDateException(String message, int status) {
        super(message, status);
    }
}
