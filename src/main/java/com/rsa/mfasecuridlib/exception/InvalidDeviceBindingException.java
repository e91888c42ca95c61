/*
 * Checked MfaException with a status code, thrown when a device binding fails validation, directly
 * under MfaException.
 */
package com.rsa.mfasecuridlib.exception;

/**Device binding is invalid.
 */
public class InvalidDeviceBindingException extends MfaException {
    public InvalidDeviceBindingException(int status) {
        super(status);
    }

    public InvalidDeviceBindingException(String message, int status) {
        super(message, status);
    }
}
