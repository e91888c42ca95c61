/*
 * Defines the suite that uses RSA for both key exchange and authentication, with AES-128 in CBC
 * mode and SHA-256, through CipherSuiteImple settings and one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class RSA_With_AES_128_CBC_SHA256 extends CipherSuiteImple
{
    /** RSA key exchange, AES_128_CBC encryption, SHA256 MAC */
    public static final String CIPHERSUITE_NAME = "RSA_With_AES_128_CBC_SHA256";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "RSA_With_AES_128_CBC_SHA256");

    /**
     * This must follow JSSE_CIPHERSUITE_NAME; otherwise that field is still null when the
     * constructor runs during class initialization.
     */
    public static final CipherSuite INSTANCE = new RSA_With_AES_128_CBC_SHA256();
    
    public RSA_With_AES_128_CBC_SHA256()
    {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
              "RSA",
              "RSA",
              "AES128/CBC/NoPad", "SHA256",
              false, false, false, true);
    }    
}
