package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_RSA_With_AES_256_GCM_SHA384</TT>: DH key exchange with RSA.  AES GCM mode with 256-bit keys and NoPadding.  SHA-384
 */
public class DH_RSA_With_AES_256_GCM_SHA384 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_RSA_With_AES_256_GCM_SHA384";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_RSA_With_AES_256_GCM_SHA384");

    /**
     * Unique predefined DH_RSA_With_AES_256_GCM_SHA384 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_RSA_With_AES_256_GCM_SHA384();

    /**
     * Initializer: set all the parameters.
     */
    public DH_RSA_With_AES_256_GCM_SHA384() {
        // This suite pairs 256-bit AES-GCM with "SHA384" and an "RSA" signature.
        // JSSE_CIPHERSUITE_NAME is computed rather than constant, so it has to stay declared above
        // INSTANCE for this call to receive it.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              "RSA",
              "AES256/GCM/NoPad",
              "SHA384",
              false,  // not EXPORT
              false,  // not ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
