package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * The null suite: no key exchange, no cipher, no MAC; never allowed in a configuration.
 */
public final class Null_With_Null_Null extends CipherSuiteImple
{
    public static final String CIPHERSUITE_NAME = "Null_With_Null_Null";

    public static final CipherSuite INSTANCE = new Null_With_Null_Null();

    public Null_With_Null_Null()
    {
        super(CIPHERSUITE_NAME, "SSL_NULL_WITH_NULL_NULL", null, null, null, null, false, false, false, false);
    }
}
