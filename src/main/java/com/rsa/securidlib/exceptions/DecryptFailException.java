package com.rsa.securidlib.exceptions;

/** Decryption of stored or imported data failed.
 */
public class DecryptFailException extends SecurIDLibException {

    public DecryptFailException() {
        super();
    }

    public DecryptFailException(String message) {
        super(message);
    }
}
