package com.rsa.mfasecuridlib.exception;

/**PIN needs to be set before generating an OTP.
 */
public class PinRequiredException extends MfaException {
    /**
     * With no message given, getMessage() returns the status number as text.
     */
    public PinRequiredException(int status) {
        super(status);
    }

    public PinRequiredException(String message, int status) {
        super(message, status);
    }
}
