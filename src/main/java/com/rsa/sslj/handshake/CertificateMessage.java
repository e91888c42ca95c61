/*
 * Builds and parses the TLS Certificate handshake message (type 11). Its body is a 3-byte total
 * length, then each certificate's DER encoding, each preceded by its own 3-byte length. The chain
 * constructor encodes certificates up front so that write only copies bytes. The provider
 * constructor prepares an X.509 factory that read uses to decode a received body back into
 * certificates.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

class CertificateMessage extends HandshakeMessage {

	/**
	 * Only the provider constructor sets this, so read needs an instance built that way.
	 */
	private CertificateFactory certificateFactory;
	private byte[] encodedCertificates; // length-prefixed DER encodings of the certificates
	private X509Certificate[] certificates;

	CertificateMessage(JsafeJCE provider) {
		super();
		try {
			certificateFactory = CertificateFactory.getInstance("X.509", provider);
		} catch (CertificateException e) {
			// The checked exception from the factory lookup is rethrown unchecked, so construction
			// either yields a usable factory or fails.
			throw new RuntimeException(e);
		}
	}

	CertificateMessage(X509Certificate[] certificates) {
		try {
			this.encodedCertificates = encodeCertificates(certificates);
		} catch (CertificateEncodingException e) {
			throw new SslRuntimeException("Unable to encode certificates ", e);
		}
		this.certificates = certificates;
		// The message length counts the 3-byte total-length field plus the body. For certificates
		// of 500 and 700 bytes the body is 503 + 703 = 1206 bytes, so the length is 1209.
		setLength(3 + encodedCertificates.length); // 3 is the 3 bytes of length
	}

	static byte[] encodeCertificates(X509Certificate[] certificates) throws CertificateEncodingException {
		// A null chain encodes as an empty body, which writes as a zero total length.
		if (certificates == null) return new byte[0];
		int total = 0;
		for (int i = 0; i < certificates.length; i++)
			total += certificates[i].getEncoded().length + 3; // encoding plus its 3-byte length
		byte[] encodedCertificates = new byte[total];
		int offset = 0;
		for (int i = 0; i < certificates.length; i++) {
			byte[] encoded = certificates[i].getEncoded();
			// First write the length of this certificate
			encodedCertificates[offset] = (byte) (encoded.length >> 16);
			// The length is stored big-endian in three bytes. For example, 1000 = 0x0003E8 becomes
			// 00 03 E8. Any bits above 24 are dropped by the casts.
			encodedCertificates[offset + 1] = (byte) (encoded.length >> 8);
			encodedCertificates[offset + 2] = (byte) encoded.length;
			offset += 3;
			System.arraycopy(encoded, 0, encodedCertificates, offset, encoded.length);
			offset += encoded.length;
		}
		return encodedCertificates;
	}

	private static X509Certificate[] decodeCertificates(byte[] encodedCerts, CertificateFactory cf) {
		List certs = new ArrayList(); // list of all certificates we collected
		int offset = 0; // begin at beginning
		try {
			while (offset < encodedCerts.length) {
				// Each entry's own 3-byte length tells how many of the following bytes form one
				// certificate.
				int length = MessageCodec.readUint24(encodedCerts, offset);
				offset += 3;
				X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encodedCerts,
						offset, length));
				certs.add(cert);
				offset += length;
			}
		} catch (CertificateException e) {
			throw new SslRuntimeException("Unable to generate certificates " + e.getMessage(), e);
		}
		// Certificates come back in the order they appear in the message.
		return (X509Certificate[]) certs.toArray(new X509Certificate[0]);
	}

	@Override
	public void write(ByteBuffer output) {
		writeHeader(output);
		// The outer length is the body size only; the header comes from writeHeader.
		MessageCodec.writeUint24(output, encodedCertificates.length);
		output.put(encodedCertificates, 0, encodedCertificates.length);
	}

	@Override
	public void debugPrint(boolean isReceived) {
		if (Debug.isVerbose()) {
			Debug.println((isReceived ? "***READ " : "***WRITE ") + "Certificate chain: ");
			Debug.println(certificates);
		}
	}

	@Override
	public void read(ByteBuffer message) {
		readHeader(message);
		int length = MessageCodec.readUint24(message);
		// read all the certs
		encodedCertificates = new byte[length];
		message.get(encodedCertificates, 0, length);
		// Decoding happens right after the copy, so a malformed entry fails here with
		// SslRuntimeException.
		certificates = decodeCertificates(encodedCertificates, certificateFactory);
		debugPrint(true);

	}

	X509Certificate[] getCertificates() {

		return certificates;
	}

	@Override
	public int getMessageType() {

		// 11 is the TLS handshake type for Certificate; HandshakeProtocol dispatches on this same
		// value.
		return 11;
	}
}
