/*
 * Defines the RSA key exchange suite with RC4 encryption and an MD5 MAC, by passing fixed settings
 * to CipherSuiteImple and keeping one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class RSA_With_RC4_MD5 extends CipherSuiteImple
{
    /** RSA key exchange, RC4_128 encryption, MD5 MAC */
    public static final String CIPHERSUITE_NAME = "RSA_With_RC4_MD5";
    /**
     * This is a literal rather than a createJsseName result, so it is a compile-time constant and
     * its position relative to INSTANCE does not matter.
     */
    private static final String JSSE_CIPHERSUITE_NAME = "SSL_RSA_WITH_RC4_128_MD5";

    public static final CipherSuite INSTANCE = new RSA_With_RC4_MD5();
    
    public RSA_With_RC4_MD5()
    {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
              "RSA",
              "RSA",
              "RC4",
              "MD5",
              false, false, false, false);
    }
}
