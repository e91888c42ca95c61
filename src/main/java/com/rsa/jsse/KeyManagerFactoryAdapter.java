/*
 * Wraps an RsaKeyManagerFactory and forwards each call to its engine methods. create looks up the
 * implementing class name under the provider's KeyManagerFactory.X509 property and builds that
 * class reflectively with the provider's FipsProvider. Callers then initialize it with a key store
 * or with parameters before calling getKeyManagers.
 */
package com.rsa.jsse;

import com.rsa.sslj.handshake.FipsProvider;
import com.rsa.sslj.handshake.RsaKeyManagerFactory;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.ManagerFactoryParameters;

public final class KeyManagerFactoryAdapter {
    RsaKeyManagerFactory delegate;

    public KeyManagerFactoryAdapter(RsaKeyManagerFactory delegate) {
        this.delegate = delegate;
    }

    public static KeyManagerFactoryAdapter create(JsseProvider ks)
            throws NoSuchAlgorithmException {
        // A null property means the provider has no X509 key manager factory registered, and this
        // is reported as NoSuchAlgorithmException.
        String algName = ks.getProperty("KeyManagerFactory.X509");
        if (algName == null) {
            throw new NoSuchAlgorithmException("Internal error: X509 not available");
        }
        FipsProvider fipsProvider = ks.fipsProvider;
        try {
            // The named class must have a public constructor taking exactly one FipsProvider. Any
            // reflective failure, including a class that is not an RsaKeyManagerFactory, is
            // wrapped in a RuntimeException below.
            return new KeyManagerFactoryAdapter((RsaKeyManagerFactory) Class.forName(algName)
                    .getConstructor(new Class[] { FipsProvider.class }).newInstance(
                            new Object[] { fipsProvider }));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void initWithKeyStore(KeyStore ks, char[] passwd) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        delegate.engineInit(ks, passwd);
    }

    public void initWithParameters(ManagerFactoryParameters mfp) {
        delegate.engineInit(mfp);
    }

    public KeyManager[] getKeyManagers() {
        return delegate.engineGetKeyManagers();
    }
}
