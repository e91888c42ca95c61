package com.rsa.securidlib.exceptions;

/** The transaction data has a wrong length.
 */
public class InvalidTxDataLengthException extends SecurIDLibException {

    public InvalidTxDataLengthException() {
        super();
    }
}
