package com.rsa.mfasecuridlib.exception;

/**Token OTP could not be generated because it is disabled.
 */
public class DisabledTokenException extends MfaException {
    /**
     * With no message given, getMessage() returns the status number as text.
     */
    public DisabledTokenException(int status) {
        super(status);
    }

    public DisabledTokenException(String message, int status) {
        super(message, status);
    }
}
