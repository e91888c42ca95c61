/*
 * Checked MfaException for failed crypto operations, built from a status code and an optional
 * message.
 */
package com.rsa.mfasecuridlib.exception;

/**Crypto operation failed.
 */
public class CryptoException extends MfaException {
    public CryptoException(int status) {
        super(status);
    }

    public CryptoException(String message, int status) {
        super(message, status);
    }
}
