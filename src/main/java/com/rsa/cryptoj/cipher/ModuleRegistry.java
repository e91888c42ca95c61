package com.rsa.cryptoj.cipher;

import com.rsa.jsafe.provider.JsafeJCE;

/**
 * The provider used when a caller names none: the toolkit's JCE provider.
 */
public final class ModuleRegistry
{
    private static final CipherProvider DEFAULT_PROVIDER = new CipherProvider(new JsafeJCE());

    private ModuleRegistry()
    {
    }

    public static CipherProvider getDefaultProvider()
    {
        return DEFAULT_PROVIDER;
    }
}
