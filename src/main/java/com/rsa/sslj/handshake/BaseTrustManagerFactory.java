/*
 * Builds the JSSE trust manager factory for a provider: a static helper finds and loads the
 * default trust store from the javax.net.ssl system properties or the Java runtime's security
 * directory, and subclasses turn a KeyStore or ManagerFactoryParameters into one X509TrustManager.
 * Each engineInit call replaces the cached manager, and engineGetTrustManagers hands it back in a
 * one-element array, or null before any init.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.Zeroizer;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public abstract class BaseTrustManagerFactory extends TrustManagerFactorySpi
{
    /**
     * Single cached manager, null until an engineInit call succeeds; each later init replaces it.
     */
    private X509TrustManager trustManager;
    /**
     * Stored for subclasses; this class itself never reads it.
     */
    protected final FipsProvider config;
    
    public BaseTrustManagerFactory(FipsProvider config)
    {
        this.config = config;
    }
    
    /**
     * Returns null instead of throwing when the file is absent, so a missing default store just
     * yields no stream.
     */
    private static FileInputStream openIfExists(File file) throws FileNotFoundException
    {
        if (file.exists())
        {
            return new FileInputStream(file);
        }
        
        return null;
    }
    
    /**
     * Resolves the store in this order: the trustStore property naming "NONE" means no store; a
     * named path must exist; otherwise jssecacerts in java.home's lib/security directory, else
     * cacerts there. Returns null, not an empty store, when no file is opened or the type is
     * empty.
     */
    public static KeyStore loadTrustStore() throws IOException,
                                                   KeyStoreException,
                                                   NoSuchAlgorithmException,
                                                   NoSuchProviderException,
                                                   CertificateException
    {
        String fileSeparator = File.separator;
        String javaHome = System.getProperty("java.home");
        
        String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
        String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
        String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", "");

        FileInputStream trustStoreStream = null;

        // With "NONE" no file is looked up, the stream stays null and the method returns null.
        if (!"NONE".equals(trustStorePath))
        {
            File trustStore;

            if (trustStorePath != null)
            {
                trustStore = new File(trustStorePath);

                // An explicitly named store that is missing is an error rather than a silent
                // fallback to the runtime's stores.
                if (!trustStore.exists())
                {
                    if (Debug.isTrustManager())
                    {
                        Debug.println("Exception loading trust store from properties:");
                        Debug.println("\tTrust store path: " + trustStorePath);
                        Debug.println("\tTrust store type: " + trustStoreType);
                        Debug.println("\tTrust store provider: " + trustStoreProvider);
                    }

                    throw new SecurityException(
                        "Default TrustStore specified by the " +
                        "javax.net.ssl.trustStore property could not be found.");
                }
            } 
            else
            {
                // Path is java.home, lib, security and the file name joined by File.separator;
                // cacerts is tried only when jssecacerts is absent, and either may still be
                // missing.
                trustStore = new File(StringUtils.appendAll(new StringBuilder().append(javaHome).append(fileSeparator)
                            .append("lib").append(fileSeparator).append("security"), fileSeparator, "jssecacerts"));

                if (!trustStore.exists())
                {
                    trustStore = new File(StringUtils.appendAll(new StringBuilder().append(javaHome).append(fileSeparator)
                        .append("lib").append(fileSeparator).append("security"), fileSeparator, "cacerts"));
                }
            }

            trustStoreStream = openIfExists(trustStore);

            if (Debug.isTrustManager())
            {
                // An empty path is printed when neither default file existed.
                Debug.println("Trust store: " +
                    ((trustStoreStream != null) ? trustStore.getAbsolutePath() : ""));
                Debug.println("Trust store type: " + trustStoreType);
                Debug.println("Trust store provider: " + trustStoreProvider);
            }
        }

        KeyStore trustStore = null;

        try
        {
            // Both a non-empty type and an open stream are needed; otherwise trustStore stays
            // null.
            if (trustStoreType.length() != 0 && trustStoreStream != null)
            {
                if (trustStoreProvider.length() == 0)
                {
                    // An empty provider property means any installed provider may supply the type.
                    trustStore = KeyStore.getInstance(trustStoreType);
                }
                else
                {
                    trustStore = KeyStore.getInstance(trustStoreType,
                        trustStoreProvider);
                }

                // An empty password property is passed to load as a null password rather than an
                // empty array.
                char[] passPhrase = null;
                if (trustStorePassword.length() != 0)
                {
                    passPhrase = trustStorePassword.toCharArray();
                }

                trustStore.load(trustStoreStream, passPhrase);
                // Wipes the password copy once the store is loaded.
                Zeroizer.zeroize(passPhrase);
            }
        }
        finally
        {
            // Closes the stream even when getInstance or load throws.
            if (trustStoreStream != null)
            {
                trustStoreStream.close();
            }
        }

        return trustStore;
    }

    protected abstract X509TrustManager createTrustManager(KeyStore store) throws KeyStoreException;
    
    protected abstract X509TrustManager createTrustManager(ManagerFactoryParameters factoryParameters)
        throws InvalidAlgorithmParameterException;
    
    @Override
    public TrustManager[] engineGetTrustManagers()
    {
        // Returns a fresh array on each call holding the one cached manager.
        if (trustManager != null)
        {
            return new TrustManager[] { trustManager };
        }
        else
        {
            return null;
        }
    }
    
    @Override
    public void engineInit(KeyStore store) throws KeyStoreException
    {
        // Delegates to the subclass; a KeyStoreException leaves the previous manager in place.
        trustManager = createTrustManager(store);
    }
    
    @Override
    public void engineInit(ManagerFactoryParameters factoryParameters) throws InvalidAlgorithmParameterException
    {
        // Same replace-on-init rule as the KeyStore variant, with parameter errors coming from the
        // subclass.
        trustManager = createTrustManager(factoryParameters);
    }
}
