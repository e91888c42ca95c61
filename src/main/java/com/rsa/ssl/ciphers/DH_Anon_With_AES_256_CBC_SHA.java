package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_Anon_With_AES_256_CBC_SHA</TT>: Diffie Hellman anonymous.  AES CBC mode with 256-bit keys and NoPadding.  SHA-1
 */
public final class DH_Anon_With_AES_256_CBC_SHA extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_Anon_With_AES_256_CBC_SHA";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_Anon_With_AES_256_CBC_SHA");

    /**
     * Unique predefined DH_Anon_With_AES_256_CBC_SHA ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_Anon_With_AES_256_CBC_SHA();

    /**
     * Initializer: set all the parameters.
     */
    public DH_Anon_With_AES_256_CBC_SHA() {
        // This suite pairs a 256-bit AES key with a SHA-1 MAC. There is no signature algorithm
        // because the exchange is anonymous. The JSSE name must be initialized before INSTANCE is
        // built, so keep the declaration order.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              null,
              "AES256/CBC/NoPad",
              "SHA1",
              false,  // not EXPORT
              true,   // is ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
