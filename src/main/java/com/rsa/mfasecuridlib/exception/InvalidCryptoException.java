package com.rsa.mfasecuridlib.exception;

/**One of the cryptography blocks is in an invalid state.
 */
public class InvalidCryptoException extends CtkipException {
    /**
     * Extends CtkipException, so a catch for CtkipException also handles this.
     */
    public InvalidCryptoException(int status) {
        super(status);
    }

    public InvalidCryptoException(String message, int status) {
        super(message, status);
    }
}
