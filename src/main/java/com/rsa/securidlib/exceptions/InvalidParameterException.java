package com.rsa.securidlib.exceptions;

/** One or more provided input parameters did not meet the requirements.
 */
public class InvalidParameterException extends SecurIDLibException {

    public InvalidParameterException() {
        super();
    }

    public InvalidParameterException(String message) {
        super(message);
    }
}
