package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDHE_RSA_With_RC4_128_SHA
 * Cryptographic details of the ECDHE_RSA_With_RC4_128_SHA protocol
 */
public final class ECDHE_RSA_With_RC4_128_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDHE_RSA_With_RC4_128_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDHE_RSA_WITH_RC4_128_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDHE_RSA_With_RC4_128_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDHE_RSA_With_RC4_128_SHA();

  /**
   * Constructor.
   */
  public ECDHE_RSA_With_RC4_128_SHA() {
    // The last flag is false only for the RC4 suites here; RC4 also has no mode or padding part in
    // its cipher string.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "RSA", "RC4", "SHA1",
        false, false, true, false);
  }
}
