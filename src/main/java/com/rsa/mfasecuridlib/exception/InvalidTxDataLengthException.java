/*
 * Checked MfaException with a status code, reporting transaction data whose length is not
 * accepted.
 */
package com.rsa.mfasecuridlib.exception;

/**Transaction Data length is invalid
 */
public class InvalidTxDataLengthException extends MfaException {
    public InvalidTxDataLengthException(int status) {
        super(status);
    }

    public InvalidTxDataLengthException(String message, int status) {
        super(message, status);
    }
}
