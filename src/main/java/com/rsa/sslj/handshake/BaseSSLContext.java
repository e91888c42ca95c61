/*
 * Holds the per-context TLS state that sockets and engines draw on: a SecureRandom, an X509 key
 * manager, an optional PSK key manager, a trust manager, two session caches and the server and
 * client cipher-suite lists. init must run before the socket factories are created. It picks or
 * builds the random, the trust manager and the key managers, then derives both suite lists from
 * them, and only then sets initialized. Both suite lists are trimmed by Java platform and by the
 * installed crypto policy.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.crypto.CryptoJVersion;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.PSKKeyManager;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.CryptoPolicy;
import com.rsa.jsse.engine.util.Debug;

import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public abstract class BaseSSLContext extends javax.net.ssl.SSLContextSpi
{
    /**
     * Cleared at the start of init and set only after both suite lists are built, so an init that
     * throws part way leaves the factory methods refusing to run.
     */
    boolean initialized;
    private SecureRandom random;
    private X509KeyManager keyManager;
    private PSKKeyManager pskKeyManager;
    private X509TrustManager trustManager;
    /**
     * Recorded by init from the trust manager's accepted issuers; checkTrusted uses it to decide
     * whether client certificates may go unchecked.
     */
    private boolean noAcceptedIssuers;
    private List serverSuites;
    private List clientSuites;
    private AlgorithmParameterSpec[] parameterSpecs;
    private SessionContextImpl serverSessionContext;
    private SessionContextImpl clientSessionContext;
    private FipsProvider config;

    public BaseSSLContext(FipsProvider cfg)
    {
        // The server and client sides get separate session caches, both built from the same
        // provider config.
        serverSessionContext = new SessionContextImpl(cfg);
        clientSessionContext = new SessionContextImpl(cfg);
        config = cfg;
}


	/*--------------------------------------------------------------*/
	// No unlimited crypto policy installed
	//	Filter out all cipher suites with a key strength of 256 bits or more
	private void filterByCryptoPolicy(List s)
	{
	    // Without the unlimited policy, suites with key strength 256 or more are dropped, e.g. a
	    // 256-bit suite is removed and a 128-bit one kept. The list is edited in place through its
	    // iterator, so it must be mutable.
	    if (!CryptoPolicy.isUnlimitedPolicy())
	    {
	        Iterator it = s.iterator();
	        while (it.hasNext())
	        {
	            CipherSuite2 cs = (CipherSuite2)it.next();
	            if (cs.getKeyStrength() >= 256)
	            {
	                it.remove();
	            }
	        }
	    }
	}

/*--------------------------------------------------------------*/
	// TrustManager
	static TrustManager[] createTrustManagers(KeyStore keyStore, FipsProvider fp) throws KeyManagementException
	{
		try
		{
			if (Debug.isSslCtx())
			{
				Debug.println("Initializing trust managers");
			}
			
			BaseTrustManagerFactory factory = null;
			// Strict SuiteB enforcement gets StrictSuiteBTrustManagers, any other SuiteB mode gets
			// SuiteBTrustManagers, and non-SuiteB gets DefaultTrustManagers; init passes a null
			// keyStore here when no trust managers were supplied.
			if (SuiteBModes.isSuiteBMode(fp.suiteBMode))
			{
				if (fp.suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT)
				{
					// SuiteB TLS profile and strict
					factory = new StrictSuiteBTrustManagers(fp);
				}
				else
				{
					// SuiteB TLS profile
					factory = new SuiteBTrustManagers(fp);
				}
			}
			else
			{
				// Default TLS profile
				factory = new DefaultTrustManagers(fp);
			}
				
			factory.engineInit(keyStore);
			return factory.engineGetTrustManagers();
		}
		catch (KeyStoreException e)
		{
			// Only the message of the KeyStoreException is carried over; the cause is not chained.
			throw new KeyManagementException(e.getMessage());
		}
	}

	  /*--------------------------------------------------------------*/
		// Remove all cipher suites carrying the special flag
		private void removeSpecialSuites(List s)
		{
			Iterator it = s.iterator();
			while (it.hasNext())
			{
				CipherSuite2 cs = (CipherSuite2)it.next();
				if (cs.isSpecialFlag())
				{
					it.remove();
				}
			}
		}

		/*--------------------------------------------------------------*/
		private void logCryptoJVersion()
		{
			if (Debug.isSslCtx())
			{
				StringBuilder sb = null;
				
				if (config.jce.getVersion() < 6.25) {
				    sb = new StringBuilder();
                    sb.append("WARNING: Minimum recommended Crypto-J version is 6.2.5.0, found version: ");
				} else {
			        sb = new StringBuilder();
                    sb.append("Using Crypto-J version: ");
				}
				
				sb.append(CryptoJVersion.getVersionString());
				
			    Debug.println(sb.toString());
			}
		}

		/*--------------------------------------------------------------*/
		/**
		 * Seeds the default SecureRandom from the JsafeJCE seeder.
		 */
		private void initDefaultRandom()
		{
			// A random already set by an earlier init, or supplied by a caller, is kept, so a
			// later init with a null random reuses it instead of reseeding.
			if (random != null) {
				return;
			}
			
			if (Debug.isSslCtx()) {
				Debug.println("Initializing default SecureRandom from Crypto layer");
			}

			// Builds "DefaultRandom" from the configured JCE and seeds it with 20 bytes from the
			// JsafeJCE seeder; a missing algorithm surfaces as an unchecked SecurityException, not
			// as KeyManagementException.
			try
			{
		        // Get the DefaultRandom implementation
				random = SecureRandom.getInstance("DefaultRandom", config.jce);
				
		        // Obtain the JsafeJCE seeder SecureRandom object
				SecureRandom srcRand = JsafeJCE.getSeeder();
				
		        // Seed the DefaultRandom implementation
				random.setSeed(srcRand.generateSeed(20));
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new SecurityException(e);
			}
			
			if (Debug.isSslCtx()) {
				Debug.println("Finished seeding default SecureRandom");
			}
		}

		
		/*--------------------------------------------------------------*/
	    private List buildServerSuites() {
	        // Starts from the suites allowed by the FIPS and SuiteB settings and keeps only those
	        // this server can actually use with its key managers.
	        List buildCipherSuites = CipherSuite2.getAllowedSuites(config.fipsMode, config.suiteBMode);
	        List r12Suites = new ArrayList();
	        int i = 0;
	        int count = buildCipherSuites.size();
	        while (i < count) {
	            boolean add = false;
	            CipherSuite2 suite = (CipherSuite2) buildCipherSuites.get(i);
	            // A suite without the strong flag needs a key. The key type asked for is the
	            // authentication name, prefixed "DiffieHellman_" for static DH, or the key
	            // exchange name for static ECDH. The suite is kept when any returned alias has
	            // both a chain and a private key.
	            if (!suite.isStrongFlag()) {
	                // Needs a server alias that has both a certificate chain and a private key
	                String keyType = suite.getAuthentication();
	                if (suite.getKeyExchange().isStaticDiffieHellman()) {
	                    keyType = "DiffieHellman_" + keyType;
	                } else if (suite.getKeyExchange().isStaticEcdh()) {
	                    keyType = suite.getKeyExchange().toString();
	                }
	                String[] aliases = null;
	                // With no key manager, no suite of this kind is kept.
	                if (this.keyManager != null) {
	                    aliases = this.keyManager.getServerAliases(keyType, null);
	                }
	                if (aliases != null) {
	                    for (int idx = 0; idx < aliases.length; idx++) {
	                        if (this.keyManager.getCertificateChain(aliases[idx]) != null
	                                && this.keyManager.getPrivateKey(aliases[idx]) != null) {
	                            add = true;
	                            break;
	                        }
	                    }
	                }
	            } else {
	                // PSK suites only with a PSK key manager, other such suites only without one
	                boolean psk = suite.getKeyExchange().getKeyExchange().equals(CipherSuite3.KeyExchange.PSK);
	                // Among flagged suites, only PSK ones are kept when a PSK key manager is set,
	                // and only non-PSK ones when it is not. For example, with pskKeyManager set, a
	                // flagged non-PSK suite is dropped.
	                add = this.pskKeyManager != null ? psk : !psk;
	            }
	            if (add) {
	                r12Suites.add(suite);
	            }
	            i++;
	        }
	        // Special-flag suites survive only on Java 1.5+ or Android. Both filters act on the
	        // fresh r12Suites list.
	        if (!(CryptoPolicy.isJava15Plus() || CryptoPolicy.isAndroid())) {
	            removeSpecialSuites(r12Suites);
	        }
	        filterByCryptoPolicy(r12Suites);
	        return r12Suites;
	    }

	    
		/*--------------------------------------------------------------*/
	    private List buildClientSuites() {
			// The client list ignores key managers: every allowed suite is copied into a fresh
			// list, and then the same platform and policy filters run on the copy.
			List r = new ArrayList();
			List buildCipherSuites = CipherSuite2.getAllowedSuites(config.fipsMode, config.suiteBMode);
			r.addAll(buildCipherSuites);	

			if (!(CryptoPolicy.isJava15Plus() || CryptoPolicy.isAndroid())) {
				removeSpecialSuites(r);
	        }
			filterByCryptoPolicy(r);

			return r;
	    }

		/*--------------------------------------------------------------*/
		public SSLSessionContext getServerSessionContext()
		{
			return serverSessionContext;
		}

		/*--------------------------------------------------------------*/
		public void checkTrusted(X509Certificate[] chain, String authType,
				boolean server) throws CertificateException
		{
			// Server certificates always go to checkServerTrusted. A client certificate is left
			// unchecked only when the trust manager had no accepted issuers and
			// SslSecurityProperties allows a null trust issuer list; otherwise checkClientTrusted
			// runs.
			if (server)
			{
				trustManager.checkServerTrusted(chain, authType);
			}
			else
			{
				if (!noAcceptedIssuers
						|| !SslSecurityProperties.isNullTrustIssuerAllowed())
				{
					trustManager.checkClientTrusted(chain, authType);
				}
			}
		}

		/*--------------------------------------------------------------*/
		public void setParameterSpecs(AlgorithmParameterSpec spec[])
		{
			// The array is stored as given, and getParameterSpecs returns this same reference.
			parameterSpecs = spec;
		}

		/*--------------------------------------------------------------*/
		public void init(KeyManager[] km, TrustManager[] tm, SecureRandom rand) throws
				KeyManagementException
		{
			initialized = false;

			// Print the JCE version being used (log only)
			logCryptoJVersion();
			
			//Initialize SecureRandom
			if (rand == null) {
				// Initialize the default SecureRandom from the Crypto-J layer
				initDefaultRandom();
			}
			else {
				// Use provided SecureRandom
				random = rand;
				if (Debug.isSslCtx())
				{
					Debug.println("Using provided SecureRandom");
				}
			}
			
			// The algorithm name is logged only on Java 1.5+ or Android.
			if (Debug.isSslCtx() && (CryptoPolicy.isJava15Plus() || CryptoPolicy.isAndroid())) {
				StringBuilder buf = new StringBuilder();
				buf.append("SecureRandom algorithm: ");
				buf.append(random.getAlgorithm());
				Debug.println(buf.toString());
			}

			//Initialize TrustManagers
			trustManager = tm != null && tm.length > 0 ? (X509TrustManager) tm[0] : (X509TrustManager) createTrustManagers(null, config)[0];
			
			//
			// If we are in SuiteB mode we must verify that the TrustManager configured is a SuiteB one
			//
			if (SuiteBModes.isSuiteBMode(config.suiteBMode))
			{
				if (!(CertPathTrustManager.class.isInstance(trustManager)))
				{
					throw new InvalidParameterException("In any SuiteB mode one of the SuiteB TrustManagers must be used");
				}
				CertPathTrustManager tmpTM = (CertPathTrustManager)trustManager;
				if (!(tmpTM.isSuiteB() || tmpTM.isSuiteBTLS()))
				{
					throw new InvalidParameterException("In any SuiteB mode one of the SuiteB TrustManagers must be used");
				}
			}
			
			X509Certificate[] cacerts = trustManager.getAcceptedIssuers();
			// Both a null result and an empty array count as no issuers.
			noAcceptedIssuers = (cacerts == null) || (cacerts.length == 0);

			//Initialize KeyManagers
			if (km != null && km.length > 0)
			{
				// The previous manager is kept aside and restored if the array holds no X509 key
				// manager at all.
				X509KeyManager prevKeyManager = keyManager;
				keyManager = null;
				// The first pass takes the first CertKeyManager but also stops at the first
				// PSKKeyManager. For example, with [PSK manager, CertKeyManager] it records the
				// PSK manager and leaves keyManager null, so the second pass fills it.
				for (int idx = 0; idx < km.length; idx++)
				{
					if (km[idx] instanceof CertKeyManager)
					{
						keyManager = (CertKeyManager)km[idx];
						break;
					}
					
					if (km[idx] instanceof PSKKeyManager)
					{
						pskKeyManager = (PSKKeyManager)km[idx];
						break;
					}
				}
				
				// The second pass wraps the first X509KeyManager found in a CertKeyManager.
				if (keyManager == null)
				{
					for (int idx = 0; idx < km.length; idx++)
					{
						if (km[idx] instanceof X509KeyManager)
						{
							X509KeyManager aa = (X509KeyManager)km[idx];
							keyManager = new CertKeyManager(aa, config);// just wrap
							
							break;// found the first one
						}
					}
				}
				// This is null on a first init when no X509 key manager was supplied.
				if (keyManager == null)
				{
					keyManager = prevKeyManager;
				}
			}
			else
			{
				try
				{
					// With no key managers, a CertKeyManager is built from nulls, and any failure
					// becomes a KeyManagementException.
					keyManager = new CertKeyManager(null, null, config);
				}
				catch (Exception e) {
					throw new KeyManagementException(e); 
				}
			}

			// Suites are built last because the server list depends on the keyManager and
			// pskKeyManager set above.
			serverSuites = buildServerSuites();
			clientSuites = buildClientSuites();
			initialized = true;
		}

		

		/*--------------------------------------------------------------*/
		public X509Certificate[] getCertificateChain(String alias)
		{
			return keyManager.getCertificateChain(alias);
		}

		/*--------------------------------------------------------------*/
		public PublicKey getPublicKey(String algorithm)
		{
			// init only ever stores a CertKeyManager or null in keyManager, and this cast relies
			// on that.
			return ((CertKeyManager) keyManager).getPublicKey(algorithm);
		}
		
		/*--------------------------------------------------------------*/
		public SSLSessionContext getClientSessionContext()
		{
			return clientSessionContext;
		}

		/*--------------------------------------------------------------*/
		public PrivateKey getPrivateKey(String algorithm)
		{
			return keyManager.getPrivateKey(algorithm);
		}

		/*--------------------------------------------------------------*/
		public SSLServerSocketFactory createServerSocketFactory()
		{
			// The factories receive this context, so they may only be created after init has
			// completed.
			if (!initialized)
				throw new IllegalStateException("SSLContext not initialized");
			
			return new ServerSocketFactoryImpl(this);
		}

		/*--------------------------------------------------------------*/
		public SSLSocketFactory createSocketFactory()
		{
			if (!initialized)
				throw new IllegalStateException("SSLContext not initialized");
		    return new SocketFactoryImpl(this);
		}

		/*--------------------------------------------------------------*/
		public FipsProvider getConfig()
		{
			return config;
		}

		/*--------------------------------------------------------------*/
		public X509Certificate[] getAcceptedIssuers()
		{
			return trustManager.getAcceptedIssuers();
		}

		/*--------------------------------------------------------------*/
		public SecureRandom getRandom()
		{
			return random;
		}

		/*--------------------------------------------------------------*/
		public X509KeyManager getKeyManager()
	    {
	        return keyManager;
	    }

		/*--------------------------------------------------------------*/
		public PSKKeyManager getPskKeyManager()
	    {
	        return pskKeyManager;
	    }
		
	    /*--------------------------------------------------------------*/
		public X509TrustManager getTrustManager()
		{
		    return trustManager;
		}
	    
		/*--------------------------------------------------------------*/
		public boolean isNoAcceptedIssuers()
	    {
	        return noAcceptedIssuers;
	    }
	    
		/*--------------------------------------------------------------*/
	    List getServerSuites()
	    {
	        return serverSuites;
	    }
	    /*--------------------------------------------------------------*/
	    List getClientSuites()
	    {
	        return clientSuites;
	    }
	    
	    /*--------------------------------------------------------------*/
		public AlgorithmParameterSpec[] getParameterSpecs()
	    {
	        return parameterSpecs;
	    }
	}
