package com.rsa.securidlib.exceptions;

/** The token database already holds the maximum number of tokens.
 */
public class DatabaseFullException extends SecurIDLibException {

    public DatabaseFullException() {
        super();
    }
}
