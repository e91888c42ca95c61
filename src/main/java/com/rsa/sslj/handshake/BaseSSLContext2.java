/*
 * Adapts the SSLContextSpi engine methods to the context methods inherited from EngineSSLContext.
 * Each override passes its arguments through unchanged and returns what the matching inherited
 * method returns, and this class keeps no state of its own. engineInit forwards the key managers,
 * trust managers and random source to init, and the socket factories, engines and session contexts
 * come from the inherited methods.
 */
package com.rsa.sslj.handshake;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The SSLContextSpi of the provider's "TLS" context: each engine method hands on to the context.
 */
public class BaseSSLContext2 extends EngineSSLContext
{
    public BaseSSLContext2(FipsProvider cfg)
    {
        super(cfg);
    }

    @Override
    public void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException
    {
        init(km, tm, sr);
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory()
    {
        return createSocketFactory();
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory()
    {
        return createServerSocketFactory();
    }

    @Override
    protected SSLEngine engineCreateSSLEngine()
    {
        // The engine gets no peer host or port here, unlike the two-argument overload below.
        return createDefaultEngine();
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port)
    {
        // The host and port go to createEngine as given. In the JSSE API they are peer hints for
        // the engine, not a connection to open.
        return createEngine(host, port);
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext()
    {
        return getServerSessionContext();
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext()
    {
        return getClientSessionContext();
    }
}
