package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class DHE_RSA_With_AES_256_CBC_SHA extends CipherSuiteImple {

    public static final String CIPHERSUITE_NAME  = "DHE_RSA_With_AES_256_CBC_SHA";

    /**
     * Declared before INSTANCE on purpose: static initializers run top to bottom, and the
     * constructor reads this field.
     */
    private static final String JSSE_CIPHERSUITE_NAME  =
            createJsseName("TLS", "DHE_RSA_With_AES_256_CBC_SHA");

    /**
     * This is the instance that should be used by external classes to access
     * the CipherSuite interface.
     */
    public static final CipherSuite INSTANCE = new DHE_RSA_With_AES_256_CBC_SHA();

    public DHE_RSA_With_AES_256_CBC_SHA() {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "DH", "RSA", "AES256/CBC/NoPad", "SHA1", false, false, true, true);
    }
}
