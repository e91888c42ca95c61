/*
 * Defines the suite that uses RSA for both key exchange and authentication, with AES-128 in GCM
 * mode and SHA-256, by passing fixed settings to CipherSuiteImple and sharing one instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public class RSA_With_AES_128_GCM_SHA256 extends CipherSuiteImple
{
    /** RSA key exchange, AES_128_GCM encryption, SHA256 MAC */
    public static final String CIPHERSUITE_NAME = "RSA_With_AES_128_GCM_SHA256";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "RSA_With_AES_128_GCM_SHA256");

    /**
     * This is created only after the JSSE name above is set, and keeping that order avoids passing
     * null.
     */
    public static final CipherSuite INSTANCE = new RSA_With_AES_128_GCM_SHA256();

    public RSA_With_AES_128_GCM_SHA256()
    {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
                "RSA",
                "RSA",
                "AES128/GCM/NoPad", "SHA256",
                false, false, false, true);
    }
}
