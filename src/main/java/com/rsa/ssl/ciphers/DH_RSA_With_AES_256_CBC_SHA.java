package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_RSA_With_AES_256_CBC_SHA</TT>: DH key exchange with RSA.  AES CBC mode with 256-bit keys and NoPadding.  SHA-1
 */
public final class DH_RSA_With_AES_256_CBC_SHA extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_RSA_With_AES_256_CBC_SHA";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_RSA_With_AES_256_CBC_SHA");

    /**
     * Unique predefined DH_RSA_With_AES_256_CBC_SHA ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_RSA_With_AES_256_CBC_SHA();

    /**
     * Initializer: set all the parameters.
     */
    public DH_RSA_With_AES_256_CBC_SHA() {
        // This variant uses 256-bit AES in CBC mode, with a SHA-1 MAC and an "RSA" signature. The
        // INSTANCE field reads JSSE_CIPHERSUITE_NAME through this constructor, so that field must
        // be declared first.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              "RSA",
              "AES256/CBC/NoPad",
              "SHA1",
              false,  // not EXPORT
              false,  // not ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
