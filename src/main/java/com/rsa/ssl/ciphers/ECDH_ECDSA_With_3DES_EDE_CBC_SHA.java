/*
 * Fixes the parameters of one ECDH ECDSA suite with 3DES and SHA-1, handing them once to
 * CipherSuiteImple and sharing the result as INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_ECDSA_With_3DES_EDE_CBC_SHA
 * Cryptographic details of the ECDH_ECDSA_With_3DES_EDE_CBC_SHA protocol
 */
public final class ECDH_ECDSA_With_3DES_EDE_CBC_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_ECDSA_With_3DES_EDE_CBC_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_ECDSA_With_3DES_EDE_CBC_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_ECDSA_With_3DES_EDE_CBC_SHA();

  /**
   * Constructor.
   */
  public ECDH_ECDSA_With_3DES_EDE_CBC_SHA() {
    // Signer is "ECDSA"; the flags differ from the ECDHE RSA suites only in the third position,
    // which is false here.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "ECDSA", "3DES_EDE/CBC/NoPad", "SHA1",
        false, false, false, true);
  }
}
