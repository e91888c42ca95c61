package com.rsa.mfasecuridlib.internal;

/**
 * Flag identified by an integer value.
 */
public final class TypeFlag
{
	/**
	 * Flag with value 1.
	 */
	public static final TypeFlag ONE = new TypeFlag(1);

	/**
	 * Flag with value 2.
	 */
	public static final TypeFlag TWO = new TypeFlag(2);

    /**
     * Creates a flag.
     * <p>
     * @param vl
     *            The value for this flag; it is not kept.
     */
    public TypeFlag(final int vl)
    {
    }
}
