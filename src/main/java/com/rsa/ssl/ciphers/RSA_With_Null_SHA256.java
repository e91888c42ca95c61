/*
 * Defines an RSA key exchange suite that does no encryption and uses a SHA-256 MAC, through
 * CipherSuiteImple settings and one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class RSA_With_Null_SHA256 extends CipherSuiteImple
{
    /** RSA key exchange, No encryption, SHA256 MAC */
    public static final String CIPHERSUITE_NAME = "RSA_With_Null_SHA256";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "RSA_With_Null_SHA256");

    public static final CipherSuite INSTANCE = new RSA_With_Null_SHA256();

    public RSA_With_Null_SHA256()
    {
        // As in the other null-cipher suites, the first flag is true while the cipher is null.
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
              "RSA",
              "RSA",
              null, // No symmetric key algorithm
              "SHA256",
              true, false, false, true);
    }    
}
