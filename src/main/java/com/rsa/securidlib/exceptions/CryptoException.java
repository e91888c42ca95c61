/*
 * Checked failure of a crypto operation, raised with or without a message.
 */
package com.rsa.securidlib.exceptions;

/** Crypto operation failed.
 */
public class CryptoException extends SecurIDLibException {

    public CryptoException() {
        super();
    }

    public CryptoException(String message) {
        super(message);
    }
}
