/*
 * Holds the data of one legacy SSL-J session in final fields: the constructor stores the
 * resumption data and both certificate chains, and each getter returns the stored value unchanged.
 */
package com.rsa.ssl;

import com.rsa.certj.cert.X509Certificate;

/**
 * A session of the legacy SSL-J API: what is needed to resume it (id, peer, master secret, suite,
 * protocol version) and the certificate chains of both sides.
 */
public class SSLSession
{
    private final byte[] id;
    private final String host;
    private final int port;
    private final long time;
    private final byte[] masterSecret;
    private final CipherSuite cipherSuite;
    private final X509Certificate[] serverCertChain;
    private final X509Certificate[] clientCertChain;
    private final int version;

    public SSLSession(byte[] id, String host, int port, long time, byte[] masterSecret, CipherSuite cipherSuite,
            X509Certificate[] serverCertChain, X509Certificate[] clientCertChain, SSLParams params, int version,
            SuiteBMode.ConnectionStatus connectionStatus)
    {
        // The arrays are kept as given, not copied, so later changes the caller makes to id,
        // masterSecret or a chain show through the getters.
        this.id = id;
        this.host = host;
        this.port = port;
        this.time = time;
        this.masterSecret = masterSecret;
        this.cipherSuite = cipherSuite;
        this.serverCertChain = serverCertChain;
        this.clientCertChain = clientCertChain;
        this.version = version;
    }

    public byte[] getID()
    {
        return id;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * Returned exactly as passed in; the caller of the constructor decides its unit and epoch.
     */
    public long getTime()
    {
        return time;
    }

    /**
     * Returns the stored array itself, so a caller that overwrites it also changes the session's
     * master secret.
     */
    public byte[] getMasterSecret()
    {
        return masterSecret;
    }

    public CipherSuite getNegotiatedCipherSuite()
    {
        return cipherSuite;
    }

    public X509Certificate[] getServerCertChain()
    {
        return serverCertChain;
    }

    public X509Certificate[] getClientCertChain()
    {
        return clientCertChain;
    }

    /**
     * The protocol version exactly as the int passed to the constructor, with no check of its
     * range.
     */
    public int getVersion()
    {
        return version;
    }
}
