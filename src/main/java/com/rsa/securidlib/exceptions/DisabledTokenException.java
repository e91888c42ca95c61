package com.rsa.securidlib.exceptions;

/** The token is disabled.
 */
public class DisabledTokenException extends SecurIDLibException {

    public DisabledTokenException() {
        super();
    }
}
