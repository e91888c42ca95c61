package com.rsa.cryptoj.cipher;

import com.rsa.jsafe.crypto.CryptoJ;

/**
 * FIPS 140 rules apply while the process-wide FIPS 140 context is in FIPS 140 mode.
 */
public final class FipsPolicy
{
    private FipsPolicy()
    {
    }

    public static boolean isEnforced()
    {
        return CryptoJ.getFIPS140Context().isInFIPS140Mode();
    }
}
