/*
 * Wraps a BaseTrustManagerFactory and forwards init and trust manager calls to it. create builds
 * the class named by the provider property TrustManagerFactory.<algorithm>, so the algorithm PKIX
 * is looked up under TrustManagerFactory.PKIX. The provider's FipsProvider is passed to that
 * class's constructor.
 */
package com.rsa.jsse;

import com.rsa.sslj.handshake.BaseTrustManagerFactory;
import com.rsa.sslj.handshake.FipsProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;

public final class TrustManagerFactoryAdapter {
    BaseTrustManagerFactory delegate;

    public TrustManagerFactoryAdapter(BaseTrustManagerFactory delegate) {
        this.delegate = delegate;
    }

    public static TrustManagerFactoryAdapter create(String algorithm, JsseProvider ks)
            throws NoSuchAlgorithmException {
        String algName = ks.getProperty("TrustManagerFactory." + algorithm);
        if (algName == null) {
            // Unlike the other adapters, the message names the requested algorithm, because the
            // caller can ask for any algorithm string.
            throw new NoSuchAlgorithmException(algorithm + " not available");
        }
        FipsProvider fipsProvider = ks.fipsProvider;
        try {
            // Any reflective or cast failure is wrapped unchecked, so a wrongly registered class
            // name shows up as RuntimeException rather than NoSuchAlgorithmException.
            return new TrustManagerFactoryAdapter((BaseTrustManagerFactory) Class
                    .forName(algName).getConstructor(new Class[] { FipsProvider.class })
                    .newInstance(new Object[] { fipsProvider }));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void initWithKeyStore(KeyStore ks) throws KeyStoreException {
        delegate.engineInit(ks);
    }

    public void initWithParameters(ManagerFactoryParameters mfp)
            throws InvalidAlgorithmParameterException {
        delegate.engineInit(mfp);
    }

    public TrustManager[] getTrustManagers() {
        return delegate.engineGetTrustManagers();
    }
}
