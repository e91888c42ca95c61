/*
 * Checked MfaException carrying a status code, for a length that an operation does not accept.
 */
package com.rsa.mfasecuridlib.exception;

/**Invalid length used
 */
public class InvalidLengthException extends MfaException {
    public InvalidLengthException(int status) {
        super(status);
    }

    public InvalidLengthException(String message, int status) {
        super(message, status);
    }
}
