// Stand-in for the crypto toolkit's CryptoJ class (the toolkit is not on any registry): holds the
// process-wide FIPS 140 context. No validated FIPS module exists here, so isFIPS140Compliant is
// always false.
package com.rsa.jsafe.crypto;

import java.security.SecureRandom;

public final class CryptoJ {

    private static FIPS140Context context = new FIPS140Context(1);

    private CryptoJ() {
    }

    public static synchronized void setMode(int mode) throws JSAFE_InvalidUseException {
        context = context.setMode(mode);
    }

    public static synchronized FIPS140Context getFIPS140Context() {
        return context;
    }

    public static boolean isFIPS140Compliant() {
        return false;
    }

    public static SecureRandom getDefaultRandom() {
        return new SecureRandom();
    }
}
