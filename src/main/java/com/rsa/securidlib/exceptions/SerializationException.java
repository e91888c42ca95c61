package com.rsa.securidlib.exceptions;

/** Token data could not be written for storage.
 */
public class SerializationException extends SecurIDLibException {

    public SerializationException() {
        super();
    }
}
