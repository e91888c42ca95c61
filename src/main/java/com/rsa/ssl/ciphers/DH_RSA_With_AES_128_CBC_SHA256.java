package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_RSA_With_AES_128_CBC_SHA256</TT>: DH key exchange with RSA.  AES CBC mode with 128-bit keys and NoPadding.  SHA-256
 */
public final class DH_RSA_With_AES_128_CBC_SHA256 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_RSA_With_AES_128_CBC_SHA256";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_RSA_With_AES_128_CBC_SHA256");

    /**
     * Unique predefined DH_RSA_With_AES_128_CBC_SHA256 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_RSA_With_AES_128_CBC_SHA256();

    /**
     * Initializer: set all the parameters.
     */
    public DH_RSA_With_AES_128_CBC_SHA256() {
        // The key exchange is DH with an "RSA" signature, AES-128 in CBC mode and a SHA256 MAC.
        // Because JSSE_CIPHERSUITE_NAME comes from a method call, keep it declared above INSTANCE
        // so it is set before this runs.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              "RSA",
              "AES128/CBC/NoPad",
              "SHA256",
              false,  // not EXPORT
              false,  // not ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
