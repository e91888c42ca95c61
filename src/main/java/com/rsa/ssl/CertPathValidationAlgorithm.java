package com.rsa.ssl;

/**
 * Certificate path validation algorithm of a legacy SSL-J context; its text is the name of the
 * trust manager factory algorithm.
 */
public final class CertPathValidationAlgorithm
{
    public static final CertPathValidationAlgorithm PKIX = new CertPathValidationAlgorithm("PKIX");

    private final String name;

    private CertPathValidationAlgorithm(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
