package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;

/**
 * Suite B checks on a provider's SuiteBMode.
 */
final class SuiteBModes
{
    private SuiteBModes()
    {
    }

    /**
     * True when a Suite B security level is set; null counts as no Suite B.
     */
    static boolean isSuiteBMode(SuiteBMode suiteBMode)
    {
        return suiteBMode != null && suiteBMode.getSecurityLevel() != SuiteBMode.SecurityLevel.NONE;
    }

    /**
     * True when Suite B is on and the suite is one of the Suite B suites, so its limits apply.
     */
    static boolean appliesTo(SuiteBMode suiteBMode, CipherSuite2 suite)
    {
        return isSuiteBMode(suiteBMode) && (suite.isSuiteB128() || suite.isSuiteB192());
    }
}
