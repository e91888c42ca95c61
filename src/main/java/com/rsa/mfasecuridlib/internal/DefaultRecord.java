package com.rsa.mfasecuridlib.internal;

/**
 * Empty subclass that adds nothing, so it behaves as AuthPolicy does.
 */
public class DefaultRecord extends AuthPolicy
{
}
