package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>ECDHE_ECDSA_With_AES_256_CBC_SHA384</TT>: Elliptic Curve key exchange with Elliptic Curve DSA.
 * AES CBC mode with 256-bit keys and NoPadding.  SHA-384
 */
public final class ECDHE_ECDSA_With_AES_256_CBC_SHA384 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "ECDHE_ECDSA_With_AES_256_CBC_SHA384";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");

    /**
     * Unique predefined ECDHE_ECDSA_With_AES_256_CBC_SHA384 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new ECDHE_ECDSA_With_AES_256_CBC_SHA384();

    /**
     * Initializer: set all the parameters.
     */
    public ECDHE_ECDSA_With_AES_256_CBC_SHA384() {
        // It pairs 256-bit AES-CBC with a "SHA384" MAC, and ECDHE is expressed as "ECDH" plus the
        // ephemeral flag. JSSE_CIPHERSUITE_NAME is computed at class load, so it must precede
        // INSTANCE.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "ECDSA",
              "AES256/CBC/NoPad",
              "SHA384",
              false,  // not EXPORT
              false,  // not ANON
              true,   // needs ephemeral
              true);  // is SSL v3
    }
}
