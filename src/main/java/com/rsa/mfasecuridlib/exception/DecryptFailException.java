/*
 * Checked MfaException carrying an integer status code, raised when decrypting content fails.
 */
package com.rsa.mfasecuridlib.exception;

/**Failed to decrypt content.
 */
public class DecryptFailException extends MfaException {
    public DecryptFailException(int status) {
        super(status);
    }

    public DecryptFailException(String message, int status) {
        super(message, status);
    }
}
