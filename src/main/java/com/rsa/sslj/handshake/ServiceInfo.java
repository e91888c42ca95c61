package com.rsa.sslj.handshake;

/**
 * One service the provider registers: type, algorithm, implementing class and aliases.
 * fipsOnly services are built through their (FipsProvider) constructor.
 */
public final class ServiceInfo
{
    public final String type;
    public final String algorithm;
    public final Class implClass;
    public final String[] aliases;
    public final boolean fipsOnly;

    public ServiceInfo(String type, String algorithm, Class implClass, String[] aliases, boolean fipsOnly)
    {
        this.type = type;
        this.algorithm = algorithm;
        this.implClass = implClass;
        this.aliases = aliases;
        this.fipsOnly = fipsOnly;
    }
}
