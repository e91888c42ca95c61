// Stand-in for the crypto toolkit's JSAFE_InvalidParameterException (the toolkit is not on any registry).
package com.rsa.jsafe;

public class JSAFE_InvalidParameterException extends JSAFE_Exception {

    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }
}
