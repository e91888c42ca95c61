package com.rsa.securidlib.exceptions;

/** The transaction data payload has a wrong length.
 */
public class InvalidTdpLengthException extends SecurIDLibException {

    public InvalidTdpLengthException() {
        super();
    }
}
