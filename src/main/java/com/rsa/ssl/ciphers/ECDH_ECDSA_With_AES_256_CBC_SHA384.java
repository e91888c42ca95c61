/*
 * Holds the constant description of one ECDH ECDSA AES-256 CBC suite with SHA-384 and publishes
 * one shared object built from it through INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_ECDSA_With_AES_256_CBC_SHA384
 * Cryptographic details of the ECDH_ECDSA_With_AES_256_CBC_SHA384 protocol
 */
public final class ECDH_ECDSA_With_AES_256_CBC_SHA384 extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_ECDSA_With_AES_256_CBC_SHA384";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_ECDSA_WITH_AES_256_CBC_SHA384");

  /**
   * Exposes an instance of the CipherSuite ECDH_ECDSA_With_AES_256_CBC_SHA384.
   */
  public static final CipherSuite INSTANCE = new ECDH_ECDSA_With_AES_256_CBC_SHA384();

  /**
   * Constructor.
   */
  public ECDH_ECDSA_With_AES_256_CBC_SHA384() {
    // Identical to the AES-256 SHA-1 variant except for the digest string "SHA384"; the signer
    // "ECDSA" and the flags false, false, false, true are unchanged.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", "AES256/CBC/NoPad", "SHA384",
        false, false, false, true);
  }
}
