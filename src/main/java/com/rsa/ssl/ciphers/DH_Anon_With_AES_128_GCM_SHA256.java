package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_Anon_With_AES_128_GCM_SHA256</TT>: Diffie Hellman anonymous.  AES GCM mode with 128-bit keys and NoPadding.  SHA-256
 */
public class DH_Anon_With_AES_128_GCM_SHA256 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_Anon_With_AES_128_GCM_SHA256";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_Anon_With_AES_128_GCM_SHA256");

    /**
     * Unique predefined DH_Anon_With_AES_128_GCM_SHA256 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_Anon_With_AES_128_GCM_SHA256();

    /**
     * Initializer: set all the parameters.
     */
    public DH_Anon_With_AES_128_GCM_SHA256() {
        // INSTANCE must stay below JSSE_CIPHERSUITE_NAME, or the JSSE name passed here is still
        // null when the constructor runs. Apart from GCM replacing CBC in the cipher string, the
        // arguments match the CBC variant.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              null,
              "AES128/GCM/NoPad",
              "SHA256",
              false,  // not EXPORT
              true,   // is ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
