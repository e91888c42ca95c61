/*
 * Stand-in for the Crypto-J base exception (outside toolkit, not available).
 */
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception {
    public JSAFE_Exception(String message) {
        super(message);
    }
}
