package com.rsa.securidlib.exceptions;

/** The token has reached its maximum number of transaction signatures.
 */
public class MaxSignaturesExceededException extends SecurIDLibException {

    public MaxSignaturesExceededException() {
        super();
    }
}
