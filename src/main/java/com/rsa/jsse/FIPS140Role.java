/*
 * Typed constant for a FIPS 140 role with a single instance, USER_ROLE with value 0; lookup maps
 * an int back to it.
 */
package com.rsa.jsse;

import java.security.InvalidParameterException;

/**
 * FIPS 140 role of a provider; the value is the role value of the FIPS 140 context.
 */
public final class FIPS140Role
{
    public static final FIPS140Role USER_ROLE = new FIPS140Role(0, "USER_ROLE");

    private final int value;
    private final String name;

    private FIPS140Role(int value, String name)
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

    public static FIPS140Role lookup(int value)
    {
        // Any value other than 0 throws java.security.InvalidParameterException, which is
        // unchecked, so callers need no throws clause.
        if (value == USER_ROLE.value)
            return USER_ROLE;
        throw new InvalidParameterException("Unknown FIPS 140 role: " + value);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
