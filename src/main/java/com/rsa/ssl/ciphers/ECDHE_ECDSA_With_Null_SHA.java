package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
  <TT>ECDHE_ECDSA_With_Null_SHA</TT>: Elliptic Curve key exchange and Elliptic Curve DSA.
  NULL encryption, SHA-1 MAC. No confidentiality.
 */
public final class ECDHE_ECDSA_With_Null_SHA extends CipherSuiteImple {

    /** Standard name. */
    public static final String   CIPHERSUITE_NAME = "ECDHE_ECDSA_With_Null_SHA";

    /** Appropriate JSSE name. */
    private static final String  JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "ECDHE_ECDSA_WITH_NULL_SHA");

    /**
     * Unique predefined ECDHE_ECDSA_With_Null_SHA ciphersuite instance.
     */
    public static final CipherSuite INSTANCE = new ECDHE_ECDSA_With_Null_SHA();

    /**
     * Initializer: set all the parameters.
     */
    public ECDHE_ECDSA_With_Null_SHA() {
        // The cipher is null, so records get only a SHA-1 MAC and no encryption. Unlike the other
        // suites here, this one is flagged EXPORT. JSSE_CIPHERSUITE_NAME must be initialized
        // before INSTANCE runs this constructor.
        super(CIPHERSUITE_NAME,
              JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "ECDSA",
              null,
              "SHA1",
              true,   // is EXPORT
              false,  // not ANON
              true,   // needs ephemeral
              true);  // is SSL v3
    }
}
