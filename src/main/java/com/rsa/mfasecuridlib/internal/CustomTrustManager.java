/*
 * Combines several X509 trust managers into one. The constructor collects them from a trust
 * manager factory over the platform's default trust anchors and from a second factory over the
 * AndroidCAStore key store. Each check tries them in list order and accepts on the first that
 * passes. Setup failures are logged and turned into CryptoException codes, so a caller either gets
 * a manager with at least one delegate or an exception.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that uses the default trust anchors as well as the
 * AndroidCAStore trust anchors
 */
public class CustomTrustManager implements X509TrustManager {

    public static final String TAG = CustomTrustManager.class.getName();
    /**
     * Delegates are kept in the order they were added: the default-anchor managers first, then the
     * AndroidCAStore ones. Both check methods and getAcceptedIssuers read this list on every call.
     */
    public ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

    /**
     * Constructor.
     * @throws CryptoException : Exception thrown when failed to initialize.
     */
    public CustomTrustManager() throws CryptoException {
        // create all trust manager factories
        ArrayList<TrustManagerFactory> trustManagerFactories = new ArrayList<>();
        SecurIdHelper.logVerbose(TAG, "constructor", "init custom trust manager");

        try {
            // A null KeyStore makes the factory use the platform's default trust anchors.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore)null);
            trustManagerFactories.add(trustManagerFactory);

            // Any failure from here on, including a platform without this key store type, aborts
            // the whole constructor through the catch blocks below, so the default factory is
            // never kept on its own.
            KeyStore keystore = KeyStore.getInstance("AndroidCAStore");
            if (keystore != null) {
                SecurIdHelper.logVerbose(TAG, "constructor", "android keystore is not null");
                // A KeyStore must be loaded before a factory can be initialized with it; this type
                // is loaded with no stream and no password.
                keystore.load(null, null);
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keystore);
                trustManagerFactories.add(trustManagerFactory);
            }

        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", e);
            throw new CryptoException(2350);
        } catch (KeyStoreException e) {
            SecurIdHelper.logErrorWithCause(TAG, "KeyStoreException", e);
            throw new CryptoException(2351);
        } catch (CertificateException e) {
            SecurIdHelper.logErrorWithCause(TAG, "CertificateException", e);
            throw new CryptoException(2352);
        } catch (IOException e) {
            SecurIdHelper.logErrorWithCause(TAG, "IOException", e);
            throw new CryptoException(2353);
        }

        // A factory can return managers of other types; only the X509 ones are kept, so a factory
        // may contribute none.
        for (TrustManagerFactory tmf : trustManagerFactories) {
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager)tm);
                }
            }
        }

        // Guarantees the check methods below have at least one delegate; without this every check
        // would fall straight through to the final exception.
        if (trustManagers.size() == 0) {
            SecurIdHelper.logInfo(TAG, "constructor", "no x509TrustManagers were found");
            throw new CryptoException(2354);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        SecurIdHelper.logVerbose(TAG, "checkClientTrusted", "start");

        // The first delegate that accepts the chain wins; a rejection is logged and the next
        // delegate is tried. Only CertificateException is caught, so any other exception from a
        // delegate propagates at once.
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                SecurIdHelper.logVerbose(TAG, "checkClientTrusted", " found trusted chain");
                return;
            } catch (CertificateException e) {
                // try the next one
                SecurIdHelper.logWarn(TAG, "checkClientTrusted", "not trusted chains");
            }
        }
        // Reached only when every delegate rejected the chain. The delegates' exceptions are not
        // attached, so this one carries no cause or message.
        throw new CertificateException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        SecurIdHelper.logVerbose(TAG, "checkClientTrusted", "with authtype");

        // Same first-match loop as checkClientTrusted, using each delegate's server-side check.
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                SecurIdHelper.logVerbose(TAG, "checkClientTrusted", " found trusted chain");
                return;
            } catch (CertificateException e) {
                // try the next one
                SecurIdHelper.logWarn(TAG, "checkClientTrusted", "not trusted chains");
            }
        }
        throw new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
        // The issuers of all delegates are concatenated without removing duplicates, so a CA
        // present in both stores can appear twice.
        for (X509TrustManager trustManager : trustManagers) {
            certificates.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return certificates.toArray(new X509Certificate[certificates.size()]);
    }
}
