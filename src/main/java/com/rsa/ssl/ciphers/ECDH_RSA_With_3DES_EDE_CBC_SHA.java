/*
 * Describes one ECDH RSA suite with 3DES and SHA-1 as constant arguments to CipherSuiteImple, and
 * shares the single object built from them through INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_RSA_With_3DES_EDE_CBC_SHA
 * Cryptographic details of the ECDH_RSA_With_3DES_EDE_CBC_SHA protocol
 */
public final class ECDH_RSA_With_3DES_EDE_CBC_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_RSA_With_3DES_EDE_CBC_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_RSA_WITH_3DES_EDE_CBC_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_RSA_With_3DES_EDE_CBC_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_RSA_With_3DES_EDE_CBC_SHA();

  /**
   * Constructor.
   */
  public ECDH_RSA_With_3DES_EDE_CBC_SHA() {
    // Same algorithm strings as the ECDHE RSA 3DES suite, but the third flag is false here rather
    // than true.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "RSA", "3DES_EDE/CBC/NoPad", "SHA1",
        false, false, false, true);
  }
}
