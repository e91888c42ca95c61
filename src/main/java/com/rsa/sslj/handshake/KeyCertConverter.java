/*
 * Re-creates keys and X.509 certificates from their encoded forms so they are backed by a given
 * JsafeJCE provider or certificate factory. Keys are rebuilt through a KeyFactory from PKCS#8 or
 * X.509 encodings, and certificates are re-read from their DER bytes unless their class is already
 * under com.rsa.certj. The array form turns any failure on a single certificate into an exception.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyCertConverter {

	public KeyCertConverter() {
	}

	/**
	 * Treats the key's getEncoded() bytes as PKCS#8, so the key must export that format; any
	 * failure, including an unknown algorithm name, becomes a RuntimeException that keeps only the
	 * algorithm name.
	 */
	public static PrivateKey convertPrivateKey(PrivateKey clientKey, String jsseAlgName, JsafeJCE jcep) {
		try {
			KeyFactory kf = KeyFactory.getInstance (jsseAlgName, jcep);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(clientKey.getEncoded());
			return(kf.generatePrivate(spec));
		} catch (Exception e) {
			throw new RuntimeException("Could not create " + jsseAlgName + " key.");
		}
	}

	/**
	 * Same as convertPrivateKey, but the encoding is read as an X.509 SubjectPublicKeyInfo.
	 */
	public static PublicKey convertPublicKey(PublicKey hostKey, String jsseAlgName, JsafeJCE jcep) {
		try {
			KeyFactory kf = KeyFactory.getInstance (jsseAlgName, jcep);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(hostKey.getEncoded());
			return(kf.generatePublic(spec));
		} catch (Exception e) {
			throw new RuntimeException("Could not create " + jsseAlgName + " key.");
		}
	}

	public static X509Certificate convertCertificate(
			X509Certificate jsseCert, CertificateFactory jcecf) {

		if (jsseCert.getClass().getName().startsWith("com.rsa.certj"))
			return jsseCert;

		// Any encoding or parsing failure is swallowed here and reported as a null return.
		try {
			return reparseCertificate(jsseCert, jcecf);
		} catch (Exception e) {
		}
		return null;
	}

	public static X509Certificate[] convertCertificates(
			X509Certificate [] jsseCertArray,
			CertificateFactory jcecf) {

		// Same length as the input, so an empty input gives an empty array; a null from
		// convertCertificate aborts the whole conversion.
		X509Certificate [] satCertArray = new X509Certificate[jsseCertArray.length];
		for (int i = 0; i < jsseCertArray.length; i ++) {
			satCertArray[i] = convertCertificate(jsseCertArray[i], jcecf);
			if (satCertArray[i] == null) {
				throw new RuntimeException(
						"Unable to process certificate");
			}
		}
		return satCertArray;
	}

	private static X509Certificate reparseCertificate(
			X509Certificate jsseCert,
			 CertificateFactory jcecf)
		throws IOException, CertificateException {

		X509Certificate newCert = null;
		ByteArrayInputStream stream = null;
		try {
			byte [] b = jsseCert.getEncoded();
			stream = new ByteArrayInputStream(b);
			newCert = (X509Certificate)jcecf.generateCertificate(stream);
		} finally {
			if (stream != null)
				stream.close();
		}

		return newCert;
	}
}
