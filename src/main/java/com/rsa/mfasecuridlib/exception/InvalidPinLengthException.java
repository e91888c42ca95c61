/*
 * Checked MfaException with a status code, raised when a PIN's length is not accepted.
 */
package com.rsa.mfasecuridlib.exception;

/**PIN length is invalid
 */
public class InvalidPinLengthException extends MfaException {
    public InvalidPinLengthException(int status) {
        super(status);
    }

    public InvalidPinLengthException(String message, int status) {
        super(message, status);
    }
}
