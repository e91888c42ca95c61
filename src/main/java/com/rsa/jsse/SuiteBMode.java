/*
 * Value object pairing a Suite B security level with an enforcement level. Two instances are equal
 * exactly when both levels match, and hashCode combines the same two fields. The three constants
 * cover no Suite B (PREFERRED) and strict 128-bit and 192-bit levels; other combinations come from
 * the public constructor.
 */
package com.rsa.jsse;

/**
 * Suite B (RFC 6460) setting of a provider: the security level and how strictly it is enforced.
 */
public final class SuiteBMode
{
    public enum EnforcementLevel { STRICT, PREFERRED }

    public enum SecurityLevel { NONE, LEVEL_128, LEVEL_192, LEVEL_128_AND_192, LEVEL_192_AND_128 }

    /**
     * Suite B state of a negotiated connection; the TRANSITIONAL ones were reached in
     * preferred (non-strict) mode.
     */
    public enum ConnectionStatus { NOT_SUITEB, SUITEB_128, SUITEB_128_TRANSITIONAL, SUITEB_192, SUITEB_192_TRANSITIONAL }

    public static final SuiteBMode NON_SUITEB_MODE = new SuiteBMode(SecurityLevel.NONE, EnforcementLevel.PREFERRED);
    public static final SuiteBMode SUITEB_MODE_128 = new SuiteBMode(SecurityLevel.LEVEL_128, EnforcementLevel.STRICT);
    public static final SuiteBMode SUITEB_MODE_192 = new SuiteBMode(SecurityLevel.LEVEL_192, EnforcementLevel.STRICT);

    private final SecurityLevel securityLevel;
    private final EnforcementLevel enforcementLevel;

    /**
     * Any pair of levels can be built, for example NONE with STRICT.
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

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SuiteBMode))
            return false;
        SuiteBMode other = (SuiteBMode) obj;
        // Enums compare by identity, so new SuiteBMode(LEVEL_128, STRICT) equals SUITEB_MODE_128
        // and hashes alike.
        return securityLevel == other.securityLevel && enforcementLevel == other.enforcementLevel;
    }

    @Override
    public int hashCode()
    {
        return securityLevel.hashCode() * 31 + enforcementLevel.hashCode();
    }

    @Override
    public String toString()
    {
        return "SuiteBMode(" + securityLevel + ", " + enforcementLevel + ")";
    }
}
