/*
 * Checked MfaException with a status code for failures while serializing or deserializing data.
 */
package com.rsa.mfasecuridlib.exception;

/**Serialization or deserialization failed.
 */
public class SerializationException extends MfaException {
    public SerializationException(int status) {
        super(status);
    }

    public SerializationException(String message, int status) {
        super(message, status);
    }
}
