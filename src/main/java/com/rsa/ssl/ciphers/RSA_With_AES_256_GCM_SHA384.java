/*
 * Defines the suite that uses RSA for both key exchange and authentication, with AES-256 in GCM
 * mode and SHA-384, by passing fixed settings to CipherSuiteImple and sharing one instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public class RSA_With_AES_256_GCM_SHA384 extends CipherSuiteImple
{
    /** RSA key exchange, AES_256_GCM encryption, SHA384 MAC */
    public static final String CIPHERSUITE_NAME = "RSA_With_AES_256_GCM_SHA384";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "RSA_With_AES_256_GCM_SHA384");

    /**
     * This is built after the JSSE name is computed; reversing the declarations would pass null.
     */
    public static final CipherSuite INSTANCE = new RSA_With_AES_256_GCM_SHA384();

    public RSA_With_AES_256_GCM_SHA384()
    {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
                "RSA",
                "RSA",
                "AES256/GCM/NoPad", "SHA384",
                false, false, false, true);
    }
}
