package com.rsa.securidlib.exceptions;

/** A token with the same serial number is already stored.
 */
public class DuplicateTokenException extends SecurIDLibException {

    public DuplicateTokenException() {
        super();
    }
}
