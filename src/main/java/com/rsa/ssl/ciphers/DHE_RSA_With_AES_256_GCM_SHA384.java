package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public class DHE_RSA_With_AES_256_GCM_SHA384 extends CipherSuiteImple {

    public static final String CIPHERSUITE_NAME = "DHE_RSA_With_AES_256_GCM_SHA384";

    private static final String JSSE_CIPHERSUITE_NAME =
            createJsseName("TLS", "DHE_RSA_With_AES_256_GCM_SHA384");

    /**
     * This is the instance that should be used by external classes to access the CipherSuite interface.
     */
    public static final CipherSuite INSTANCE = new DHE_RSA_With_AES_256_GCM_SHA384();

    /**
     * SHA384 pairs with AES256 GCM here, while the AES128 GCM suites pass SHA256; the flags match
     * the other DHE suites.
     */
    public DHE_RSA_With_AES_256_GCM_SHA384() {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "DH", "RSA",
                "AES256/GCM/NoPad", "SHA384", false, false, true, true);
    }
}
