package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDHE_RSA_With_Null_SHA
 * Cryptographic details of the ECDHE_RSA_With_Null_SHA protocol
 */
public final class ECDHE_RSA_With_Null_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDHE_RSA_With_Null_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDHE_RSA_WITH_NULL_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDHE_RSA_With_Null_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDHE_RSA_With_Null_SHA();

  /**
   * Constructor.
   */
  public ECDHE_RSA_With_Null_SHA() {
    // A null cipher argument here; the first flag is true only in the suites whose cipher argument
    // is null.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "RSA", null, "SHA1",
        true, false, true, true);
  }
}
