package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_ECDSA_With_Null_SHA
 * Cryptographic details of the ECDH_ECDSA_With_Null_SHA protocol
 */
public final class ECDH_ECDSA_With_Null_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_ECDSA_With_Null_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_ECDSA_WITH_NULL_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_ECDSA_With_Null_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_ECDSA_With_Null_SHA();

  /**
   * Constructor.
   */
  public ECDH_ECDSA_With_Null_SHA() {
    // Null cipher with static ECDH: first flag true, as in every suite whose cipher argument is
    // null; the rest match other ECDSA suites.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", null, "SHA1",
        true, false, false, true);
  }
}
