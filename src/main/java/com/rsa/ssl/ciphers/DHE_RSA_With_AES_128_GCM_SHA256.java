package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public class DHE_RSA_With_AES_128_GCM_SHA256 extends CipherSuiteImple {

    public static final String CIPHERSUITE_NAME = "DHE_RSA_With_AES_128_GCM_SHA256";

    private static final String JSSE_CIPHERSUITE_NAME =
            createJsseName("TLS", "DHE_RSA_With_AES_128_GCM_SHA256");

    /**
     * This is the instance that should be used by external classes to access the CipherSuite interface.
     */
    public static final CipherSuite INSTANCE = new DHE_RSA_With_AES_128_GCM_SHA256();

    public DHE_RSA_With_AES_128_GCM_SHA256() {
        // Same hash string as the CBC SHA256 suite; GCM is chosen through the cipher string alone,
        // with the flags unchanged.
        super(CIPHERSUITE_NAME,
                JSSE_CIPHERSUITE_NAME,
                "DH",
                "RSA",
                "AES128/GCM/NoPad",
                "SHA256",
                false, false,
                true, true);
    }
}
