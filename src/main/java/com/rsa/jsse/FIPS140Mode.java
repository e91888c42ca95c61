package com.rsa.jsse;

import java.security.InvalidParameterException;

/**
 * FIPS 140 mode of a provider; the value is the mode value of the FIPS 140 context (0 FIPS 140,
 * 1 not).
 */
public final class FIPS140Mode
{
    public static final FIPS140Mode NON_FIPS140_MODE = new FIPS140Mode(1, "NON_FIPS140_MODE");
    public static final FIPS140Mode FIPS140_MODE = new FIPS140Mode(0, "FIPS140_MODE");
    public static final FIPS140Mode FIPS140_SSL_MODE = new FIPS140Mode(2, "FIPS140_SSL_MODE");

    private static final FIPS140Mode[] MODES = { NON_FIPS140_MODE, FIPS140_MODE, FIPS140_SSL_MODE };

    private final int value;
    private final String name;

    private FIPS140Mode(int value, String name)
    {
        this.value = value;
        this.name = name;
    }

    public int getValue()
    {
        return value;
    }

    public String getName()
    {
        return name;
    }

    public static FIPS140Mode lookup(int value)
    {
        for (int i = 0; i < MODES.length; i++)
            if (MODES[i].value == value)
                return MODES[i];
        throw new InvalidParameterException("Unknown FIPS 140 mode: " + value);
    }

    /**
     * True for every mode but NON_FIPS140_MODE; null counts as non-FIPS.
     */
    public static boolean isFIPSMode(FIPS140Mode mode)
    {
        return mode != null && mode != NON_FIPS140_MODE;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
