/*
 * Checked MfaException with an integer status code for encryption failures, sitting directly under
 * MfaException.
 */
package com.rsa.mfasecuridlib.exception;

/**Failed to encrypt content.
 */
public class EncryptFailException extends MfaException {
    public EncryptFailException(int status) {
        super(status);
    }

    public EncryptFailException(String message, int status) {
        super(message, status);
    }
}
