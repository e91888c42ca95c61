/*
 * Checked MfaException with a status code for a transaction data payload whose length is rejected.
 */
package com.rsa.mfasecuridlib.exception;

/**Transaction Data Payload length is invalid
 */
public class InvalidTdpLengthException extends MfaException {
    public InvalidTdpLengthException(int status) {
        super(status);
    }

    public InvalidTdpLengthException(String message, int status) {
        super(message, status);
    }
}
