/*
 * Builds an SSL context whose key and trust managers come only from the standard javax.net.ssl
 * system properties. The constructor creates key managers from the configured key store and trust
 * managers from the loaded trust store, then passes both to the superclass engineInit with a null
 * SecureRandom. The overriding engineInit throws, so every later initialization attempt fails.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/* SSL context that is initialized once from the javax.net.ssl system properties
 * and cannot be initialized again.
 */
public class DefaultContext extends BaseSSLContext2 {

	/**
	 * Calls super.engineInit directly because this class's own engineInit refuses every call. Any
	 * exception is logged when default-context debugging is on and then rethrown unchanged.
	 */
	public DefaultContext(FipsProvider provider) throws IOException, KeyManagementException, KeyStoreException,
		NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException 
	{
		super(provider);
		
		try {
			if (Debug.isDefaultCtx()) {
				Debug.println("Default SSLContext initialization");
			}
			
			// Create key managers
	        KeyManager[] km = createKeyManagers(provider);
	        
	        // Create trust managers
	        TrustManager[] tm = createTrustManagers(provider);
	        
	        super.engineInit(km, tm, null); 
		} catch (Exception e) {
			if (Debug.isDefaultCtx()) {
				Debug.println("Exception while initializing default context" + e.getMessage());
			}
			throw e;
		}
	}
	
	/**
	 * With no javax.net.ssl.keyStore property, or an empty one, keyStore and keyStorePw stay null
	 * and both reach the factory as null. A missing password property becomes an empty char array,
	 * and an empty provider property falls back to the first registered provider that offers
	 * keyStoreType.
	 */
	static KeyManager[] createKeyManagers(FipsProvider provider) throws IOException, KeyStoreException,
		NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException 
	{
        // Create a KeyStore instance based on the key store file and its password
		// and initialize the key store
        KeyStore keyStore = null;
        char[] keyStorePw = null;

        // Retrieve system key store and key store password		
		String keyStoreLocation = System.getProperty("javax.net.ssl.keyStore", "");
		String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
		
		if (Debug.isDefaultCtx()) {
			Debug.println("Key Store: " + keyStoreLocation);
			Debug.println("Key Store type: " + keyStoreType);
		}

        if (keyStoreLocation != null && keyStoreLocation.length() > 0) {
    		String keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword", "");
    		String keyStoreProviderName = System.getProperty("javax.net.ssl.keyStoreProvider", "");
    		// The stream is opened before the try, so a missing file throws here; the finally
    		// block closes it whether or not load succeeds.
    		InputStream keyInStream = new FileInputStream(keyStoreLocation);
    		try {
    		
    		if (keyStoreProviderName.length() > 0) {
    			keyStore = KeyStore.getInstance(keyStoreType, keyStoreProviderName);
    		} else {
    			keyStore = KeyStore.getInstance(keyStoreType);
    		}
    		
    		keyStorePw = keyStorePassword.toCharArray();
   			keyStore.load(keyInStream, keyStorePw);
    		} finally {
    			keyInStream.close();
    		}
   			
			if (Debug.isDefaultCtx()) {
				// Reached only after a successful load, so keyStore is non-null here.
				Debug.println("Key Store provider: " + keyStore.getProvider().getName());
			}
        }

		if (Debug.isDefaultCtx()) {
			Debug.println("Initializing key managers");
		}
		
		// Initialize key manager factory using system key store and key store password
		RsaKeyManagerFactory keyManagerFactory;
		
		keyManagerFactory = new RsaKeyManagerFactory(provider);
		keyManagerFactory.engineInit(keyStore, keyStorePw);
		
	 	// Create key managers
        return keyManagerFactory.engineGetKeyManagers();
	}
	
	/**
	 * If BaseSSLContext.createTrustManagers yields null, a one-element array holding
	 * DefaultTrustManager.INSTANCE is returned instead, so the result is never null.
	 */
	static TrustManager[] createTrustManagers(FipsProvider provider) throws IOException, KeyManagementException,
		KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException 
	{
		KeyStore trustKeyStore = BaseTrustManagerFactory.loadTrustStore();
       
        TrustManager[] tm = BaseSSLContext.createTrustManagers(trustKeyStore, provider);
        
        if (tm == null) {
        	tm = new TrustManager[] { DefaultTrustManager.INSTANCE };
        }
        
        return tm;
	}
	
	/**
	 * Always throws, which keeps the managers chosen at construction; only the constructor's super
	 * call reaches the parent initialization.
	 */
	@Override
	public void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
		throw new KeyManagementException("Key managers, trust managers already initialized with default settings");
	}
}
