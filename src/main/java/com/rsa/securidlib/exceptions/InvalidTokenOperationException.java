package com.rsa.securidlib.exceptions;

/** The token does not support the operation.
 */
public class InvalidTokenOperationException extends SecurIDLibException {

    public InvalidTokenOperationException() {
        super();
    }
}
