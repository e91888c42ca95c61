/*
 * Fixes the parameters of one ECDH ECDSA AES-256 CBC suite with SHA-1, passes them once to
 * CipherSuiteImple and keeps the result as INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_ECDSA_With_AES_256_CBC_SHA
 * Cryptographic details of the ECDH_ECDSA_With_AES_256_CBC_SHA protocol
 */
public final class ECDH_ECDSA_With_AES_256_CBC_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_ECDSA_With_AES_256_CBC_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_ECDSA_WITH_AES_256_CBC_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_ECDSA_With_AES_256_CBC_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_ECDSA_With_AES_256_CBC_SHA();

  /**
   * Constructor.
   */
  public ECDH_ECDSA_With_AES_256_CBC_SHA() {
    // The "AES256" prefix of the cipher string carries the key size, and the name's "_SHA" suffix
    // becomes the digest string "SHA1".
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", "AES256/CBC/NoPad", "SHA1",
        false, false, false, true);
  }
}
