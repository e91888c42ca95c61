/*
 * Defines the suite that uses RSA for both key exchange and authentication, with AES-128 in CBC
 * mode and SHA-1, through CipherSuiteImple, and keeps one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class RSA_With_AES_128_CBC_SHA extends CipherSuiteImple
{
    /** RSA key exchange, AES_128_CBC encryption, SHA1 MAC */
    public static final String CIPHERSUITE_NAME = "RSA_With_AES_128_CBC_SHA";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "RSA_With_AES_128_CBC_SHA");

    /**
     * This relies on the JSSE name above being initialized first, since static fields run in file
     * order.
     */
    public static final CipherSuite INSTANCE = new RSA_With_AES_128_CBC_SHA();    

    public RSA_With_AES_128_CBC_SHA()
    {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
              "RSA",
              "RSA",
              "AES128/CBC/NoPad", "SHA1",
              false, false, false, true);
    }
}
