/*
 * Checked failure of transaction signing; both constructors pass straight through to
 * SecurIDLibException, one of them with a message.
 */
package com.rsa.securidlib.exceptions;

/** Transaction signing failed.
 */
public class TransactionSigningException extends SecurIDLibException {

    public TransactionSigningException() {
        super();
    }

    public TransactionSigningException(String message) {
        super(message);
    }
}
