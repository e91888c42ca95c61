// Stand-in for the crypto toolkit's RandomAdapter (the toolkit is not on any registry): hands a
// JCE SecureRandom to a module; without one the platform's SecureRandom is used.
package com.rsa.jsafe;

import java.security.SecureRandom;

public final class RandomAdapter {

    private RandomAdapter() {
    }

    public static SecureRandom wrapRandom(SecureRandom random) {
        return random != null ? random : new SecureRandom();
    }
}
