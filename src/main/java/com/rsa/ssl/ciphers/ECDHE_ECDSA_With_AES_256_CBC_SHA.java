package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>ECDHE_ECDSA_With_AES_256_CBC_SHA</TT>: Elliptic Curve key exchange with Elliptic Curve DSA.
 * AES CBC mode with 256-bit keys and NoPadding.  SHA-1
 */
public final class ECDHE_ECDSA_With_AES_256_CBC_SHA extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "ECDHE_ECDSA_With_AES_256_CBC_SHA";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "ECDHE_ECDSA_WITH_AES_256_CBC_SHA");

    /**
     * Unique predefined ECDHE_ECDSA_With_AES_256_CBC_SHA ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new ECDHE_ECDSA_With_AES_256_CBC_SHA();

    /**
     * Initializer: set all the parameters.
     */
    public ECDHE_ECDSA_With_AES_256_CBC_SHA() {
        // This suite uses 256-bit AES-CBC with a SHA-1 MAC under an ECDSA signature. Ephemeral use
        // comes from the flag, not the "ECDH" string. The JSSE name must be set before INSTANCE is
        // constructed.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "ECDSA",
              "AES256/CBC/NoPad",
              "SHA1",
              false,  // not EXPORT
              false,  // not ANON
              true,   // needs ephemeral
              true);  // is SSL v3
    }
}
