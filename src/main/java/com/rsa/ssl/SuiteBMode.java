/*
 * Pairs a Suite B security level with an enforcement level; both are set once in the constructor
 * and read back through the getters.
 */
package com.rsa.ssl;

/**
 * Suite B setting of the legacy SSL-J API (mapped onto com.rsa.jsse.SuiteBMode).
 */
public final class SuiteBMode
{
    public enum EnforcementLevel { STRICT, PREFERRED }

    /**
     * The two combined levels hold the same sizes in opposite orders, 128 then 192 or 192 then
     * 128.
     */
    public enum SecurityLevel { NONE, LEVEL_128, LEVEL_192, LEVEL_128_AND_192, LEVEL_192_AND_128 }

    /**
     * Outcome of one connection rather than a setting; SSLSession's constructor takes one of these
     * values.
     */
    public enum ConnectionStatus { NOT_SUITEB, SUITEB_128, SUITEB_128_TRANSITIONAL, SUITEB_192, SUITEB_192_TRANSITIONAL }

    private final SecurityLevel securityLevel;
    private final EnforcementLevel enforcementLevel;

    /**
     * Neither argument is checked, so either may be null.
     */
    public SuiteBMode(SecurityLevel securityLevel, EnforcementLevel enforcementLevel)
    {
        this.securityLevel = securityLevel;
        this.enforcementLevel = enforcementLevel;
    }

    public SecurityLevel getSecurityLevel()
    {
        return securityLevel;
    }

    public EnforcementLevel getEnforcementLevel()
    {
        return enforcementLevel;
    }
}
