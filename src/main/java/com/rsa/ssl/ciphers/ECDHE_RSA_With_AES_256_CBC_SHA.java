/*
 * Describes one AES-256 CBC suite with SHA-1 as constant arguments to CipherSuiteImple and shares
 * one object built from them through INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDHE_RSA_With_AES_256_CBC_SHA
 * Cryptographic details of the ECDHE_RSA_With_AES_256_CBC_SHA protocol
 */
public final class ECDHE_RSA_With_AES_256_CBC_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDHE_RSA_With_AES_256_CBC_SHA";

  /**
   * createJsseName gets the prefix "TLS" and an upper-case WITH form of the name, unlike the
   * mixed-case CIPHERSUITE_NAME above.
   */
  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDHE_RSA_WITH_AES_256_CBC_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDHE_RSA_With_AES_256_CBC_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDHE_RSA_With_AES_256_CBC_SHA();

  /**
   * Constructor.
   */
  public ECDHE_RSA_With_AES_256_CBC_SHA() {
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "RSA", "AES256/CBC/NoPad", "SHA1",
        false, false, true, true);
  }
}
