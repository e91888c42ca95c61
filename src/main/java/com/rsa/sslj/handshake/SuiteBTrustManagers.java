package com.rsa.sslj.handshake;

/**
 * TrustManagerFactory "PKIX-SuiteB": PKIX plus the Suite B certificate profile.
 */
public class SuiteBTrustManagers extends DefaultTrustManagers
{
    public SuiteBTrustManagers(FipsProvider config)
    {
        super(config, 2);
    }
}
