package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>ECDHE_ECDSA_With_AES_128_CBC_SHA</TT>: Elliptic Curve key exchange with Elliptic Curve DSA.
 * AES CBC mode with 128-bit keys and NoPadding.  SHA-1
 */
public final class ECDHE_ECDSA_With_AES_128_CBC_SHA extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "ECDHE_ECDSA_With_AES_128_CBC_SHA";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "ECDHE_ECDSA_WITH_AES_128_CBC_SHA");

    /**
     * Unique predefined ECDHE_ECDSA_With_AES_128_CBC_SHA ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new ECDHE_ECDSA_With_AES_128_CBC_SHA();

    /**
     * Initializer: set all the parameters.
     */
    public ECDHE_ECDSA_With_AES_128_CBC_SHA() {
        // The key exchange is given as "ECDH"; ephemeral use is carried only by the true flag
        // below. The JSSE name argument spells "WITH" in upper case, unlike CIPHERSUITE_NAME. Keep
        // INSTANCE declared last.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "ECDSA",
              "AES128/CBC/NoPad",
              "SHA1",
              false,  // not EXPORT
              false,  // not ANON
              true,   // needs ephemeral
              true);  // is SSL v3
    }
}
