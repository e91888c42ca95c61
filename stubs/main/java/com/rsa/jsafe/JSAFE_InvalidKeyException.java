// Stand-in for the crypto toolkit's JSAFE_InvalidKeyException (the toolkit is not on any registry).
package com.rsa.jsafe;

public class JSAFE_InvalidKeyException extends JSAFE_Exception {

    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }
}
