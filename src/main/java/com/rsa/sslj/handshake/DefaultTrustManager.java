/*
 * Acts as an X509TrustManager that rejects every peer. Both checks throw a CertificateException
 * without looking at the chain, and there are no accepted issuers. A single shared INSTANCE is
 * used because the private constructor blocks other instances.
 */
package com.rsa.sslj.handshake;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager used when no trust store gives one: it trusts no certificate.
 */
final class DefaultTrustManager implements X509TrustManager
{
    static final DefaultTrustManager INSTANCE = new DefaultTrustManager();

    private DefaultTrustManager()
    {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        throw new CertificateException("No trusted certificates configured");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        throw new CertificateException("No trusted certificates configured");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // A new empty array is returned on each call.
        return new X509Certificate[0];
    }
}
