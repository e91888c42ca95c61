/*
 * Stand-in for the Crypto-J library switch board (outside toolkit, not available): no FIPS 140
 * module stands behind it, so it is never FIPS 140 compliant.
 * (Temporary copy in branch i14: the full version belongs to issue 4's stand-ins.)
 */
package com.rsa.jsafe.crypto;

import com.rsa.jsafe.JSAFE_SecureRandom;

import java.security.SecureRandom;

public final class CryptoJ {
    private static FIPS140Context context = new FIPS140Context(0);

    private CryptoJ() {
    }

    public static synchronized void setMode(int mode) throws JSAFE_InvalidUseException {
        context = context.setMode(mode);
    }

    public static boolean isFIPS140Compliant() {
        return false;
    }

    public static synchronized FIPS140Context getFIPS140Context() {
        return context;
    }

    /** A JSAFE_SecureRandom: the legacy SSL-J layer casts it to that type. */
    public static SecureRandom getDefaultRandom() {
        return new JSAFE_SecureRandom();
    }
}
