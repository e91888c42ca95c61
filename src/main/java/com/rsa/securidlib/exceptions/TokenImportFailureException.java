package com.rsa.securidlib.exceptions;

/** The token could not be imported.
 */
public class TokenImportFailureException extends SecurIDLibException {

    public TokenImportFailureException() {
        super();
    }
}
