/*
 * Checked MfaException with a status code for token data in a format the library does not support.
 */
package com.rsa.mfasecuridlib.exception;

/**Token format is not supported
 */
public class UnsupportedTokenFormatException extends MfaException {
    public UnsupportedTokenFormatException(int status) {
        super(status);
    }

    public UnsupportedTokenFormatException(String message, int status) {
        super(message, status);
    }
}
