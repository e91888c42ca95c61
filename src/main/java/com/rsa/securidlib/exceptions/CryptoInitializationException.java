package com.rsa.securidlib.exceptions;

/** The crypto provider could not be initialised.
 */
public class CryptoInitializationException extends SecurIDLibException {

    public CryptoInitializationException() {
        super();
    }
}
