package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_RSA_With_AES_128_GCM_SHA256</TT>: DH key exchange with RSA.  AES GCM mode with 128-bit keys and NoPadding.  SHA-256
 */
public class DH_RSA_With_AES_128_GCM_SHA256 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_RSA_With_AES_128_GCM_SHA256";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_RSA_With_AES_128_GCM_SHA256");

    /**
     * Unique predefined DH_RSA_With_AES_128_GCM_SHA256 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_RSA_With_AES_128_GCM_SHA256();

    /**
     * Initializer: set all the parameters.
     */
    public DH_RSA_With_AES_128_GCM_SHA256() {
        // This is the GCM counterpart of the RSA-signed AES-128 suite; only the mode in the cipher
        // string changes. Static initialization order matters: JSSE_CIPHERSUITE_NAME must be
        // assigned before INSTANCE calls this constructor.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              "RSA",
              "AES128/GCM/NoPad",
              "SHA256",
              false,  // not EXPORT
              false,  // not ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
