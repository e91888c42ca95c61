package com.rsa.securidlib.exceptions;

/** The PIN has a wrong length.
 */
public class InvalidPinLengthException extends SecurIDLibException {

    public InvalidPinLengthException() {
        super();
    }
}
