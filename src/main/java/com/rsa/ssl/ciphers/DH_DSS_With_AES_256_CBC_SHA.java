package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_DSS_With_AES_256_CBC_SHA</TT>: DH key exchange with DSS.  AES CBC mode with 256-bit keys and NoPadding.  SHA-1
 */
public final class DH_DSS_With_AES_256_CBC_SHA extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_DSS_With_AES_256_CBC_SHA";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DH_DSS_With_AES_256_CBC_SHA");

    /**
     * Unique predefined DH_DSS_With_AES_256_CBC_SHA ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_DSS_With_AES_256_CBC_SHA();

    /**
     * Initializer: set all the parameters.
     */
    public DH_DSS_With_AES_256_CBC_SHA() {
        // This is the 256-bit AES variant with a SHA-1 MAC, signed with "DSA". Static fields
        // initialize in textual order, so moving INSTANCE above JSSE_CIPHERSUITE_NAME would pass a
        // null JSSE name here.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              "DSA",
              "AES256/CBC/NoPad",
              "SHA1",
              false,  // not EXPORT
              false,  // not ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
