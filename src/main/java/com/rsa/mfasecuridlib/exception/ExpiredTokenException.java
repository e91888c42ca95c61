package com.rsa.mfasecuridlib.exception;

/**Token OTP could not be generated because Token has expired.
 */
public class ExpiredTokenException extends MfaException {
    /**
     * With no message given, getMessage() returns the status number as text.
     */
    public ExpiredTokenException(int status) {
        super(status);
    }

    public ExpiredTokenException(String message, int status) {
        super(message, status);
    }
}
