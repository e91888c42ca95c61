package com.rsa.mfasecuridlib.exception;

/**A base class for errors thrown by failed token imports
 */
public class TokenImportFailureException extends MfaException {
    /**
     * Base of the CTF and SDTID import exceptions. Catching it handles all of them.
     */
    public TokenImportFailureException(int status) {
        super(status);
    }

    public TokenImportFailureException(String message, int status) {
        super(message, status);
    }
}
