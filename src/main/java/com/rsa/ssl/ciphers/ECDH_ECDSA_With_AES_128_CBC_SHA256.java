/*
 * Supplies one ECDH ECDSA AES-128 CBC suite with SHA-256 to CipherSuiteImple as fixed strings and
 * flags, and shares the constructed object through INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_ECDSA_With_AES_128_CBC_SHA256
 * Cryptographic details of the ECDH_ECDSA_With_AES_128_CBC_SHA256 protocol
 */
public final class ECDH_ECDSA_With_AES_128_CBC_SHA256 extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_ECDSA_With_AES_128_CBC_SHA256";

  /**
   * Must stay above INSTANCE: the constructor passes this field to the superclass, and a field
   * declared later would still hold null while INSTANCE is being built.
   */
  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_ECDSA_WITH_AES_128_CBC_SHA256");

  /**
   * Exposes an instance of the CipherSuite ECDH_ECDSA_With_AES_128_CBC_SHA256.
   */
  public static final CipherSuite INSTANCE = new ECDH_ECDSA_With_AES_128_CBC_SHA256();

  /**
   * Constructor.
   */
  public ECDH_ECDSA_With_AES_128_CBC_SHA256() {
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", "AES128/CBC/NoPad", "SHA256",
        false, false, false, true);
  }
}
