package com.rsa.cryptoj.cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The provider used when a caller names none: BouncyCastle's JCE provider, which has every
 * algorithm the ciphers and MACs here ask for.
 */
public final class ModuleRegistry
{
    private static final CipherProvider DEFAULT_PROVIDER = new CipherProvider(new BouncyCastleProvider());

    private ModuleRegistry()
    {
    }

    public static CipherProvider getDefaultProvider()
    {
        return DEFAULT_PROVIDER;
    }
}
