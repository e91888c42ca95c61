package com.rsa.ssl;

/**
 * Kind of algorithm a device is chosen for (see DeviceSelector).
 */
public final class AlgorithmType
{
    private final String name;

    public AlgorithmType(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
