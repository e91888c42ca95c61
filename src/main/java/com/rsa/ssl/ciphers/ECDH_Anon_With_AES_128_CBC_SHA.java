/*
 * Supplies the names, cipher strings and flags of an anonymous ECDH AES-128 suite to
 * CipherSuiteImple and keeps one shared object in INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_Anon_With_AES_128_CBC_SHA
 * Cryptographic details of the ECDH_Anon_With_AES_128_CBC_SHA protocol
 */
public final class ECDH_Anon_With_AES_128_CBC_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_Anon_With_AES_128_CBC_SHA";

  /**
   * The JSSE form keeps lower-case "anon", while CIPHERSUITE_NAME uses "Anon", so the two names
   * are not simply case variants of each other.
   */
  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_anon_WITH_AES_128_CBC_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_Anon_With_AES_128_CBC_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_Anon_With_AES_128_CBC_SHA();

  /**
   * Constructor.
   */
  public ECDH_Anon_With_AES_128_CBC_SHA() {
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", null, "AES128/CBC/NoPad", "SHA1",
        false, true, false, true);
  }
}
