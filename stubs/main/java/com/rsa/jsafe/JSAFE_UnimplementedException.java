/*
 * Stand-in for the Crypto-J exception JSAFE_UnimplementedException (outside toolkit, not available).
 */
package com.rsa.jsafe;

public class JSAFE_UnimplementedException extends JSAFE_Exception {
    public JSAFE_UnimplementedException(String message) {
        super(message);
    }
}
