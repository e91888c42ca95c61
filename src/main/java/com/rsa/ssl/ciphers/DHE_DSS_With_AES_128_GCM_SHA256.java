package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public class DHE_DSS_With_AES_128_GCM_SHA256 extends CipherSuiteImple {

    public static final String CIPHERSUITE_NAME = "DHE_DSS_With_AES_128_GCM_SHA256";

    private static final String JSSE_CIPHERSUITE_NAME =
            createJsseName("TLS", "DHE_DSS_With_AES_128_GCM_SHA256");

    /**
     * This is the instance that should be used by external classes to access
     * the CipherSuite interface.
     */
    public static final CipherSuite INSTANCE = new DHE_DSS_With_AES_128_GCM_SHA256();

    public DHE_DSS_With_AES_128_GCM_SHA256() {
        // Differs from the CBC SHA256 suite only in the cipher string; the four flags match every
        // DHE suite in this package.
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
                "DH", "DSA",
                "AES128/GCM/NoPad",
                "SHA256",
                false, false,
                true, true);
    }
}
