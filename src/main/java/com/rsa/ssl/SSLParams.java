package com.rsa.ssl;

import com.rsa.ssl.external.Truster;

/**
 * Settings of a legacy SSL-J connection: the truster that checks the peer's certificates.
 */
public class SSLParams
{
    private final Truster truster;

    public SSLParams(Truster truster)
    {
        this.truster = truster;
    }

    public Truster getTruster()
    {
        return truster;
    }
}
