/*
 * Caches resumable TLS sessions, either in two in-memory maps or, once an external cache is
 * installed, as DER blobs in that external store. In internal mode each session is indexed by its
 * ID and, when it has a peer host and port, by a lower-cased host:port key. A size limit triggers
 * eviction before each insert: expired sessions go first, then those that sort last. In external
 * mode sessions are encoded with SessionDerCodec on add, and decoded and checked against the
 * context ID on lookup. Most size, timeout and listing calls then do nothing or throw. Every
 * public method is synchronized on the instance, which guards both maps and all settings.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SSLSessionCache;
import com.rsa.jsse.engine.util.ByteArrayWrapper;
import com.rsa.jsse.engine.util.Debug;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * Implementation is based on {@link javax.net.ssl.SSLSessionContext}
 * 
 */
public class SessionContextImpl implements SSLSessionContext {
	public static final long MILLIS_PER_SECOND = 1000;
	public static final int UNLIMITED_CACHE_SIZE = 0;
	public static final long PURGE_ALL = 0;
	public static final long ZERO_TIMEOUT = 0;
	/**
	 * 86400 seconds times 1000 gives 86,400,000 ms, which is 24 hours.
	 */
	public static final long DEFAULT_TIMEOUT_MILLIS = 86400 * MILLIS_PER_SECOND;

	/**
	 * When non-null, adds, lookups and removals go to this cache and the internal maps are left
	 * alone.
	 */
	private SSLSessionCache externalCache;
	/**
	 * Stamped onto each session before it is encoded, and compared with a decoded session's
	 * context ID on load.
	 */
	private byte[] contextId;

	// A flag the keeps a track if SSLSessionContext is enabled or disabled for caching
	private boolean cacheEnabled = true;

	/* package */final FipsProvider settings;

	public SessionContextImpl() {
		this(FipsProvider.createDefault());
	}

	public SessionContextImpl(FipsProvider settings) {
		this.settings = settings;

		cacheSize = readDefaultCacheSize();
		timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
		sessionsById = new HashMap<ByteArrayWrapper, SessionEntry>();
		sessionsByAddress = new HashMap<String, SessionEntry>();
	}

	/**
	 * Zero means unlimited; otherwise addSession evicts down to cacheSize - 1 before inserting, so
	 * the map does not grow past the limit.
	 */
	private int cacheSize;
	/**
	 * Zero disables expiry in isExpired.
	 */
	private long timeoutMillis;
	private Map<ByteArrayWrapper, SessionEntry> sessionsById;
	/**
	 * Holds at most one session per host:port key, the most recently added one.
	 */
	private Map<String, SessionEntry> sessionsByAddress;

	// Invalidates expired sessions first, then the oldest entries, until at most targetEntries remain.
	private void evictSessions(final int targetEntries) {
		if (externalCache != null) {
			// Handled by the external cache impl
			return;
		}
		final int start = sessionsById.size();
		// Negative targets, and targets at or above the current count, need no eviction.
		if ((targetEntries < 0) || (targetEntries >= start)) {
			return;
		}
		// Works on a copy of the values so sessions can be invalidated while walking the array
		// rather than the live map.
		final SSLSession[] arrayOfValues = new ArrayList<SSLSession>(sessionsById.values()).toArray(new SessionEntry[sessionsById.size()]);
		if (Debug.isSessionCache()) {
			Debug.println(StringUtils.builder("Exceeded cache limit of: ").append(cacheSize).toString());
		}
		// Sorts by SessionEntry's natural ordering. The second loop starts at targetEntries, so
		// the first targetEntries sessions in this order are the ones left alone.
		Arrays.sort(arrayOfValues);
		if (Debug.isSessionCache()) {
			Debug.println("removing expired sessions..");
		}
		// The first pass invalidates every expired session, whatever the target.
		for (int i = 0; i < arrayOfValues.length; i++) {
			if (arrayOfValues[i] != null) {
				if (isExpired(arrayOfValues[i], timeoutMillis)) {
					arrayOfValues[i].invalidate();
				}
			}
		}
		final int end = sessionsById.size();
		if (Debug.isSessionCache()) {
			Debug.println("removing sessions objs that have not been used recently..");
		}
		int kept = 0;
		// The second pass walks the sorted array while the map holds more than targetEntries. The
		// lookup skips entries no longer mapped to this same object, so only live sessions count
		// toward kept. With 5 live entries and a target of 3, the first three in sort order are
		// kept and later ones are invalidated while the map is still above 3.
		for (int i = 0; i < arrayOfValues.length && sessionsById.size() > targetEntries; i++) {
			if (arrayOfValues[i] == null || sessionsById.get(new ByteArrayWrapper(arrayOfValues[i].getId())) != arrayOfValues[i]) {
				continue;
			}
			if (kept < targetEntries) {
				kept++;
			}
			else {
				arrayOfValues[i].invalidate();
			}
		}
		assert sessionsById.size() <= targetEntries;
	}

	/**
	 * Builds one message from the text plus the exception class and message when present. It sends
	 * the message to the cache's onError when a cache is given, and also prints it with the
	 * session ID when session-cache debugging is on.
	 */
	private static void reportError(final SSLSessionCache cache, final byte[] sessionId, final Exception ex, final String message, final SSLSessionCache.ErrorType type) {
		final StringBuffer sb = new StringBuffer(message);
		if (ex != null) {
			sb.append(" Exception : ");
			sb.append(ex.getClass().getName());
			if (ex.getMessage() != null) {
				sb.append(", ");
				sb.append(ex.getMessage());
			}
		}
		if (cache != null) {
			cache.onError(sessionId, type, sb.toString());
		}
		if (Debug.isSessionCache()) {
			Debug.println(sb.toString(), sessionId, true);
		}
	}

	/**
	 * A null session counts as expired, and a timeout of zero means a session never expires.
	 * Example: a session created at 1000 ms with a timeout of 500 is expired from 1500 ms on,
	 * because the test is <=.
	 */
	static boolean isExpired(final SSLSession session, final long timeout) {
		return ((session == null) || (timeout != 0L && session.getCreationTime() + timeout <= System.currentTimeMillis()));
	}

	/**
	 * The whole key is lower-cased, so hosts that differ only in letter case share one entry.
	 */
	static String addressKey(final String host, final int port) {
		return StringUtils.join(host, ":").append(Integer.toString(port)).toString().toLowerCase();
	}

	/**
	 * Every failure becomes null rather than an exception: fetch errors, an unsupported encoding
	 * version, other decoding errors and a foreign context ID are reported to the external cache,
	 * while a missing entry is not reported. No expiry check is done on sessions loaded here.
	 */
	private SSLSession loadExternalSession(final byte[] id) {
		final byte[] der;
		try {
			der = externalCache.getSession(id);
		}
		catch (Exception ex) {
			reportError(externalCache, id, ex, "Unable to get session from the external cache.", SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
			return null;
		}
		if (der == null) {
			return null;
		}
		SessionEntry session;
		try {
			session = SessionDerCodec.decodeSession(der, settings);
			session.setSessionContext(this);
		}
		catch (SessionDerCodec.UnsupportedVersionException ex) {
			final String errmsg = StringUtils.builder("Unsupported session data version: ").append(ex.version).toString();
			reportError(externalCache, id, ex, errmsg, SSLSessionCache.ErrorType.DER_UNSUPPORTED_VERSION);
			return null;
		}
		catch (Exception ex) {
			reportError(externalCache, id, ex, "Unable to convert der encoded data to session object.", SSLSessionCache.ErrorType.DER_DECODING_ERROR);
			return null;
		}
		if (!Arrays.equals(session.getContextId(), contextId)) {
			reportError(externalCache, id, null, "Client tried to resume a session which belongs to a different context id.", SSLSessionCache.ErrorType.INVALID_CONTEXT_ID);
			return null;
		}
		return session;
	}

	/**
	 * Reads javax.net.ssl.sessionCacheSize. An absent or unparseable value leaves 0 (unlimited),
	 * and a negative one such as -5 is also turned into 0.
	 */
	static int readDefaultCacheSize() {
		int defaultSize = UNLIMITED_CACHE_SIZE;
		final String sysProp = System.getProperty("javax.net.ssl.sessionCacheSize");
		if (sysProp != null) {
			try {
				defaultSize = Integer.parseInt(sysProp);
			}
			catch (Exception ex) {}
			if (defaultSize < 0) {
				defaultSize = UNLIMITED_CACHE_SIZE;
			}
		}
		return defaultSize;
	}

	public synchronized long getTimeoutMillis() {
		return timeoutMillis;
	}

	/**
	 * Returns a session for hostname and port. Not supported when an external cache is set.
	 * 
	 * @param host
	 *            - hostname of the remote host
	 * @param port
	 *            - port of the remote host
	 * @return the cached session, or <code>null</code> if the session is not found or has expired
	 */
	public synchronized SessionEntry getSessionByAddress(final String host, final int port) {
		if (externalCache != null) {
			throw new UnsupportedOperationException("Get session by address is not supported when using external cache");
		}
		// A null host or a negative port never matches, since addSession indexes only sessions
		// with a host and a non-negative port.
		if (host != null && port >= 0) {
			final SessionEntry session = sessionsByAddress.get(addressKey(host, port));
			// An expired entry is returned as null but, unlike in getSession, it is not
			// invalidated here.
			if (!isExpired(session, timeoutMillis)) {
				return session;
			}
		}
		return null;
	}

	public synchronized void purgeSessions(final long timeout) {
		if (externalCache != null) {
			// Handled by the external cache impl
			return;
		}
		if (Debug.isSessionCache()) {
			Debug.println("Purging cache");
		}

		SSLSession[] sessionArray = new ArrayList<SSLSession>(sessionsById.values()).toArray(new SessionEntry[sessionsById.size()]);

		for (int i = 0; i < sessionArray.length; i++) {
			if (sessionArray[i] != null) {
				// PURGE_ALL (0) invalidates every session; any other value replaces the context
				// timeout as the age limit, so 60000 drops sessions created at least a minute ago.
				if (timeout == PURGE_ALL || isExpired(sessionArray[i], timeout)) {
					sessionArray[i].invalidate();
				}
			}
		}
	}

	/**
	 * Adds a session to the external cache if one is set, otherwise to the internal cache.
	 */
	public synchronized void addSession(final SessionEntry session) {
		// A disabled cache or a null session is silently ignored, in both internal and external
		// modes.
		if (!cacheEnabled || (session == null)) {
			return;
		}

		session.setSessionContext(this);

		if (externalCache != null) {
			if (Debug.isSessionCache()) {
				Debug.println("adding session to external session cache, " + session.toString());
			}

			// encodeSession refuses a session without a context ID, so the ID must be stamped
			// first.
			session.setContextId(contextId);
			try {
				final byte[] der = SessionDerCodec.encodeSession(session);
				externalCache.putSession(session.getId(), der);
			}
			catch (Exception ex) {
				// Storage failures are reported and swallowed; the caller never sees them.
				reportError(externalCache, session.getId(), ex, "Unable to store session to the external cache.", SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
			}
		}
		else {
			if (cacheSize != UNLIMITED_CACHE_SIZE) {
				if (sessionsById.size() >= cacheSize) {
					// Example: with a limit of 10 and 10 entries, eviction brings the map down to
					// 9, and the put below brings it back to 10.
					evictSessions(cacheSize - 1);// Make enough room to add this session to the cache
				}
			}
			if (Debug.isSessionCache()) {
				Debug.println("adding session to session cache, " + session.toString());
			}
			// A session whose ID is already present replaces the older entry under that ID.
			sessionsById.put(new ByteArrayWrapper(session.getId()), session);
			if ((session.getPeerHost() != null) && (session.getPeerPort() >= 0)) {
				sessionsByAddress.put(addressKey(session.getPeerHost(), session.getPeerPort()), session);
			}
		}
	}

	public synchronized void setCacheEnabled(final boolean enabled) {
		cacheEnabled = enabled;
		// Disabling empties the internal cache, and re-enabling restores nothing; an external
		// cache is left untouched.
		if (externalCache == null && !cacheEnabled) {
			evictSessions(0);
		}
	}

	public synchronized void removeSession(final byte[] sessionId) {
		if (externalCache != null) {
			try {
				externalCache.removeSession(sessionId);
			}
			catch (Exception ex) {
				reportError(externalCache, sessionId, ex, "Unable to remove session from the external cache.", SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
			}
		}
		else {
			final SSLSession session = sessionsById.get(new ByteArrayWrapper(sessionId));
			if (session != null) {
				sessionsById.remove(new ByteArrayWrapper(sessionId));
				// Clears the address entry as well, so getSessionByAddress cannot return a removed
				// session.
				// addSession indexes only sessions with a peer host; server-side sessions have none.
				final String key = (session.getPeerHost() == null) ? null : addressKey(session.getPeerHost(), ((SessionEntry) session).getPeerPort());
				if (key != null && sessionsByAddress.get(key) == session) {
					sessionsByAddress.remove(key);
				}
			}
		}
	}

	/**
	 * Passing a null cache returns the context to internal mode, with the maps as they were
	 * before.
	 */
	public synchronized void setExternalCache(final byte[] contextId, final SSLSessionCache externalCache) {
		this.externalCache = externalCache;
		this.contextId = contextId;
	}

	public synchronized void setTimeoutMillis(final long timeoutMillis) {
		if (externalCache != null) {
			// Handled by the external cache impl
			return;
		}

		this.timeoutMillis = timeoutMillis;
	}

	public synchronized boolean isCacheEnabled() {
		return cacheEnabled;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public synchronized Enumeration getIds() {
		if (externalCache != null) {
			throw new UnsupportedOperationException("Get session id list is not supported when using external cache");
		}
		// Copies the IDs into a new vector, so later changes to the map do not alter the
		// enumeration.
		final Vector<byte[]> ids = new Vector<byte[]>();
		for (final ByteArrayWrapper id : sessionsById.keySet()) {
			ids.add(id.getBytes());
		}
		return ids.elements();
	}

	@Override
	public synchronized SSLSession getSession(final byte[] sessionId) {
		// Null or empty IDs never match, in either mode.
		if (sessionId == null || sessionId.length == 0) {
			return null;
		}
		if (externalCache != null) {
			return loadExternalSession(sessionId);
		}
		final SessionEntry sess = sessionsById.get(new ByteArrayWrapper(sessionId));
		if (sess != null) {
			// An expired session is invalidated on lookup and reported as a miss.
			if (isExpired(sess, timeoutMillis)) {
				sess.invalidate();
				return null;
			}
		}
		return sess;
	}

	@Override
	public synchronized int getSessionCacheSize() {
		if (externalCache != null) {
			throw new UnsupportedOperationException("Get session cache size is not supported when using external cache.");
		}
		// A security property decides whether this reports the number of cached sessions or the
		// configured limit.
		return SslSecurityProperties.isSessionCacheSizeOldBehavior() ? sessionsById.size() : cacheSize;
	}

	@Override
	public synchronized int getSessionTimeout() {
		// Integer division truncates, so 1500 ms reads back as 1 second.
		return (int) (timeoutMillis / MILLIS_PER_SECOND); // number of seconds
	}

	@Override
	public synchronized void setSessionCacheSize(final int Size) {
		if (externalCache != null) {
			// Handled by the external cache impl
			return;
		}
		if (Size < 0) {
			throw new IllegalArgumentException("Cache Size cannot be negative");
		}
		cacheSize = Size;
		// Zero lifts the limit without evicting; a smaller positive limit evicts down to exactly
		// that size, so 20 entries and a new size of 5 leave 5.
		if ((cacheSize != 0) && (sessionsById.size() > cacheSize)) {
			evictSessions(cacheSize);
		}
	}

	@Override
	public synchronized void setSessionTimeout(final int timeoutSeconds) {
		if (externalCache != null) {
			// Handled by the external cache impl
			return;
		}
		if (timeoutSeconds < 0) {
			throw new IllegalArgumentException("Session timeout cannot be negative");
		}
		// The int is widened to long before the multiplication, so large second counts do not
		// overflow.
		timeoutMillis = timeoutSeconds * MILLIS_PER_SECOND; // number of milliseconds
	}
}
