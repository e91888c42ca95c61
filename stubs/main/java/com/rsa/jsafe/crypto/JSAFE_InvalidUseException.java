/*
 * Stand-in for the Crypto-J "invalid use" exception (outside toolkit, not available).
 * (Temporary copy in branch i14: the full version belongs to issue 4's stand-ins.)
 */
package com.rsa.jsafe.crypto;

public class JSAFE_InvalidUseException extends Exception {
    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
