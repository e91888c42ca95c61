/*
 * Declares one cipher suite, DH key exchange with DSA signatures, AES-256 in GCM mode and SHA-384,
 * by passing fixed arguments to CipherSuiteImple and exposing one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public class DHE_DSS_With_AES_256_GCM_SHA384 extends CipherSuiteImple {

    public static final String CIPHERSUITE_NAME = "DHE_DSS_With_AES_256_GCM_SHA384";

    private static final String JSSE_CIPHERSUITE_NAME = createJsseName("TLS", "DHE_DSS_With_AES_256_GCM_SHA384");

    /**
     * Static fields initialize in source order, so this must stay below both name constants, or
     * the constructor would read them as null.
     */
    public static final CipherSuite INSTANCE = new DHE_DSS_With_AES_256_GCM_SHA384();

    public DHE_DSS_With_AES_256_GCM_SHA384() {
        super(CIPHERSUITE_NAME,
                JSSE_CIPHERSUITE_NAME,
                "DH", "DSA",
                "AES256/GCM/NoPad",
                "SHA384",
                false, false,
                true, true);
    }
}
