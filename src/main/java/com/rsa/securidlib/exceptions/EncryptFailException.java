package com.rsa.securidlib.exceptions;

/** Encryption of data to store failed.
 */
public class EncryptFailException extends SecurIDLibException {

    public EncryptFailException() {
        super();
    }

    public EncryptFailException(String message) {
        super(message);
    }
}
