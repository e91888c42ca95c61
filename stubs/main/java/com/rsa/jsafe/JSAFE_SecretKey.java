/*
 * Stand-in for the Crypto-J JSAFE secret key (outside toolkit, not available): here only the
 * password of a password-based cipher.
 */
package com.rsa.jsafe;

import java.util.Arrays;

public class JSAFE_SecretKey {
    char[] password = new char[0];

    public void setPassword(char[] password, int offset, int length) {
        this.password = Arrays.copyOfRange(password, offset, offset + length);
    }
}
