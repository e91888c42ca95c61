package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_ECDSA_With_RC4_128_SHA
 * Cryptographic details of the ECDH_ECDSA_With_RC4_128_SHA protocol
 */
public final class ECDH_ECDSA_With_RC4_128_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_ECDSA_With_RC4_128_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_ECDSA_WITH_RC4_128_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_ECDSA_With_RC4_128_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_ECDSA_With_RC4_128_SHA();

  /**
   * Constructor.
   */
  public ECDH_ECDSA_With_RC4_128_SHA() {
    // All four flags are false here: static ECDH with a signature, and RC4, the only cipher whose
    // suites clear the last flag.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", "RC4", "SHA1",
        false, false, false, false);
  }
}
