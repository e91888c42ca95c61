package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class DHE_RSA_With_DES_CBC_SHA extends CipherSuiteImple
{

    public static final String CIPHERSUITE_NAME = "DHE_RSA_With_DES_CBC_SHA";

    /**
     * Passes "SSL" rather than "TLS" to createJsseName, unlike every AES suite in this package,
     * and still precedes INSTANCE.
     */
    private static final String JSSE_CIPHERSUITE_NAME = 
            createJsseName("SSL", "DHE_RSA_With_DES_CBC_SHA");

    /**
     * This is the instance that should be used by external classes to access
     * the CipherSuite interface.
     */
    public static final CipherSuite INSTANCE = new DHE_RSA_With_DES_CBC_SHA();

    public DHE_RSA_With_DES_CBC_SHA() {
        super(  CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
                "DH", "RSA", 
                "DES/CBC/NoPad", 
                "SHA1",
                false, false, 
                true, true);
    }
}
