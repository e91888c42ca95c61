/*
 * Defines the ECDH key exchange suite with RSA authentication, RC4 encryption and SHA-1, by
 * passing fixed settings to CipherSuiteImple and sharing one instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_RSA_With_RC4_128_SHA extends CipherSuiteImple
{
    /** ECDH key exchange, RSA authentication, RC4_128 encryption, SHA1 MAC */
    public static final String CIPHERSUITE_NAME = "ECDH_RSA_With_RC4_128_SHA";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_RSA_WITH_RC4_128_SHA");

    public static final CipherSuite INSTANCE = new ECDH_RSA_With_RC4_128_SHA();

    public ECDH_RSA_With_RC4_128_SHA()
    {
        // RC4 is named with no mode or padding, and the last flag is false, as only in the two RC4
        // suites here.
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "RSA",
              "RC4", "SHA1",
              false, false, false, false);
    }
}
