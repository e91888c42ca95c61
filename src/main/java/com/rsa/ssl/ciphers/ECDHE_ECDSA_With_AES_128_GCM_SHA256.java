package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>ECDHE_ECDSA_With_AES_128_GCM_SHA256</TT>: Elliptic Curve key exchange with Elliptic Curve DSA.
 * AES GCM mode with 128-bit keys and NoPadding.  SHA-256
 */
public final class ECDHE_ECDSA_With_AES_128_GCM_SHA256 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "ECDHE_ECDSA_With_AES_128_GCM_SHA256";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");

    /**
     * Unique predefined ECDHE_ECDSA_With_AES_128_GCM_SHA256 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new ECDHE_ECDSA_With_AES_128_GCM_SHA256();

    /**
     * Initializer: set all the parameters.
     */
    public ECDHE_ECDSA_With_AES_128_GCM_SHA256() {
        // The cipher string selects GCM with 128-bit AES, while the exchange stays "ECDH" with the
        // ephemeral flag set. The JSSE name uses upper-case "WITH". INSTANCE must remain declared
        // after JSSE_CIPHERSUITE_NAME.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "ECDSA",
              "AES128/GCM/NoPad",
              "SHA256",
              false,  // not EXPORT
              false,  // not ANON
              true,   // needs ephemeral
              true);  // is SSL v3
    }
}
