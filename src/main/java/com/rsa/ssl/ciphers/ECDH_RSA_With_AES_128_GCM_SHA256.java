/*
 * Defines the ECDH key exchange suite with RSA authentication, AES-128 in GCM mode and SHA-256,
 * passing fixed settings to CipherSuiteImple and exposing one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_RSA_With_AES_128_GCM_SHA256 extends CipherSuiteImple
{
    /** ECDH key exchange, RSA authentication, AES_128_GCM encryption, SHA256 MAC */
    public static final String CIPHERSUITE_NAME = "ECDH_RSA_With_AES_128_GCM_SHA256";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_RSA_WITH_AES_128_GCM_SHA256");

    /**
     * This is created during class initialization, after JSSE_CIPHERSUITE_NAME above it has been
     * computed; swapping the two would pass null as the JSSE name.
     */
    public static final CipherSuite INSTANCE = new ECDH_RSA_With_AES_128_GCM_SHA256();

    public ECDH_RSA_With_AES_128_GCM_SHA256()
    {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "RSA",
              "AES128/GCM/NoPad", "SHA256",
              false, false, false, true);
    }
}
