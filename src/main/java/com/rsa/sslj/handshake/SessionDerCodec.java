/*
 * Serialises cached sessions for an external store as a DER SEQUENCE whose layout is registered
 * under the name SSLSession, and rebuilds SessionEntry objects from such bytes. Encoding fills the
 * sequence by position from the session's protocol, suite, ID, master secret, creation time, first
 * peer certificate, context ID and three extensions, and leaves the other optional fields null.
 * Decoding reads the mandatory fields by index and the optional ones by context tag. When decoding
 * fails, it checks the leading version number so callers can tell a newer format from corrupt
 * data.
 */
package com.rsa.sslj.handshake;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Converts a SessionEntry to and from a DER SEQUENCE for external session caches.
 */
public class SessionDerCodec {
	private static final String CHARSET_NAME = "UTF-8";
	/**
	 * Written as the first element of every encoding; checkVersion rejects larger numbers.
	 */
	private static final Integer SUPPORTED_VERSION = 1;

	/**
	 * Carries the version found in the data so loadExternalSession can put it in its error
	 * message.
	 */
	static class UnsupportedVersionException extends RuntimeException {
		final int version;

		public UnsupportedVersionException(final int version) {
			this.version = version;
		}
	}

	static {
		final StringBuffer sessionDef = new StringBuffer();
		// This field order fixes the positions read by getElement and filled by the array in
		// encodeSession; context tags [7] and [8] are not defined.
		sessionDef.append("SSLSession ::= SEQUENCE {");
		sessionDef.append("  version                         INTEGER,");
		sessionDef.append("  ssl_version                     INTEGER,");
		sessionDef.append("  cipher                          OCTET STRING,");
		sessionDef.append("  session_id                      OCTET STRING,");
		sessionDef.append("  master_key                      OCTET STRING,");
		sessionDef.append("  key_arg                    [0]  IMPLICIT OCTET STRING OPTIONAL,");
		sessionDef.append("  time                       [1]  INTEGER OPTIONAL,");
		sessionDef.append("  timeout                    [2]  INTEGER OPTIONAL,");
		sessionDef.append("  peer_certificate           [3]  ANY OPTIONAL,");
		sessionDef.append("  session_id_context         [4]  OCTET STRING OPTIONAL,");
		sessionDef.append("  verify_result              [5]  INTEGER OPTIONAL,");
		sessionDef.append("  tlsext_hostname            [6]  OCTET STRING OPTIONAL,");
		sessionDef.append("  tlsext_tick_lifetime       [9]  OCTET STRING OPTIONAL,");
		sessionDef.append("  tlsext_tick                [10] OCTET STRING OPTIONAL,");
		sessionDef.append("  tlsext_truncated_hmac      [50] BOOLEAN OPTIONAL,");
		sessionDef.append("  tlsext_maxfragment_length  [51] INTEGER OPTIONAL}");
		SchemaRegistry.register(SessionSchema.MODULE, sessionDef);
	}

	public static SessionEntry decodeSession(final byte[] data, final FipsProvider config) {
		// Null data gives null rather than an exception.
		if (data == null) {
			return null;
		}
		try {
			final Asn1Value session = Asn1Codec.decode("SSLSession", data, 0);
			// Element 0 is the format version; element 1, the ssl_version field, becomes the
			// session's protocol version.
			final int version = ((DerInteger) session.getElement(1)).intValue();
			final byte[] cipherSuiteBytes = ((OctetString) session.getElement(2)).getContent();
			final byte[] idBytes = ((OctetString) session.getElement(3)).getContent();
			final SessionEntry cachedSess = SessionEntry.create(version, CipherSuite2.getById(cipherSuiteBytes), idBytes, null, 0);
			cachedSess.setMasterSecret(((OctetString) session.getElement(4)).getContent());
			final OctetString SessionidContext = (OctetString) session.getSequenceElement(Asn1Codec.contextTag(4));
			cachedSess.setContextId(SessionidContext.getContent());
			final DerInteger peerCertificateTime = (DerInteger) session.getSequenceElement(Asn1Codec.contextTag(1));
			// A missing time field leaves the creation time at 0.
			cachedSess.setCreationTime(peerCertificateTime != null ? peerCertificateTime.longValue() : 0L);
			final AnyValue peerCertificate = (AnyValue) session.getSequenceElement(Asn1Codec.contextTag(3));
			// Only one certificate is stored, so a restored session has a one-element peer chain,
			// parsed with the configured JCE provider.
			if (peerCertificate != null) {
				final CertificateFactory cf = CertificateFactory.getInstance("X.509", config.jce);
				final ByteArrayInputStream inputStream = new ByteArrayInputStream(peerCertificate.getBytes());
				final X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(inputStream);
				cachedSess.peerCertificates = new X509Certificate[] { x509Certificate };
			}
			final OctetString hostnameBytes = (OctetString) session.getSequenceElement(Asn1Codec.contextTag(6));
			if (hostnameBytes != null) {
				final String hostname = new String(hostnameBytes.getContent(), "UTF-8");
				final ServerNameExtension extension = new ServerNameExtension(hostname);
				cachedSess.putExtension(ExtensionType.SERVER_NAME, extension);
			}
			final DerBoolean isTruncated = (DerBoolean) session.getSequenceElement(Asn1Codec.contextTag(50));
			// The flag is stored only when true, so an explicit false is treated like an absent
			// field.
			if (isTruncated != null && isTruncated.booleanValue()) {
				final EmptyExtension extension2 = new EmptyExtension();
				cachedSess.putExtension(ExtensionType.TRUNCATED_HMAC, extension2);
			}
			final DerInteger maxFragmentLength = (DerInteger) session.getSequenceElement(Asn1Codec.contextTag(51));
			if (maxFragmentLength != null) {
				final MaxFragmentLengthExtension maxFragmentLengthExtension = new MaxFragmentLengthExtension(maxFragmentLength.intValue());
				cachedSess.putExtension(ExtensionType.MAX_FRAGMENT_LENGTH, maxFragmentLengthExtension);
			}
			return cachedSess;
		}
		catch (Exception ex) {
			// After any decoding failure, the version is read again in a minimal pass. A newer
			// version is rethrown as UnsupportedVersionException; otherwise the original error is
			// wrapped in SslRuntimeException. Example: a blob starting with version 2 that fails
			// to decode yields UnsupportedVersionException(2).
			try {
				checkVersion(data);
			}
			catch (UnsupportedVersionException uve) {
				throw uve;
			}
			catch (RuntimeException ignored) {
				// The version could not be read; report the original decoding failure.
			}
			throw new SslRuntimeException(ex);
		}
	}

	/**
	 * Reads the SEQUENCE header and then the first INTEGER; version 1 or lower passes silently.
	 */
	private static void checkVersion(final byte[] data) {
		final ByteBuffer buf = ByteBuffer.wrap(data);
		Asn1Codec.readHeader(buf);
		final int version = ((DerInteger) Asn1Codec.decodeNext(DerVersionTag.INSTANCE, buf)).intValue();
		if (version > SUPPORTED_VERSION) {
			throw new UnsupportedVersionException(version);
		}
	}

	public static byte[] encodeSession(final SessionEntry session) {
		if (session == null) {
			return null;
		}
		try {
			// addSession stamps the context ID before calling here, and loadExternalSession
			// compares it on the way back.
			if (session.getContextId() == null) {
				throw new IllegalArgumentException("Session object does not have context id");
			}

			// encode the peer certificate if any
			Asn1Value peerCertificate = null;
			final X509Certificate[] peerCertificateChain = session.peerCertificates;
			if (peerCertificateChain != null && peerCertificateChain.length > 0) {
				// Only the first certificate of the chain is kept, re-tagged as context field [3].
				final Asn1Value root = Asn1Codec.decodeAs(AnyType.ANY, peerCertificateChain[0].getEncoded(), 0);
				peerCertificate = root.getTagged(Asn1Codec.contextTag(3));
			}

			// encode the hostname if it exists
			byte[] hostname = null;
			final ServerNameExtension e = (ServerNameExtension) session.getExtension(ExtensionType.SERVER_NAME);
			if (e != null && e.getServerNames().length > 0) {
				// Only the first server name is kept, as UTF-8 bytes.
				hostname = e.getServerNames()[0].getBytes(CHARSET_NAME);
			}

			// encode the truncated hmac indicator if the extension has been set
			Boolean truncatedHmac = null;
			// Encoded as TRUE when the extension is present and left out otherwise, which matches
			// the decoder's check.
			if (session.getExtension(ExtensionType.TRUNCATED_HMAC) != null) {
				truncatedHmac = Boolean.TRUE;
			}

			// encode the max fragment length if the extension has been set
			Integer maxFragmentLength = null;
			final MaxFragmentLengthExtension f = (MaxFragmentLengthExtension) session.getExtension(ExtensionType.MAX_FRAGMENT_LENGTH);
			if (f != null) {
				maxFragmentLength = Integer.valueOf(f.getData()[4]);
			}

			// The sixteen values follow the schema's field order, and null entries omit optional
			// fields; the version slot always holds SUPPORTED_VERSION.
			return Asn1Codec.encode(Asn1Codec.build("SSLSession", new Object[] {
					SUPPORTED_VERSION, 	// version
					session.protocolVersion.getCode(), 		// protocol version
					session.cipherSuite.getIdBytes(), 	// cipher suite
					session.getId(), 	// session id
					session.getMasterSecret(), 	// master secret
					null, 				// key_arg
					session.getCreationTime(),	// creation time
					null, 				// timeout
					peerCertificate, 	// peer certificate
					session.getContextId(),		// Session context id
					null, 				// verify_result 
					hostname, 			// hostname
					null, 				// tlsext_tick_lifetime
					null, 				// tlsext_tick
					truncatedHmac, 		// truncated hmac extension
					maxFragmentLength }));
		}
		catch (Exception ex2) {
			// Every failure, including a missing context ID, reaches the caller as
			// SslRuntimeException.
			throw new SslRuntimeException(ex2);
		}
	}
}
