package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Provides functionality to generate SSL socket factory based on application level configuration.
 */
public class SslFactoryProvider
{
    public static final String TAG;

    static
    {
        TAG = "com.rsa.mfasecuridlib.internal.b9";

        try
        {
            /* Initialize TLS configuration */
            SecurIdHelper.registerTlsConfiguration(
                "ctkip_trust_all", CertTrustMode.TRUST_ALL_CTKIP, null, false);
            SecurIdHelper.registerTlsConfiguration(
                "ctkip_default", CertTrustMode.ANDROID_LOAD_ALL_TRUSTED_CTKIP, null, false);

        }
        catch (final CryptoException e)
        {
            SecurIdHelper.logErrorWithCause(TAG, "Failed to register TLS configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Method to generate SSL socket factory based on SSL preference set and application level certificate validation settings.
     * <p>
     * @param trustAll true to trust all certificates
     * @return factory for opening TLS session
     */
    public static SSLSocketFactory getSslFactory(
        final boolean trustAll)
    {
        SecurIdHelper.logVerbose(TAG, "getSSLFactory", "ssl factory trust all certificates = " + trustAll);

        SSLSocketFactory factory = null;
        final String id = trustAll ? "ctkip_trust_all" : "ctkip_default";

        try
        {
            factory = SecurIdHelper.getTlsSocketFactory(id);
        }
        catch (final CryptoException e)
        {
            SecurIdHelper.logErrorWithCause(TAG, "Exception creating SSLSocketFactory: " + e.getMessage(), e);
        }

        return factory;
    }
}
