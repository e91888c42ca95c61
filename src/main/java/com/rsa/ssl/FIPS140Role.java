package com.rsa.ssl;

/**
 * FIPS 140 role of the legacy SSL-J API; the values are those of com.rsa.jsse.FIPS140Role.
 */
public final class FIPS140Role
{
    public static final FIPS140Role USER_ROLE = new FIPS140Role(0);

    private final int value;

    private FIPS140Role(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
