/*
 * Pins down one cipher suite as fixed names, algorithm strings and flags handed once to
 * CipherSuiteImple, and exposes a single shared object through INSTANCE.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * ECDHE_RSA_With_3DES_EDE_CBC_SHA
 * Cryptographic details of the ECDHE_RSA_With_3DES_EDE_CBC_SHA protocol
 */
public final class ECDHE_RSA_With_3DES_EDE_CBC_SHA extends CipherSuiteImple {
  public static final String CIPHERSUITE_NAME = "ECDHE_RSA_With_3DES_EDE_CBC_SHA";

  /**
   * Must stay declared above INSTANCE, because static fields initialize top to bottom and the
   * constructor reads this value; moved below, it would still be null at that point.
   */
  private static final String JSSE_CIPHERSUITE_NAME =
      createJsseName("TLS","ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");

  /**
   * Exposes an instance of the CipherSuite ECDHE_RSA_With_3DES_EDE_CBC_SHA.
   */
  public static final CipherSuite INSTANCE = new ECDHE_RSA_With_3DES_EDE_CBC_SHA();

  /**
   * Constructor.
   */
  public ECDHE_RSA_With_3DES_EDE_CBC_SHA() {
    super(CIPHERSUITE_NAME,
        JSSE_CIPHERSUITE_NAME, "ECDH", "RSA",
        "3DES_EDE/CBC/NoPad", "SHA1",
        false, false, true, true);
  }
}
