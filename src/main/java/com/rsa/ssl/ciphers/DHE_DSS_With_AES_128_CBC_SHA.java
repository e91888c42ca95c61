package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class DHE_DSS_With_AES_128_CBC_SHA extends CipherSuiteImple {

    public static final String CIPHERSUITE_NAME = "DHE_DSS_With_AES_128_CBC_SHA";

    /**
     * Must stay above INSTANCE: static fields initialize in text order, so the constructor would
     * otherwise receive null for this name.
     */
    private static final String JSSE_CIPHERSUITE_NAME  = 
            createJsseName( "TLS", "DHE_DSS_With_AES_128_CBC_SHA");

    /**
     * This is the instance that should be used by external classes to access
     * the CipherSuite interface.
     */
    public static final CipherSuite INSTANCE = new DHE_DSS_With_AES_128_CBC_SHA();

    public DHE_DSS_With_AES_128_CBC_SHA() {
        super( CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME, "DH", "DSA", "AES128/CBC/NoPad", "SHA1", false, false, true, true);
    }
}
