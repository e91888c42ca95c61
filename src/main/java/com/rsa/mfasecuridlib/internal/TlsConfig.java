/*
 * Builds a TLS socket factory, wrapped in PinnedSslSocketFactory, whose trust decision depends on
 * CertTrustMode. The constructor picks protocols and trust managers by mode and creates a "TLS"
 * SSLContext from either the RSA JSSE provider or the platform default. It initializes that
 * context with the trust managers and a new SecureRandom, then stores the wrapped factory in
 * tlsContext. Supplied certificates go into an in-memory PKCS12 store. In
 * PUBLIC_TRUST_ANDROID_DEFAULT_CAS mode, a CompositeTrustManager accepts a chain if either that
 * store or the platform CA store accepts it. Failures surface as CryptoException 4010 from the
 * constructor or 4011 from trust-manager setup.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.jsse.JsseProvider;
import com.rsa.mfasecuridlib.exception.CryptoException;

import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsConfig {
    /**
     * Created once at class load and shared by every TlsConfig for SSLContext and PKIX
     * trust-manager lookups.
     */
    public static final Provider JSSE_PROVIDER = new JsseProvider();
    public static final String TAG = TlsConfig.class.getName();
    public PinnedSslSocketFactory tlsContext;
    public String alias;
    public SecureRandom secureRandom;

    public TlsConfig(String alias, CertTrustMode certTrustMode, X509Certificate[] trustedCerts, boolean hasSslContextInAndroidSDK) throws CryptoException {
        this.alias = alias;
        secureRandom = RandomSource.newSecureRandom();

        // The protocol list depends only on the mode and is passed through unchanged to the socket
        // factory.
        final String[] tlsProtocols = SecurIdHelper.getTlsProtocols(certTrustMode);

        TrustManager[] trustManagers;
        // Two modes get dedicated managers. Every other mode goes through createTrustManagers, and
        // only PUBLIC_TRUST_ANDROID_DEFAULT_CAS also adds the platform CAs.
        if (certTrustMode == CertTrustMode.TRUST_ALL_CTKIP) {
            trustManagers = createTrustAllManagers();
        } else if (certTrustMode == CertTrustMode.ANDROID_LOAD_ALL_TRUSTED_CTKIP) {
            trustManagers = new TrustManager[]{new CustomTrustManager()};
        } else {
            trustManagers = createTrustManagers(trustedCerts, certTrustMode == CertTrustMode.PUBLIC_TRUST_ANDROID_DEFAULT_CAS);
        }

        try {
            SecurIdHelper.logVerbose(TAG, "TLSConfig", "Create the TLS context and initialize it " + hasSslContextInAndroidSDK);
            SSLContext sslContext;
            if (hasSslContextInAndroidSDK) {
                sslContext = javax.net.ssl.SSLContext.getInstance("TLS", JSSE_PROVIDER);
            } else {
                sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
            }
            // Passing null key managers means no client certificate is presented. The same
            // secureRandom stored on this object seeds the context.
            sslContext.init(null, trustManagers, secureRandom);
            // The third argument is the inverse of the flag, so it is true exactly when the
            // platform SSLContext was used.
            tlsContext = new PinnedSslSocketFactory(sslContext.getSocketFactory(), tlsProtocols, !hasSslContextInAndroidSDK);

        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "TLSConfig", e);
            throw new CryptoException(e.getMessage(), 4010);
        }
    }

    public final TrustManager[] createTrustAllManagers() {
        return new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
                    }

                    @Override
                    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                }
        };
    }

    /**
     * Create a trust manager which is used to verify server certificate.
     *
     * @param trustedCerts Array of end entity's SSL certificates
     * @param addCaCerts   whether the Android platform CA certificates are trusted as well
     * @return trustManagers which can be used as SSLContext input parameter
     */
    public final TrustManager[] createTrustManagers(X509Certificate[] trustedCerts, boolean addCaCerts) throws CryptoException {
        // A null trustedCerts array throws inside the try and becomes CryptoException 4011. Null
        // elements are skipped but keep their index in the alias, so {a, null, b} stores "trusted
        // cert0" and "trusted cert2".
        try {
            javax.net.ssl.TrustManagerFactory tmf;
            SecurIdHelper.logVerbose(TAG, "getTrustManagers", "start " + addCaCerts);
            final KeyStore trustStore = KeyStore.getInstance("PKCS12", CryptoProviders.getJsafeProvider());
            // A KeyStore must be loaded before entries can be set. Loading with null input creates
            // an empty store.
            trustStore.load(null, null); // initialize it
            for (int i = 0; i < trustedCerts.length; i++) {
                if (trustedCerts[i] != null) {
                    trustStore.setCertificateEntry("trusted cert" + i, trustedCerts[i]);
                }
            }

            // A PKIX trust manager over only the supplied certificates, taken from the shared JSSE
            // provider.
            tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX", JSSE_PROVIDER);
            tmf.init(trustStore);

            // Without addCaCerts, only the supplied certificates can anchor a server chain.
            if (!addCaCerts) {
                return tmf.getTrustManagers();
            }

            // Declare trust manager based on the Android platform CA certificate store.
            TrustManagerFactory androidTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the default factory use the platform's installed CA
            // certificates.
            androidTmf.init((KeyStore) null);

            X509TrustManager defaultTm = null;
            // Takes the first X509TrustManager each factory returns and ignores any others.
            for (TrustManager tm : androidTmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTm = (X509TrustManager) tm;
                    break;
                }
            }

            X509TrustManager ownX509tm = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    ownX509tm = (X509TrustManager) tm;
                    break;
                }
            }

            // Get the trust manager and create a composite trust manager.
            CompositeTrustManager compositeTm = new CompositeTrustManager();
            // Order matters: the supplied-certificate manager is tried first, and the platform CA
            // manager is tried only if it rejects.
            compositeTm.managers.add(ownX509tm);
            compositeTm.managers.add(defaultTm);
            return new TrustManager[]{compositeTm};

        } catch (final Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "TLSConfig", e);
            throw new CryptoException(e.getMessage(), 4011);
        }
    }

    /**
     * Accepts a chain as soon as any listed manager accepts it, trying them in list order. Each
     * rejection is logged, and if every manager rejects, the last CertificateException is
     * rethrown.
     */
    public final class CompositeTrustManager implements X509TrustManager {

        public List<X509TrustManager> managers = new ArrayList<>();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException certEx = null;
            for (X509TrustManager tm : managers) {
                try {
                    tm.checkClientTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    certEx = e;
                    SecurIdHelper.logErrorWithCause(TAG, "checkClientTrusted", certEx);
                }
            }
            // Only the last failure is thrown. Earlier ones appear only in the log.
            if (certEx != null) {
                throw certEx;
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException certEx = null;
            for (X509TrustManager tm : managers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;  // no exception means it's valid
                } catch (CertificateException e) {
                    certEx = e;
                    SecurIdHelper.logErrorWithCause(TAG, "checkServerTrusted", certEx);
                }
            }
            if (certEx != null) {
                throw certEx;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Two passes: the first sums the sizes to allocate the array, and the second copies in
            // list order. For example, 3 supplied and 140 platform issuers give a 143-entry array
            // with the supplied ones first.
            int certCount = 0;
            for (X509TrustManager tm : managers) {
                certCount += tm.getAcceptedIssuers().length;
            }
            X509Certificate[] certs = new X509Certificate[certCount];
            certCount = 0;
            for (X509TrustManager tm : managers) {
                X509Certificate[] tmCerts = tm.getAcceptedIssuers();
                System.arraycopy(tmCerts, 0, certs, certCount, tmCerts.length);
                certCount += tmCerts.length;
            }
            return certs;
        }
    }
}
