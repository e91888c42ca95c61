package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class DHE_RSA_With_AES_128_CBC_SHA256 extends CipherSuiteImple {

    public static final String CIPHERSUITE_NAME = "DHE_RSA_With_AES_128_CBC_SHA256";

    /**
     * Must precede INSTANCE: a static method result, unlike CIPHERSUITE_NAME, is not set until
     * this line executes.
     */
    private static final String JSSE_CIPHERSUITE_NAME =
            createJsseName("TLS", "DHE_RSA_With_AES_128_CBC_SHA256");

    /**
     * This is the instance that should be used by external classes to access the CipherSuite interface.
     */
    public static final CipherSuite INSTANCE = new DHE_RSA_With_AES_128_CBC_SHA256();

    public DHE_RSA_With_AES_128_CBC_SHA256() {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "DH", "RSA", "AES128/CBC/NoPad", "SHA256", false, false, true, true);
    }
}
