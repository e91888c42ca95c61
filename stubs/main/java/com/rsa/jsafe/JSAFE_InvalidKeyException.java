/*
 * Stand-in for the Crypto-J exception JSAFE_InvalidKeyException (outside toolkit, not available).
 */
package com.rsa.jsafe;

public class JSAFE_InvalidKeyException extends JSAFE_Exception {
    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }
}
