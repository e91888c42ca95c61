package com.rsa.securidlib.exceptions;

/** The PIN has a wrong format.
 */
public class InvalidPinException extends SecurIDLibException {

    public InvalidPinException() {
        super();
    }
}
