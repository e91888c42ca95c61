package com.rsa.cryptoj.cipher;

/**
 * Whether RSA private-key operations blind their input. Always on: the JCE providers the modules
 * hand on to blind every RSA private-key operation.
 */
public final class BlindingConfig
{
    private BlindingConfig()
    {
    }

    public static boolean isEnabled()
    {
        return true;
    }
}
