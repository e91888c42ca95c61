/*
 * Checked MfaException for a rejected password; unlike CtfPasswordIncorrectException, it sits
 * directly under MfaException.
 */
package com.rsa.mfasecuridlib.exception;

/**The provided password is invalid.
 */
public class InvalidPasswordException extends MfaException {
    public InvalidPasswordException(int status) {
        super(status);
    }

    public InvalidPasswordException(String message, int status) {
        super(message, status);
    }
}
