package com.rsa.sslj.handshake;

/**
 * TrustManagerFactory "PKIX-SuiteBTLS": PKIX plus the Suite B profile for TLS (strict Suite B).
 */
public class StrictSuiteBTrustManagers extends DefaultTrustManagers
{
    public StrictSuiteBTrustManagers(FipsProvider config)
    {
        super(config, CertPathTrustManager.SUITE_B_TLS_VALIDATION);
    }
}
