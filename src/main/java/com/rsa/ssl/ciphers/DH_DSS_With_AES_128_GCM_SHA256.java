package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_DSS_With_AES_128_GCM_SHA256</TT>: DH key exchange with DSS.  AES GCM mode with 128-bit keys and NoPadding.  SHA-256
 */
public class DH_DSS_With_AES_128_GCM_SHA256 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_DSS_With_AES_128_GCM_SHA256";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_DSS_With_AES_128_GCM_SHA256");

    /**
     * Unique predefined DH_DSS_With_AES_128_GCM_SHA256 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_DSS_With_AES_128_GCM_SHA256();

    /**
     * Initializer: set all the parameters.
     */
    public DH_DSS_With_AES_128_GCM_SHA256() {
        // The signature algorithm is "DSA" and the cipher string names GCM instead of CBC.
        // INSTANCE relies on JSSE_CIPHERSUITE_NAME being initialized first, so keep it declared
        // after that field.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              "DSA",
              "AES128/GCM/NoPad",
              "SHA256",
              false,  // not EXPORT
              false,  // not ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
