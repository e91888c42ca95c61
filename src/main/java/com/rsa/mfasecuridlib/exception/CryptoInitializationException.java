/*
 * Checked MfaException carrying an integer status code, signalling that crypto setup failed.
 */
package com.rsa.mfasecuridlib.exception;

/**Crypto initialization failed.
 */
public class CryptoInitializationException extends MfaException {
    /**
     * With no message given, the message becomes the status as decimal text, so status 3 reads
     * "3".
     */
    public CryptoInitializationException(int status) {
        super(status);
    }

    public CryptoInitializationException(String message, int status) {
        super(message, status);
    }
}
