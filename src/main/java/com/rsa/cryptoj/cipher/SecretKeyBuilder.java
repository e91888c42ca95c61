package com.rsa.cryptoj.cipher;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_SecretKey;

/**
 * Makes blank keys. The only module here keeps keys as raw data, so the key is the same for every
 * module.
 */
public final class SecretKeyBuilder
{
    private SecretKeyBuilder()
    {
    }

    public static JSAFE_SecretKey build(String algorithm, CryptoModule module)
    {
        return new JSAFE_SecretKey(algorithm);
    }
}
