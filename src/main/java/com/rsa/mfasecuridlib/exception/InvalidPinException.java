package com.rsa.mfasecuridlib.exception;

/**Token OTP could not be generated because PIN was invalid
 */
public class InvalidPinException extends MfaException {
    /**
     * With no message given, getMessage() returns the status number as text.
     */
    public InvalidPinException(int status) {
        super(status);
    }

    public InvalidPinException(String message, int status) {
        super(message, status);
    }
}
