/*
 * Checked MfaException carrying a status code, reporting that the form factor is wrong.
 */
package com.rsa.mfasecuridlib.exception;

/**Wrong form factor.
 */
public class WrongFormFactorException extends MfaException {
    public WrongFormFactorException(int status) {
        super(status);
    }

    public WrongFormFactorException(String message, int status) {
        super(message, status);
    }
}
