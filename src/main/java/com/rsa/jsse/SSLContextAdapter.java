/*
 * Wraps a BaseSSLContext chosen by the provider's SSLContext.TLS property and forwards context
 * calls to it. create instantiates that class reflectively with the provider's FipsProvider, and
 * init hands over the managers, the random source and the parameter specs. The session contexts
 * and socket factories are then read from the delegate.
 */
package com.rsa.jsse;

import com.rsa.sslj.handshake.BaseSSLContext;
import com.rsa.sslj.handshake.FipsProvider;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class SSLContextAdapter {
    BaseSSLContext delegate;

    public SSLContextAdapter(BaseSSLContext delegate) {
        this.delegate = delegate;
    }

    public static SSLContextAdapter create(JsseProvider ks) throws NoSuchAlgorithmException {
        String algName = ks.getProperty("SSLContext.TLS");
        if (algName == null) {
            throw new NoSuchAlgorithmException("Internal error: TLS not available");
        }
        FipsProvider fipsProvider = ks.fipsProvider;
        try {
            // The named class must have a public constructor taking one FipsProvider. Lookup,
            // construction and cast failures all surface as RuntimeException.
            return new SSLContextAdapter((BaseSSLContext) Class.forName(algName).getConstructor(
                    new Class[] { FipsProvider.class }).newInstance(new Object[] { fipsProvider }));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public SSLSessionContext getServerSessionContext() {
        return delegate.getServerSessionContext();
    }

    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers,
            SecureRandom secureRandom, AlgorithmParameterSpec[] aps) throws KeyManagementException {
        // If the base init throws KeyManagementException, the parameter specs are never set on the
        // delegate.
        delegate.init(keyManagers, trustManagers, secureRandom);
        delegate.setParameterSpecs(aps);
    }

    public SSLSessionContext getClientSessionContext() {
        return delegate.getClientSessionContext();
    }

    public SSLServerSocketFactory getServerSocketFactory() {
        return delegate.createServerSocketFactory();
    }

    public SSLSocketFactory getSocketFactory() {
        return delegate.createSocketFactory();
    }
}
