/*
 * Defines an ECDH key exchange suite with RSA authentication and a SHA-1 MAC but no encryption, by
 * configuring CipherSuiteImple and keeping one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_RSA_With_Null_SHA extends CipherSuiteImple
{
    /** ECDH key exchange, RSA authentication, No encryption, SHA MAC */
    public static final String CIPHERSUITE_NAME = "ECDH_RSA_With_Null_SHA";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_RSA_WITH_NULL_SHA");

    public static final CipherSuite INSTANCE = new ECDH_RSA_With_Null_SHA();

    public ECDH_RSA_With_Null_SHA()
    {
        // A null cipher marks the lack of encryption, and the first flag is true here, as in each
        // suite in this package that passes a null cipher and in none of the others.
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "RSA",
              null, "SHA1",
              true, false, false, true);
    }
}
