package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_DSS_With_AES_256_GCM_SHA384</TT>: DH key exchange with DSS.  AES GCM mode with 256-bit keys and NoPadding.  SHA-384
 */
public class DH_DSS_With_AES_256_GCM_SHA384 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_DSS_With_AES_256_GCM_SHA384";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_DSS_With_AES_256_GCM_SHA384");

    /**
     * Unique predefined DH_DSS_With_AES_256_GCM_SHA384 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_DSS_With_AES_256_GCM_SHA384();

    /**
     * Initializer: set all the parameters.
     */
    public DH_DSS_With_AES_256_GCM_SHA384() {
        // The 256-bit GCM cipher is paired with "SHA384" rather than SHA256. The signature
        // algorithm is "DSA". INSTANCE must remain declared after JSSE_CIPHERSUITE_NAME so the
        // constructor sees the computed JSSE name.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              "DSA",
              "AES256/GCM/NoPad",
              "SHA384",
              false,  // not EXPORT
              false,  // not ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
