/*
 * Checked MfaException with a status code, raised when signing a transaction fails.
 */
package com.rsa.mfasecuridlib.exception;

/**Transaction signing failed.
 */
public class TransactionSigningException extends MfaException {
    public TransactionSigningException(int status) {
        super(status);
    }

    public TransactionSigningException(String message, int status) {
        super(message, status);
    }
}
