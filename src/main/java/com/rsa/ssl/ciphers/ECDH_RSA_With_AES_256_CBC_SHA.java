/*
 * Defines the ECDH key exchange suite with RSA authentication, AES-256 in CBC mode and SHA-1, by
 * giving CipherSuiteImple its fixed settings and keeping one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_RSA_With_AES_256_CBC_SHA extends CipherSuiteImple
{
    /** ECDH key exchange, RSA authentication, AES_256_CBC encryption, SHA1 MAC */
    public static final String CIPHERSUITE_NAME = "ECDH_RSA_With_AES_256_CBC_SHA";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_RSA_WITH_AES_256_CBC_SHA");

    /**
     * This depends on the JSSE name above already being set, which holds only while that field is
     * declared first.
     */
    public static final CipherSuite INSTANCE = new ECDH_RSA_With_AES_256_CBC_SHA();

    public ECDH_RSA_With_AES_256_CBC_SHA()
    {
        // The MAC is given as "SHA1", which the bare "_SHA" ending of both suite names stands for.
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "RSA",
              "AES256/CBC/NoPad", "SHA1",
              false, false, false, true);
    }
}
