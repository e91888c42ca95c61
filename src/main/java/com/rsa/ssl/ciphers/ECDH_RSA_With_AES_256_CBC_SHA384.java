/*
 * Defines the ECDH key exchange suite with RSA authentication, AES-256 in CBC mode and SHA-384, by
 * passing fixed settings to CipherSuiteImple and keeping one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_RSA_With_AES_256_CBC_SHA384 extends CipherSuiteImple
{
    /** ECDH key exchange, RSA authentication, AES_256_CBC encryption, SHA384 MAC */
    public static final String CIPHERSUITE_NAME = "ECDH_RSA_With_AES_256_CBC_SHA384";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_RSA_WITH_AES_256_CBC_SHA384");

    /**
     * This is built after the JSSE name has been computed because it comes later in the file;
     * moving it up would hand the constructor null.
     */
    public static final CipherSuite INSTANCE = new ECDH_RSA_With_AES_256_CBC_SHA384();

    public ECDH_RSA_With_AES_256_CBC_SHA384()
    {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "RSA",
              "AES256/CBC/NoPad", "SHA384",
              false, false, false, true);
    }
}
