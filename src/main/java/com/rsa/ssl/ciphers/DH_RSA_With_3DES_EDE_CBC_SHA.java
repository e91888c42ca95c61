package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * <TT>DH_RSA_With_3DES_EDE_CBC_SHA</TT>: DH key exchange with RSA.  3DES_EDE CBC mode with NoPadding.  SHA-1
 */
public final class DH_RSA_With_3DES_EDE_CBC_SHA extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "DH_RSA_With_3DES_EDE_CBC_SHA";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("SSL", "DH_RSA_With_3DES_EDE_CBC_SHA");

    /**
     * Unique predefined DH_RSA_With_3DES_EDE_CBC_SHA ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new DH_RSA_With_3DES_EDE_CBC_SHA();

    /**
     * Initializer: set all the parameters.
     */
    public DH_RSA_With_3DES_EDE_CBC_SHA() {
        // Unlike the other suites here, this JSSE name is built with the "SSL" prefix. The cipher
        // string carries no key size. INSTANCE must follow JSSE_CIPHERSUITE_NAME, or null is
        // passed.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "DH",
              "RSA",
              "3DES_EDE/CBC/NoPad",
              "SHA1",
              false,  // not EXPORT
              false,  // not ANON
              false,  // no ephemeral
              true);  // is SSL v3
    }
}
