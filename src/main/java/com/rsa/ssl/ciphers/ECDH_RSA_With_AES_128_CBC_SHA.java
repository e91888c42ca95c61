/*
 * Supplies the names, cipher strings and flags of one ECDH RSA AES-128 CBC suite to
 * CipherSuiteImple and keeps one shared object in INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_RSA_With_AES_128_CBC_SHA
 * Cryptographic details of the ECDH_RSA_With_AES_128_CBC_SHA protocol
 */
public final class ECDH_RSA_With_AES_128_CBC_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_RSA_With_AES_128_CBC_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_RSA_WITH_AES_128_CBC_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_RSA_With_AES_128_CBC_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_RSA_With_AES_128_CBC_SHA();

  /**
   * Constructor.
   */
  public ECDH_RSA_With_AES_128_CBC_SHA() {
    // Signer "RSA" replaces "ECDSA" of the matching ECDH ECDSA suite, while the cipher string,
    // digest and all four flags are the same.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "RSA", "AES128/CBC/NoPad", "SHA1",
        false, false, false, true);
  }
}
