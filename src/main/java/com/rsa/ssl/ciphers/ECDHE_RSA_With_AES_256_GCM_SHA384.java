/*
 * Gives one AES-256 GCM suite with SHA-384 as constant constructor arguments to CipherSuiteImple
 * and exposes the object built from them as the shared INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDHE_RSA_With_AES_256_GCM_SHA384
 * Cryptographic details of the ECDHE_RSA_With_AES_256_GCM_SHA384 protocol
 */
public final class ECDHE_RSA_With_AES_256_GCM_SHA384 extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDHE_RSA_With_AES_256_GCM_SHA384";

  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDHE_RSA_WITH_AES_256_GCM_SHA384");

  /**
   * Exposes an instance of the CipherSuite ECDHE_RSA_With_AES_256_GCM_SHA384.
   */
  public static final CipherSuite INSTANCE = new ECDHE_RSA_With_AES_256_GCM_SHA384();

  /**
   * Constructor.
   */
  public ECDHE_RSA_With_AES_256_GCM_SHA384() {
    // Key exchange is passed as "ECDH" even though the suite name says ECDHE; the third flag, true
    // here, is what separates these suites from the ECDH ones.
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "RSA", "AES256/GCM/NoPad", "SHA384",
        false, false, true, true);
  }
}
