package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_Anon_With_Null_SHA
 * Cryptographic details of the ECDH_Anon_With_Null_SHA protocol
 */
public final class ECDH_Anon_With_Null_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_Anon_With_Null_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_anon_WITH_NULL_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_Anon_With_Null_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_Anon_With_Null_SHA();

  /**
   * Constructor.
   */
  public ECDH_Anon_With_Null_SHA() {
    // Both cipher and signature are null here, so the first two flags are true; this is the only
    // shown suite with both.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", null, null, "SHA1",
        true, true, false, true);
  }
}
