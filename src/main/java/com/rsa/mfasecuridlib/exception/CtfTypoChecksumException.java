package com.rsa.mfasecuridlib.exception;

/**Checksum failed during CTF import with typo.
 */
public class CtfTypoChecksumException extends TokenImportFailureException {
    /**
     * A TokenImportFailureException, so a catch for that base type also catches this.
     */
    public CtfTypoChecksumException(int status) {
        super(status);
    }

    public CtfTypoChecksumException(String message, int status) {
        super(message, status);
    }
}
