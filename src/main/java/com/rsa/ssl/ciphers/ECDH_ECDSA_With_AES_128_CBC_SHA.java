/*
 * Holds the constant arguments for one ECDH ECDSA AES-128 CBC suite and builds a single shared
 * INSTANCE from them through CipherSuiteImple.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_ECDSA_With_AES_128_CBC_SHA
 * Cryptographic details of the ECDH_ECDSA_With_AES_128_CBC_SHA protocol
 */
public final class ECDH_ECDSA_With_AES_128_CBC_SHA extends CipherSuiteImple {
  /**
   * A public static final String set from a literal is a compile-time constant, so classes that
   * use it inline the text and must be recompiled if it changes.
   */
  public static final String CIPHERSUITE_NAME = "ECDH_ECDSA_With_AES_128_CBC_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_ECDSA_WITH_AES_128_CBC_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_ECDSA_With_AES_128_CBC_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_ECDSA_With_AES_128_CBC_SHA();

  /**
   * Constructor.
   */
  public ECDH_ECDSA_With_AES_128_CBC_SHA() {
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", "AES128/CBC/NoPad", "SHA1",
        false, false, false, true);
  }
}
