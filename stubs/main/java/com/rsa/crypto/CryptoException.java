// Stand-in for the crypto toolkit's CryptoException (the toolkit is not on any registry): the
// checked exception a module cipher throws when an operation fails.
package com.rsa.crypto;

public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
