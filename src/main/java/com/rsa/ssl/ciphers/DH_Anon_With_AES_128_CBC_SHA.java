package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class DH_Anon_With_AES_128_CBC_SHA extends CipherSuiteImple
{

    public static final String CIPHERSUITE_NAME = "DH_Anon_With_AES_128_CBC_SHA";

    private static final String JSSE_CIPHERSUITE_NAME = 
            createJsseName("TLS", "DH_Anon_With_AES_128_CBC_SHA");

    /**
     * This is the instance that should be used by external classes to access
     * the CipherSuite interface.
     */
    public static final CipherSuite INSTANCE = new DH_Anon_With_AES_128_CBC_SHA();

    /**
     * Besides the null signature algorithm, the second and third flags are reversed from every DHE
     * suite here: false, true, false, true.
     */
    public DH_Anon_With_AES_128_CBC_SHA() {
        // Anonymous: no signature algorithm
        super(  CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
                "DH", null,
                "AES128/CBC/NoPad", 
                "SHA1",
                false, true,
                false, true);
    }
}
