/*
 * Holds the fixed parameters of one AES-128 CBC suite with SHA-1 and builds its shared INSTANCE
 * through the CipherSuiteImple constructor when the class loads.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDHE_RSA_With_AES_128_CBC_SHA
 * Cryptographic details of the ECDHE_RSA_With_AES_128_CBC_SHA protocol
 */
public final class ECDHE_RSA_With_AES_128_CBC_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDHE_RSA_With_AES_128_CBC_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDHE_RSA_WITH_AES_128_CBC_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDHE_RSA_With_AES_128_CBC_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDHE_RSA_With_AES_128_CBC_SHA();

  /**
   * Constructor.
   */
  public ECDHE_RSA_With_AES_128_CBC_SHA() {
    // The "_SHA" suffix of the name maps to the digest string "SHA1", and the bulk cipher is
    // written as algorithm/mode/padding.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "RSA", "AES128/CBC/NoPad", "SHA1",
        false, false, true, true);
  }
}
