/*
 * Stand-in for the Crypto-J exception JSAFE_InvalidParameterException (outside toolkit, not available).
 */
package com.rsa.jsafe;

public class JSAFE_InvalidParameterException extends JSAFE_Exception {
    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }
}
