/*
 * Records one GCM suite as constant arguments to CipherSuiteImple and publishes a single shared
 * INSTANCE built from them when the class is first initialized.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDHE_RSA_With_AES_128_GCM_SHA256
 * Cryptographic details of the ECDHE_RSA_With_AES_128_GCM_SHA256 protocol
 */
public final class ECDHE_RSA_With_AES_128_GCM_SHA256 extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDHE_RSA_With_AES_128_GCM_SHA256";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDHE_RSA_WITH_AES_128_GCM_SHA256");

  /**
   * Exposes an instance of the CipherSuite ECDHE_RSA_With_AES_128_GCM_SHA256.
   */
  public static final CipherSuite INSTANCE = new ECDHE_RSA_With_AES_128_GCM_SHA256();

  /**
   * Constructor.
   */
  public ECDHE_RSA_With_AES_128_GCM_SHA256() {
    // "GCM" replaces "CBC" in the cipher string, while the key exchange, signer and all four flags
    // match the ECDHE RSA CBC suites.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "RSA", "AES128/GCM/NoPad", "SHA256",
        false, false, true, true);
  }
}
