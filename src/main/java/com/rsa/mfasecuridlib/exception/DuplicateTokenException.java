package com.rsa.mfasecuridlib.exception;

/** Unable to add a token to a Token database because it is a duplicate.
 */
public class DuplicateTokenException extends MfaException {
    /**
     * Stays null unless the three-argument constructor is used. The field is public, so callers
     * can also overwrite it.
     */
    public String m_duplicatedSerialNumber;

    public DuplicateTokenException(int status) {
        super(status);
    }

    public DuplicateTokenException(String message, int status) {
        super(message, status);
    }

    public DuplicateTokenException(String message, int status, String duplicatedSerialNumber) {
        super(message, status);
        this.m_duplicatedSerialNumber = duplicatedSerialNumber;
    }

    public String getDuplicatedSerialNumber() {
        return m_duplicatedSerialNumber;
    }
}
