package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_DSS_With_AES_256_CBC_SHA256</TT>: DH key exchange with DSS.  AES CBC mode with 256-bit keys and NoPadding.  SHA-256
 */
public final class DH_DSS_With_AES_256_CBC_SHA256 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_DSS_With_AES_256_CBC_SHA256";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_DSS_With_AES_256_CBC_SHA256");

    /**
     * Unique predefined DH_DSS_With_AES_256_CBC_SHA256 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_DSS_With_AES_256_CBC_SHA256();

    /**
     * Initializer: set all the parameters.
     */
    public DH_DSS_With_AES_256_CBC_SHA256() {
        // It is the same as the SHA-1 DSS variant except that the MAC is "SHA256". INSTANCE is
        // created during class initialization and reads JSSE_CIPHERSUITE_NAME, which must
        // therefore already be set above it.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              "DSA",
              "AES256/CBC/NoPad",
              "SHA256",
              false,  // not EXPORT
              false,  // not ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
