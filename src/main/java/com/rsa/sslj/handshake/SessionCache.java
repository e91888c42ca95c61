package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.SuiteBMode;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.CipherSuiteLists;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSessionContext;

/**
 * Provides Caching for SSL Sessions on the client side and server side
 */
public final class SessionCache {

	/**
	 * Timeout values read by applyTimeout: 0 turns caching off and -1 keeps sessions with no time
	 * limit. Any other value is passed on as milliseconds.
	 */
	private static final int ZERO_TIMEOUT = 0;
	private static final int INFINITE_TIMEOUT = -1;
	
	private static final int NO_TIMEOUT = 0;
	
	/**
	 * In milliseconds, as handed to setTimeoutMillis: 120000 ms is two minutes.
	 */
	private static final long DEFAULT_TIMEOUT = 120000;
	
	/**
	 * Maps the JSSE-side Suite B status of a cached session to the SSL-J enum. A status missing
	 * from this map gives null.
	 */
	private static final Map<SuiteBMode.ConnectionStatus,
		com.rsa.ssl.SuiteBMode.ConnectionStatus> connectionStatusMap;
	
	static {
		connectionStatusMap = new HashMap<SuiteBMode.ConnectionStatus, 
			com.rsa.ssl.SuiteBMode.ConnectionStatus>();
		connectionStatusMap.put(SuiteBMode.ConnectionStatus.NOT_SUITEB,
				com.rsa.ssl.SuiteBMode.ConnectionStatus.NOT_SUITEB);
		connectionStatusMap.put(SuiteBMode.ConnectionStatus.SUITEB_128,
				com.rsa.ssl.SuiteBMode.ConnectionStatus.SUITEB_128);
		connectionStatusMap.put(SuiteBMode.ConnectionStatus.SUITEB_128_TRANSITIONAL,
				com.rsa.ssl.SuiteBMode.ConnectionStatus.SUITEB_128_TRANSITIONAL);
		connectionStatusMap.put(SuiteBMode.ConnectionStatus.SUITEB_192,
				com.rsa.ssl.SuiteBMode.ConnectionStatus.SUITEB_192);
		connectionStatusMap.put(SuiteBMode.ConnectionStatus.SUITEB_192_TRANSITIONAL,
				com.rsa.ssl.SuiteBMode.ConnectionStatus.SUITEB_192_TRANSITIONAL);
	}
	
	/**
	 * Private data members.
	 */
	private SessionContextImpl serverContext;
	private boolean clientSide;
	private SSLParams sslParams;
	private CertificateFactory certFactory;
	
	/**
	 * Kept even before a server context exists, so that initialize can apply it later.
	 */
	private long timeout = DEFAULT_TIMEOUT;
	
	/**
	 * This field is used to cache the session when the server context is still
	 * not available.
	 */
	private SessionContextImpl localCache;
	
	/**
	 * Converts a cached session into an SSL-J session.
	 */
	public static SSLSession toSSLSession(SessionEntry sslSession, boolean clientSide,
			SSLParams sslParams)
	{
		// Get the session data for the cached instance.
		byte[] sessionId = sslSession.getId();
		String hostName = sslSession.getPeerHost();
		int portNum = sslSession.getPeerPort();
		long createdTime = sslSession.getCreationTime();
		int versionNum = ProtocolVersions.versionFromName(
				sslSession.getProtocol());
		byte[] masterSecret = sslSession.getMasterSecret();
		CipherSuite cipherSuite = 
			CipherSuiteLists.getCipherSuite(sslSession.getCipherSuite());
		
		// On both sides localChain ends up with the client chain and remoteChain with the server
		// chain. On the server side the peer is the client, which mirrors toCachedSession.
		com.rsa.certj.cert.X509Certificate[] localChain;
		com.rsa.certj.cert.X509Certificate[] remoteChain;
		try {
			if (clientSide) {
				localChain = CertificateConverter.toRsaCertificates(
						(X509Certificate[])sslSession.getLocalCertificates());
				try {
					remoteChain = CertificateConverter.toRsaCertificates(
							(X509Certificate[])sslSession.getPeerCertificates());
				} catch (SSLPeerUnverifiedException ignore) {
					// A peer that sent no certificates leaves the chain null instead of failing
					// the conversion.
					remoteChain = null;
				}
			} else {
				try {
					localChain = CertificateConverter.toRsaCertificates(
					(X509Certificate[])sslSession.getPeerCertificates());
				} catch (SSLPeerUnverifiedException ignore) {
					localChain = null;
				}
				remoteChain = CertificateConverter.toRsaCertificates(
						(X509Certificate[])sslSession.getLocalCertificates());
			}
		} catch (Exception e) {
			// Certificate conversion failures are thrown undeclared.
			if (e instanceof CertificateException) {
				// CertificateConverter.toRsaCertificate raises CertificateException undeclared. It
				// is wrapped here so callers see an unchecked exception.
				throw new RuntimeException(e);
			}
			// Every other exception that can reach this point is unchecked, so the precise rethrow
			// needs no throws clause.
			throw e;
		}
	    // Null when the status is not in connectionStatusMap.
	    com.rsa.ssl.SuiteBMode.ConnectionStatus suiteBStatus = 
			connectionStatusMap.get(sslSession.getConnectionStatus());
		return new SSLSession(sessionId, hostName, portNum, createdTime,
				masterSecret, cipherSuite, remoteChain, localChain, sslParams,
				versionNum, suiteBStatus);
	}
	
	/**
	 * Converts an SSL-J session into a session that can be cached.
	 */
	public static SessionEntry toCachedSession(SSLSession session,
			boolean clientSide, CertificateFactory certFactory) 
		throws SSLException
	{
		int protocolVersionNumber = session.getVersion();
		byte[] id = session.getID();
		// Host names are stored as resolved textual IP addresses, so lookups by name and by
		// address find the same entry. An unknown host fails the whole conversion.
		String hostName = resolveHostAddress(session.getHost());
		byte[] masterSecret = session.getMasterSecret();
		int port = session.getPort();
		CipherSuite suite = session.getNegotiatedCipherSuite();
		// Stays null when no suite was negotiated.
		CipherSuite2 cipherSuite = null;
		if (suite != null) {
		    cipherSuite = 
				CipherSuite2.getByName(suite.getJsseCipherSuiteName(0));
		}
		com.rsa.certj.cert.X509Certificate local[] = 
			session.getClientCertChain();
		com.rsa.certj.cert.X509Certificate[] remote = 
			session.getServerCertChain();
		// Chains are copied into JCA form by a DER round trip through certFactory. On the server
		// side the peer is the client, so the client chain becomes the peer certificates and the
		// server chain becomes the local ones.
		X509Certificate[] localToCache = null;
		X509Certificate[] remoteToCache = null;
		if (clientSide) {
			if (local != null) {
				byte encodedCerts[][] = 
					CertificateConverter.encodeCertificates(local);
				localToCache = 
					CertificateConverter.parseCertificates(encodedCerts,
							certFactory); 
			}
			if (remote != null) {
				byte encodedCerts[][] = 
					CertificateConverter.encodeCertificates(remote);
				remoteToCache = 
					CertificateConverter.parseCertificates(encodedCerts,
							certFactory); 
			}		
		} else {
			if (local != null) {
			    byte encodedCerts[][] = 
			    	CertificateConverter.encodeCertificates(local);
			    remoteToCache = 
			    	CertificateConverter.parseCertificates(encodedCerts,
			    			certFactory); 
			}
			if (remote != null) {
				byte encodedCerts[][] = 
					CertificateConverter.encodeCertificates(remote);
				localToCache = 
					CertificateConverter.parseCertificates(encodedCerts,
							certFactory); 
			}		
		}
		SessionEntry sslSession = 
		    SessionEntry.create(
				protocolVersionNumber, cipherSuite, id, hostName, port);
		sslSession.setMasterSecret(masterSecret);
		sslSession.setCreationTime(session.getTime());
		// An absent chain leaves the matching certificates of the cached session unset.
		if (localToCache != null) {
			sslSession.setLocalCertificates(localToCache);
		}
		if (remoteToCache != null) {
			sslSession.setPeerCertificates(remoteToCache);
		}
		return sslSession;
	}
	

	private static String resolveHostAddress(String hostName) 
		throws SSLException
	{
		try {
			InetAddress addr = InetAddress.getByName(hostName);
			return addr.getHostAddress();
		} catch (UnknownHostException uhe) {
			throw new SSLException(uhe.getMessage());
		}		
	}

	/**
	 * Creates a new session context implementation for the 
	 * session cache.
	 */
	public SessionCache() {
		// Sessions go into this local cache until initialize supplies a server context.
		timeout = DEFAULT_TIMEOUT;
		localCache = new SessionContextImpl();
	}
	
	/**
	 * Needs serverContext to be set. Example: 0 disables caching, -1 enables it with NO_TIMEOUT,
	 * and 300000 enables it with a five-minute limit.
	 */
	private synchronized void applyTimeout(long timeout) {
		if (timeout == ZERO_TIMEOUT) {
			serverContext.setCacheEnabled(false);
		} else if (timeout == INFINITE_TIMEOUT) {
			serverContext.setCacheEnabled(true);
			serverContext.setTimeoutMillis(NO_TIMEOUT);
		} else {
			serverContext.setCacheEnabled(true);
			serverContext.setTimeoutMillis(timeout);
		}
	}
	
	/**
	 * @see javax.net.ssl.SSLSessionContext#getSessionTimeout
	 */
	public synchronized long getTimeout() {
		return timeout;
	}
	
	/**
	 * Returns the SSL Session information given the peer host name. The host name
	 * will be resolved internally.
	 */
	public SSLSession getSessionForHost(String hostName)
	throws SSLException {
		if (hostName == null) {
			throw new SSLException("Host name parameter was null");
		}
		return getSessionForAddress(resolveHostAddress(hostName));
	}
	
	/**
	 * @see javax.net.ssl.SSLSessionContext#setSessionTimeout
	 */
	public synchronized void setTimeout(long timeout) {
		// Stored even when there is no server context yet; initialize applies it later.
		this.timeout = timeout;
		if (serverContext != null) {
		    applyTimeout(this.timeout);
		}
	}
	
	/**
	 * Initializes the specified SessionCache and moves the locally cached
	 * sessions into the given session context.
	 */
	synchronized void initialize(
			SSLParams params, JsafeJCE jce, SSLSessionContext serverContext, boolean clientSide) {
		// Assigned first because applyTimeout dereferences serverContext.
		this.serverContext = (SessionContextImpl)serverContext;
		
		applyTimeout(timeout);
		
		this.sslParams = params;
		this.clientSide = clientSide;
		try {
			certFactory = CertificateFactory.getInstance("X.509", jce);
		} catch (CertificateException ce) {
			throw new RuntimeException(ce);
		}
		// Sessions cached before initialization move into the server context. Clearing localCache
		// afterwards makes every later call use serverContext.
		if (this.localCache != null) {
			Enumeration sessionIds = this.localCache.getIds();
			while (sessionIds.hasMoreElements()) {
				byte ids[] = (byte[])sessionIds.nextElement();
				SessionEntry cachedSession =
					(SessionEntry)this.localCache.getSession(ids);
				this.serverContext.addSession(cachedSession);
			}
			this.localCache = null;
		}
	}

	/**
	 * Caches an SSL session.
	 * 
	 * @param session the session to cache
	 * @throws SSLException if session is null or its certificates
	 * cannot be converted.
	 */
	public synchronized void cacheSession(SSLSession session) 
			throws SSLException {
		if (session == null) {
			throw new SSLException("Session to be cached is null");
		}
		// The conversion runs before a target cache is chosen, so a conversion failure caches
		// nothing.
		SessionEntry cachedSession = 
			toCachedSession(session, clientSide, certFactory);
		/*
		 * If the server context has not been established yet use 
		 * the local cache to cache the session.
		 */
		SessionContextImpl cacheToUse;
		if (this.serverContext == null) {
			if (this.localCache == null) {
				this.localCache = new SessionContextImpl();
			}
			cacheToUse = this.localCache;
		} else {
			cacheToUse = this.serverContext;
		}
		cacheToUse.addSession(cachedSession);
	}
	
	/**
	 * Invalidates and removes the session with the given id.
	 */
	public synchronized void removeSession(byte sessionId[]) {
		if (sessionId == null) {
			return;
		}
		/*
		 * If the server context has not been established yet use 
		 * the local cache to remove the session.
		 */
		SessionContextImpl cacheToUse;
		if (this.serverContext == null) {
			if (this.localCache == null) {
				return;
			}
			cacheToUse = this.localCache;
		} else {
			cacheToUse = this.serverContext;
		}
		// Invalidating before removal marks the session invalid for anyone still holding it.
		if (cacheToUse.getSession(sessionId)!=null) {
			cacheToUse.getSession(sessionId).invalidate();
		}
		cacheToUse.removeSession(sessionId);
	}
	
	/**
	 * Returns the cached session for the given peer address on port 443.
	 * 
	 * @param ipAddr the peer address
	 */
	public synchronized SSLSession getSessionForAddress(String ipAddr)
	throws SSLException {
		if (ipAddr == null) {
			throw new SSLException("Address parameter was null");
		}		
		/*
		 * If the server context has not been established yet use 
		 * the local cache to get the session.
		 */
		SessionContextImpl cacheToUse;
		if (this.serverContext == null) {
			if (this.localCache == null) {
				return null;
			}
			cacheToUse = this.localCache;
		} else {
			/*
			 * Purge expired sessions first; a negative timeout purges
			 * nothing.
			 */
			expireSessions(this.timeout);
			cacheToUse = this.serverContext;
		}
		// The lookup is fixed to port 443.
		SessionEntry cachedSession = 
			cacheToUse.getSessionByAddress(ipAddr,443);
		if (cachedSession == null) {
			return null;
		}
		// Each hit returns a new SSL-J session converted from the cached form.
		return toSSLSession(cachedSession, this.clientSide, this.sslParams);
	} 
	
	/**
	 * Returns the cached session with the given id.
	 * 
	 * @param sessionId the session id
	 */
	public synchronized SSLSession getSessionById(byte[] sessionId) {
		if (sessionId == null) {
			return null;
		}
		/*
		 * If the server context has not been established yet use 
		 * the local cache to get the session.
		 */
		SessionEntry sslSession;
		if (this.serverContext == null) {
			if (this.localCache == null) {
				return null;
			}
			sslSession = (SessionEntry)this.localCache.getSession(sessionId);
		} else {
			// Expired sessions are purged before the lookup, as in getSessionForAddress.
			expireSessions(this.timeout);
			sslSession = (SessionEntry)this.serverContext.getSession(sessionId);
		}
		if (sslSession == null) {
			return null;
		}
		SSLSession ret = toSSLSession(sslSession, this.clientSide, this.sslParams);
		return ret;
	} 
	
	/**
	 * Returns the ids of the cached sessions.
	 */
	public synchronized Enumeration getSessionIds() {
		if (this.serverContext == null) {
			return this.localCache.getIds();
		}
		expireSessions(this.timeout);
		return this.serverContext.getIds();
	}
	
	/**
	 * Passes purgeTime to purgeSessions of whichever cache is active. A negative value does
	 * nothing, so the -1 infinite timeout never purges.
	 */
	public synchronized void expireSessions(long purgeTime) {
		if (purgeTime < 0) {
			return;
		}
		/*
		 * If the server context has not been established yet use 
		 * the local cache.
		 */
		if (this.serverContext == null) {
			if (this.localCache != null) {
			    this.localCache.purgeSessions(purgeTime);
			}
		} else {
		    this.serverContext.purgeSessions(purgeTime);		
		}
	}
}
