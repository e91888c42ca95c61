/*
 * Stand-in for the Crypto-J JSAFE random object (outside toolkit, not available): a JDK
 * SecureRandom; seed adds to its seed.
 */
package com.rsa.jsafe;

import java.security.SecureRandom;

public class JSAFE_SecureRandom extends SecureRandom {
    public void seed(byte[] seed) {
        setSeed(seed);
    }
}
