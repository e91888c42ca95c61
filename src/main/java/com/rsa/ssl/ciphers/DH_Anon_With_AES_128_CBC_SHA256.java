package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_Anon_With_AES_128_CBC_SHA256</TT>: Diffie Hellman anonymous.  AES CBC mode with 128-bit keys and NoPadding.  SHA-256
 */
public final class DH_Anon_With_AES_128_CBC_SHA256 extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_Anon_With_AES_128_CBC_SHA256";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_Anon_With_AES_128_CBC_SHA256");

    /**
     * Unique predefined DH_Anon_With_AES_128_CBC_SHA256 ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_Anon_With_AES_128_CBC_SHA256();

    /**
     * Initializer: set all the parameters.
     */
    public DH_Anon_With_AES_128_CBC_SHA256() {
        // JSSE_CIPHERSUITE_NAME is set by a method call during class initialization, so it must
        // stay declared above INSTANCE. Otherwise this constructor would read it as null. The
        // signature algorithm is null, matching the ANON flag.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              null,
              "AES128/CBC/NoPad",
              "SHA256",
              false,  // not EXPORT
              true,   // is ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
