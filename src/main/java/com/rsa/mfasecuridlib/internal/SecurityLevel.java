package com.rsa.mfasecuridlib.internal;

/**
 * Security level of a derived application key, identified by an integer value.
 */
public final class SecurityLevel
{
	public static final SecurityLevel ZERO = new SecurityLevel(0);

	public static final SecurityLevel ONE = new SecurityLevel(1);

	public static final SecurityLevel TWO = new SecurityLevel(2);

	public static final SecurityLevel THREE = new SecurityLevel(3);

	public final int value;

	public SecurityLevel(final int vl)
	{
		value = vl;
	}

	public int getValue()
	{
		return value;
	}
}
