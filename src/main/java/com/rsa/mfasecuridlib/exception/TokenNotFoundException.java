/*
 * Checked MfaException with a status code, raised when a requested token cannot be found.
 */
package com.rsa.mfasecuridlib.exception;

/**Token was not found.
 */
public class TokenNotFoundException extends MfaException {
    public TokenNotFoundException(int status) {
        super(status);
    }

    public TokenNotFoundException(String message, int status) {
        super(message, status);
    }
}
