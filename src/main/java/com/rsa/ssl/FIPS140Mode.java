package com.rsa.ssl;

/**
 * FIPS 140 mode of the legacy SSL-J API; the values are those of com.rsa.jsse.FIPS140Mode (0 FIPS
 * 140, 1 not).
 */
public final class FIPS140Mode
{
    public static final FIPS140Mode NON_FIPS140_MODE = new FIPS140Mode(1);
    public static final FIPS140Mode FIPS140_MODE = new FIPS140Mode(0);
    public static final FIPS140Mode FIPS140_SSL_MODE = new FIPS140Mode(2);

    private final int value;

    private FIPS140Mode(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
