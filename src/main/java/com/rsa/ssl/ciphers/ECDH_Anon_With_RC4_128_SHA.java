package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_Anon_With_RC4_128_SHA
 * Cryptographic details of the ECDH_Anon_With_RC4_128_SHA protocol
 */
public final class ECDH_Anon_With_RC4_128_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_Anon_With_RC4_128_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_anon_WITH_RC4_128_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_Anon_With_RC4_128_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_Anon_With_RC4_128_SHA();

  /**
   * Constructor.
   */
  public ECDH_Anon_With_RC4_128_SHA() {
    // RC4 with no signature: second flag true as for the anonymous exchange, last flag false as in
    // every RC4 suite here.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", null, "RC4", "SHA1",
        false, true, false, false);
  }
}
