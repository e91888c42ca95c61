package com.rsa.cryptoj.cipher;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.security.InvalidAlgorithmParameterException;

/**
 * Makes the module of a PKCS #11 session. No PKCS #11 device exists here, so there is none.
 */
public final class SessionModuleFactory
{
    private SessionModuleFactory()
    {
    }

    public static CryptoModule createModule(CipherProvider provider, PKCS11SessionParameterSpec spec)
        throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException("No PKCS #11 device is available.");
    }
}
