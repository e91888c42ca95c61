/*
 * Holds the state of one negotiated SSL session behind the SSLSession interface: protocol version,
 * cipher suite, session id, master secret, certificate chains, hello extensions and application
 * values. Sessions are built only through the two create factories, which either draw a fresh
 * 32-byte random id or copy a given one. A SessionContextImpl can be attached; isValid asks it
 * whether this id is still cached and unexpired, and invalidate detaches it and asks it to drop
 * the id. compareTo orders sessions by last access, most recent first.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.HexDump;

import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

public final class SessionEntry implements Comparable, SSLSession {
	private static final String PEER_NOT_AUTHENTICATED = "Peer not authenticated";

	/**
	 * The id is empty and never reassigned, so isValid always returns false for this session;
	 * SslSessionImpl hands it out when a handshake fails.
	 */
	public static final SessionEntry NULL_SESSION = SessionEntry.create(ProtocolVersion.SSL_V3.getCode(), CipherSuite2.NULL_SUITE,
			new byte[0], null, -1);

	private byte[] id;
	private long creationTime;
	private long lastAccessTime;
	CipherSuite2 cipherSuite;

	ProtocolVersion protocolVersion;
	private byte[] masterSecret;
	X509Certificate[] peerCertificates;
	private X509Certificate[] localCertificates;
	private byte[] sensitiveData;

	private String peerHost;
	private int peerPort;
	/**
	 * Base record size; getApplicationBufferSize and getPacketBufferSize add fixed overheads to
	 * it.
	 */
	private int bufferSize = 16384;

	private Map<String, Object> values;
	private boolean invalidated;
	private SessionContextImpl sessionContext;
	private byte[] contextId;
	private Map<ExtensionType, HelloExtension> extensions;
	private SuiteBMode.ConnectionStatus connectionStatus = SuiteBMode.ConnectionStatus.NOT_SUITEB;

	private SessionEntry(int protocolVer, CipherSuite2 cs, byte[] id, String peerHost, int peerPort) {
		this.protocolVersion = ProtocolVersion.fromCode(protocolVer);
		assert this.protocolVersion != null;
		this.creationTime = System.currentTimeMillis();
		this.cipherSuite = cs;
		assert id != null;
		// The id is copied so later changes to the caller's array cannot alter this session's
		// identity; getId likewise returns a copy.
		this.id = id.clone();
		this.peerHost = peerHost;
		this.peerPort = peerPort;

		// values is wrapped in a synchronized map because the value methods are not synchronized,
		// while extensions is a plain map guarded by the synchronized getExtension and
		// putExtension.
		this.values = Collections.synchronizedMap(new HashMap<String, Object>());
		this.extensions = new HashMap<ExtensionType, HelloExtension>();

		if (Debug.isSession()) {
			Debug.println("*** Session created: \n" + toString());
		}
	}

	public static SessionEntry create(int protocolVer, CipherSuite2 cs, SecureRandom secureRandom, String peerHost, int peerPort) {
		assert (secureRandom != null);

		// The new id is 32 random bytes.
		byte[] id = new byte[32];
		secureRandom.nextBytes(id);

		return new SessionEntry(protocolVer, cs, id, peerHost, peerPort);
	}

	public static SessionEntry create(int protocolVer, CipherSuite2 cs, byte[] id, String peerHost, int peerPort) {
		return new SessionEntry(protocolVer, cs, id, peerHost, peerPort);
	}

	public synchronized HelloExtension getExtension(ExtensionType extensionType) {
		return this.extensions.get(extensionType);
	}

	void setBufferSize(int size) {
		this.bufferSize = size;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void setConnectionStatus(SuiteBMode.ConnectionStatus status) {
		this.connectionStatus = status;
	}

	public synchronized void setSessionContext(SessionContextImpl context) {
		// Only the first context sticks; later calls are ignored until invalidate clears the
		// field.
		if (sessionContext == null) {
			sessionContext = context;
		}
	}

	public synchronized void putExtension(ExtensionType type, HelloExtension extension) {
		this.extensions.put(type, extension);
	}

	public void setSensitiveData(byte[] data) {
		this.sensitiveData = data;
	}

	public void setLocalCertificates(X509Certificate[] certs) {
		this.localCertificates = certs;
	}

	/**
	 * Id of the context that cached this session; it goes into the external cache's encoding.
	 */
	public void setContextId(byte[] contextId) {
		this.contextId = contextId;
	}

	public byte[] getContextId() {
		return this.contextId;
	}

	public byte[] getSensitiveData() {
		return this.sensitiveData;
	}

	public CipherSuite2 getSuite() {
		return this.cipherSuite;
	}

	public synchronized void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public synchronized void setMasterSecret(byte[] secret) {
		this.masterSecret = secret;
	}

	public void setPeerCertificates(X509Certificate[] peerCertificates) {
		// Only the first chain is kept; later calls leave it unchanged, and the stored array is a
		// copy of the argument.
		if (this.peerCertificates == null) {
			this.peerCertificates = peerCertificates.clone();
		}
	}

	public ProtocolVersion getProtocolVersion() {
		return this.protocolVersion;
	}

	@Override
	public int compareTo(Object obj) {

		// Verifies whether lastAccessedTime of "this" session is later than the one entered from "obj"
		SessionEntry ss = (SessionEntry) obj;

		// Newer access sorts first: this accessed at 2000 and the other at 1000 gives -1. A
		// session never accessed is ranked by its creation time through getLastAccessedTime.
		int result = 0;
		if (this.getLastAccessedTime() > ss.getLastAccessedTime()) {
			result = -1;
		} else if (this.getLastAccessedTime() < ss.getLastAccessedTime()) {
			result = 1;
		}

		return result;
	}

	int getBufferSize() {
		return this.bufferSize;
	}

	public SuiteBMode.ConnectionStatus getConnectionStatus() {
		return this.connectionStatus;
	}

	public synchronized byte[] getMasterSecret() {
		return this.masterSecret;
	}

	@Override
	public int getApplicationBufferSize() {
		// With the default size, 16384 + 320 = 16704 bytes.
		return this.bufferSize + 320;
	}

	@Override
	public String getCipherSuite() {
		return this.cipherSuite.getName();
	}

	@Override
	public long getCreationTime() {
		return this.creationTime;
	}

	@Override
	public byte[] getId() {
		return this.id.clone();
	}

	@Override
	public synchronized long getLastAccessedTime() {
		// A lastAccessTime of 0 means it was never set, so the creation time stands in.
		return this.lastAccessTime == 0 ? this.creationTime : this.lastAccessTime;
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return this.localCertificates;
	}

	@Override
	public Principal getLocalPrincipal() {
		X509Certificate[] certs = this.localCertificates;
		// The first certificate in the local chain supplies the principal.
		return certs == null ? null : certs[0].getSubjectX500Principal();
	}

	@Override
	public int getPacketBufferSize() {
		// The extra 5 bytes on top of the application size give 16709 with the default size.
		return this.bufferSize + 320 + 5;
	}

	@Override
	public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
		X509Certificate[] javaChain = this.peerCertificates;

		if (javaChain == null) {
			// With no peer chain, a PSK key exchange yields null instead of the exception.
			if (cipherSuite.getKeyExchange().getKeyExchange() == CipherSuite3.KeyExchange.PSK) {
				return null;
			}
			throw new SSLPeerUnverifiedException(PEER_NOT_AUTHENTICATED);
		}

		// Each certificate is re-parsed from its DER encoding into the legacy javax.security.cert
		// form; any encoding or parsing failure becomes an SSLPeerUnverifiedException with the
		// cause message appended.
		javax.security.cert.X509Certificate[] peerCerts = new javax.security.cert.X509Certificate[javaChain.length];

		for (int i = 0; i < this.peerCertificates.length; i++) {
			try {
				peerCerts[i] = javax.security.cert.X509Certificate.getInstance(this.peerCertificates[i].getEncoded());
			} catch (CertificateException cerEx) {
				throw new SSLPeerUnverifiedException(PEER_NOT_AUTHENTICATED + cerEx.getMessage());
			} catch (CertificateEncodingException e) {
				throw new SSLPeerUnverifiedException(PEER_NOT_AUTHENTICATED + e.getMessage());
			}
		}
		return peerCerts;
	}

	@Override
	public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
		X509Certificate[] peerCertificates = this.peerCertificates;
		if (peerCertificates == null) {
			throw new SSLPeerUnverifiedException(PEER_NOT_AUTHENTICATED);
		}
		// A copy is returned so callers cannot replace entries in the stored chain.
		return peerCertificates.clone();
	}

	@Override
	public String getPeerHost() {
		return this.peerHost;
	}

	@Override
	public int getPeerPort() {
		return this.peerPort;
	}

	@Override
	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		X509Certificate[] certs = this.peerCertificates;
		if (certs == null) {
			throw new SSLPeerUnverifiedException(PEER_NOT_AUTHENTICATED);
		}
		// The first certificate in the peer chain supplies the principal.
		return certs[0].getSubjectX500Principal();
	}

	@Override
	public String getProtocol() {
		return this.protocolVersion.toString();
	}

	@Override
	public synchronized SSLSessionContext getSessionContext() {
		return this.sessionContext;
	}

	@Override
	public Object getValue(String key) {
		if (key == null) {
			throw new IllegalArgumentException("Key is null");
		}
		return this.values.get(key);
	}

	@Override
	public String[] getValueNames() {
		// Returns a snapshot of the names, so later puts or removes do not change the returned
		// array.
		List<String> keys = new ArrayList<String>(this.values.keySet());
		return keys.toArray(new String[keys.size()]);
	}

	@Override
	public void invalidate() {
		// The flag, sensitive data and context link are all changed under this session's lock, but
		// removeSession is called after the lock is released.
		SessionContextImpl context = null;
		synchronized (this) {
			this.invalidated = true;

			SensitiveDataClearer.clear(this.sensitiveData);
			// Dropping the reference after clearing means getSensitiveData returns null from now
			// on.
			this.sensitiveData = null;

			if (Debug.isSession()) {
				Debug.println("***Session invalidated: \n" + toString());
			}

			if (this.sessionContext != null) {
				context = this.sessionContext;
				this.sessionContext = null;
			}
		}

		if (context != null) {
			context.removeSession(this.id);
		}
	}

	/**
	 * Without a session context only the id and invalidated flag decide. If the cache no longer holds this id, or the entry has
	 * expired, the session is invalidated here. The timeout is in seconds: 86400 gives 86,400,000
	 * ms.
	 */
	@Override
	public synchronized boolean isValid() {
		// check if time expired
		if (this.sessionContext != null) {
			SSLSession session = sessionContext.getSession(this.id);
			// The timeout is scaled from seconds to milliseconds. invalidate re-enters this lock,
			// which Java monitors allow, and sets invalidated, so the return below is false.
			if (session == null || SessionContextImpl.isExpired(session, this.sessionContext.getSessionTimeout() * 1000)) {
				// we want to invalidate the session immediately
				this.invalidate();
			}
		}

		// if id does not exist then the session is invalid
		return this.id.length > 0 && !this.invalidated;
	}

	@Override
	public void putValue(String key, Object value) {
		if (key == null || value == null) {
			throw new IllegalArgumentException("The key and/or value cannot be null");
		}

		// put returns the previous value. That value receives valueUnbound before the new one
		// receives valueBound, so re-putting the same listener object fires both events.
		Object oldValue = this.values.put(key, value);

		if (oldValue instanceof SSLSessionBindingListener) {
			((SSLSessionBindingListener) oldValue).valueUnbound(new SSLSessionBindingEvent(this, key));
		}

		if (value instanceof SSLSessionBindingListener) {
			((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, key));
		}
	}

	@Override
	public void removeValue(String key) {
		if (key == null) {
			throw new IllegalArgumentException("Key to be removed cannot be null");
		}

		// Removing a key that is not present returns null and fires no event.
		Object value = this.values.remove(key);
		if (value instanceof SSLSessionBindingListener) {
			SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, key);
			((SSLSessionBindingListener) value).valueUnbound(event);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[Session ID [");
		// The whole id is hex-dumped, followed by the suite name.
		sb.append(HexDump.dump(this.id, 0, this.id.length));
		sb.append("], ");
		sb.append(this.getCipherSuite());
		sb.append("]");
		return sb.toString();
	}
}
