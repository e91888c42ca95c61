/*
 * Describes an anonymous ECDH suite with 3DES: constant arguments go once to CipherSuiteImple, and
 * the resulting object is shared through INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDH_Anon_With_3DES_EDE_CBC_SHA
 * Cryptographic details of the ECDH_Anon_With_3DES_EDE_CBC_SHA protocol
 */
public final class ECDH_Anon_With_3DES_EDE_CBC_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDH_Anon_With_3DES_EDE_CBC_SHA";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDH_anon_WITH_3DES_EDE_CBC_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDH_Anon_With_3DES_EDE_CBC_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDH_Anon_With_3DES_EDE_CBC_SHA();

  /**
   * Constructor.
   */
  public ECDH_Anon_With_3DES_EDE_CBC_SHA() {
    // The signature algorithm is null, and the flags false, true, false, true differ from the
    // ECDHE RSA suites in their second and third positions.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", null, "3DES_EDE/CBC/NoPad", "SHA1",
        false, true, false, true);
  }
}
