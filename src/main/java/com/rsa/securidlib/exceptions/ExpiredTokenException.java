package com.rsa.securidlib.exceptions;

/** The token has expired.
 */
public class ExpiredTokenException extends SecurIDLibException {

    public ExpiredTokenException() {
        super();
    }
}
