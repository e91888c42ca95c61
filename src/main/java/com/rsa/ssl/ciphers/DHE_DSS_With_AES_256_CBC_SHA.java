package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class DHE_DSS_With_AES_256_CBC_SHA extends CipherSuiteImple {

    /**
     * A compile-time constant, so it is inlined and the constructor sees it whatever the order of
     * the static fields.
     */
    public static final String CIPHERSUITE_NAME  = "DHE_DSS_With_AES_256_CBC_SHA";

    private static final String JSSE_CIPHERSUITE_NAME  =
            createJsseName("TLS", "DHE_DSS_With_AES_256_CBC_SHA");

    /**
     * This is the instance that should be used by external classes to access
     * the CipherSuite interface.
     */
    public static final CipherSuite INSTANCE = new DHE_DSS_With_AES_256_CBC_SHA();

    public DHE_DSS_With_AES_256_CBC_SHA() {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
                "DH", "DSA",
                "AES256/CBC/NoPad",
                "SHA1",
                false, false,
                true, true);
    }
}
