/*
 * Builds each trust manager as a CertPathTrustManager sharing one validation type and the provider
 * configuration. The trust anchors come either from a KeyStore or from the CertPathParameters
 * inside CertPathTrustManagerParameters.
 */
package com.rsa.sslj.handshake;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManagerFactory "PKIX": trust managers that validate the peer's chain with PKIX.
 */
public class DefaultTrustManagers extends BaseTrustManagerFactory
{
    /**
     * The validation type is fixed at construction and passed to every CertPathTrustManager this
     * factory makes.
     */
    private final int validateType;

    public DefaultTrustManagers(FipsProvider config)
    {
        // The public constructor uses PKIX_VALIDATION. The package-level constructor lets another
        // validation type be given.
        this(config, CertPathTrustManager.PKIX_VALIDATION);
    }

    DefaultTrustManagers(FipsProvider config, int validateType)
    {
        super(config);
        this.validateType = validateType;
    }

    @Override
    protected X509TrustManager createTrustManager(KeyStore store) throws KeyStoreException
    {
        return new CertPathTrustManager(validateType, store, config);
    }

    @Override
    protected X509TrustManager createTrustManager(ManagerFactoryParameters factoryParameters)
        throws InvalidAlgorithmParameterException
    {
        // Any other parameter class is rejected here, before a trust manager is built.
        if (!(factoryParameters instanceof CertPathTrustManagerParameters))
            throw new InvalidAlgorithmParameterException("CertPathTrustManagerParameters expected");
        return new CertPathTrustManager(validateType,
                ((CertPathTrustManagerParameters) factoryParameters).getParameters(), config);
    }
}
