package com.rsa.cryptoj.cipher;

import java.security.Provider;

/**
 * The provider the modules of a cipher are made from; their algorithms come from its JCE provider.
 */
public final class CipherProvider
{
    private final Provider jceProvider;

    public CipherProvider(Provider jceProvider)
    {
        this.jceProvider = jceProvider;
    }

    public Provider getJceProvider()
    {
        return jceProvider;
    }
}
