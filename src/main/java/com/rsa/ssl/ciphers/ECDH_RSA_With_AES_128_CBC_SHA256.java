/*
 * Defines the ECDH key exchange cipher suite with RSA authentication, AES-128 in CBC mode and
 * SHA-256, by handing fixed settings to CipherSuiteImple and sharing one ready instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class ECDH_RSA_With_AES_128_CBC_SHA256 extends CipherSuiteImple
{
    /** ECDH key exchange, RSA authentication, AES_128_CBC encryption, SHA256 MAC */
    public static final String CIPHERSUITE_NAME = "ECDH_RSA_With_AES_128_CBC_SHA256";
    private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple.createJsseName("TLS", "ECDH_RSA_WITH_AES_128_CBC_SHA256");

    /**
     * This must stay below JSSE_CIPHERSUITE_NAME because static fields initialize in file order;
     * declared earlier, the constructor would receive null for that name.
     */
    public static final CipherSuite INSTANCE = new ECDH_RSA_With_AES_128_CBC_SHA256();    

    public ECDH_RSA_With_AES_128_CBC_SHA256()
    {
        super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
              "ECDH",
              "RSA",
              "AES128/CBC/NoPad", "SHA256",
              false, false, false, true);
    }
}
