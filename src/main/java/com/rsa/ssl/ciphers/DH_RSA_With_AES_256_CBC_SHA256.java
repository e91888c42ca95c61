package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_RSA_With_AES_256_CBC_SHA256</TT>: DH key exchange with RSA.  AES CBC mode with 256-bit keys and NoPadding.  SHA-256
 */
public final class DH_RSA_With_AES_256_CBC_SHA256 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_RSA_With_AES_256_CBC_SHA256";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_RSA_With_AES_256_CBC_SHA256");

    /**
     * Unique predefined DH_RSA_With_AES_256_CBC_SHA256 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_RSA_With_AES_256_CBC_SHA256();

    /**
     * Initializer: set all the parameters.
     */
    public DH_RSA_With_AES_256_CBC_SHA256() {
        // It is identical to the SHA-1 RSA variant except for the "SHA256" MAC. INSTANCE is built
        // during class initialization, so JSSE_CIPHERSUITE_NAME must precede it in the file or a
        // null JSSE name is stored.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              "RSA",
              "AES256/CBC/NoPad",
              "SHA256",
              false,  // not EXPORT
              false,  // not ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
