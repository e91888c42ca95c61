// Stand-in for the crypto toolkit's JSAFE_InvalidUseException (the toolkit is not on any registry).
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends JSAFE_Exception {

    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
