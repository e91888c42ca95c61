package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/**
 * Base of the suite classes: the suite's SSL-J and JSSE names. Key exchange, authentication,
 * cipher, MAC and the export/anonymous/ephemeral flags describe the suite; the last flag is false
 * for the legacy suites.
 */
public abstract class CipherSuiteImple implements CipherSuite
{
    private final String name;
    private final String jsseName;
    private final boolean legacy;

    protected CipherSuiteImple(String name, String jsseName, String keyExchange, String authentication,
            String cipher, String mac, boolean export, boolean anonymous, boolean ephemeral, boolean current)
    {
        this.name = name;
        this.jsseName = jsseName;
        this.legacy = !current;
    }

    /** "TLS" and "RSA_With_AES_128_CBC_SHA" give "TLS_RSA_WITH_AES_128_CBC_SHA". */
    static String createJsseName(String prefix, String name)
    {
        return prefix + "_" + name.toUpperCase();
    }

    @Override
    public boolean isLegacy()
    {
        return legacy;
    }

    @Override
    public String getJsseCipherSuiteName(int protocolVersion)
    {
        return jsseName;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
