package com.rsa.sslj.handshake;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.ssl.SSLException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * This class defines a set of convenience methods to convert between the
 * different representations of certificates
 * 
 * <ul>
 * <li>JSAFE X509Certificate format
 * <li>Byte array in DER format
 * <li>JCA certificates
 * </ul>
 * 
 * All members and methods of this class are static.
 */
public final class CertificateConverter {

	/**
	 * Prevents this class from being instantiated
	 */
	private CertificateConverter() {
	}

	/**
	 * Converts a JCA X509Certificate into a JSAFE X509Certificate.
	 * A CertificateException is thrown undeclared if the conversion fails.
	 * 
	 * @param cert
	 *            the JCA certificate
	 * @return the JSAFE certificate
	 */
	public static X509Certificate toRsaCertificate(
			java.security.cert.X509Certificate cert) {
		X509Certificate  outcert = null;
		try {
			// Any failure, including a null certificate, is reported as a CertificateException
			// raised undeclared through sneakyThrow.
			byte[] derbytes = cert.getEncoded();
			outcert = fromDer(derbytes);
		} catch (Exception e) {
			throw sneakyThrow(new CertificateException("Certificate generation failed: "
					+ e.getMessage()));
		}
		return outcert;
	}

	/**
	 * Converts a byte array in DER format into a JSAFE X509Certificate.
	 * 
	 * @param certBytes
	 *            byte array
	 * @return the JSAFE certificate
	 */
	public static X509Certificate fromDer(byte[] certBytes) {
		return new X509Certificate (certBytes, 0, 0);
	}

	/**
	 * Decodes an in-memory blob containing an DER encoded X509 certificate into
	 * a java.security.cert.X509Certificate
	 * 
	 * @param certBytes
	 *            byte array to decode
	 * @return java.security.cert.X509Certificate
	 * @throws SSLException if the certificate cannot be decoded
	 */
	public static java.security.cert.X509Certificate parseCertificate(
			byte[] certBytes, CertificateFactory certFactory)
	throws SSLException {

		java.security.cert.X509Certificate  outcert = null;

		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
			// Every exception, including one caused by null input, becomes an SSLException that
			// carries only the message.
			outcert = (java.security.cert.X509Certificate)
			certFactory.generateCertificate(bis);
		} catch (Exception e) {
			throw new SSLException(
					"Certificate generation failed: " + e.getMessage());
		}
		return outcert;
	}

	/**
	 * Converts a JSAFE X509 Certificate into a byte array in DER format.
	 * An SSLException is thrown undeclared if the encoding fails.
	 * 
	 * @param cert
	 *            the JSAFE X509 Certificate
	 * @return byte array
	 */
	public static byte[] encodeCertificate(X509Certificate cert) {

		byte[] derbytes = null;
		JSAFE_PublicKey pubkey = null;

		try {
			pubkey = cert.getSubjectPublicKey("Java");
		} catch (com.rsa.certj.cert.CertificateException ce) {
			throw sneakyThrow(new SSLException(ce));
		}
		// Only DSA keys change the signature standard; other algorithms keep the certificate's own
		// setting.
		if (pubkey.getAlgorithm().equals("DSA")) {
			// signature standard used for DSA keys
			cert.setSignatureStandard(3);
		}

		// The buffer is sized from getDERLen, so the encoding fills it exactly.
		derbytes = new byte[cert.getDERLen(0)];
		try {
			cert.getDEREncoding(derbytes, 0, 0);
		} catch (Exception e) {
			throw sneakyThrow(new SSLException(e));
		}

		return derbytes;
	}

	/**
	 * Converts an array of JCA certificates into an array of JSAFE
	 * X509Certificate
	 * 
	 * @param certs
	 *            JCA certificate array (can be null)
	 * @return an array of JSAFE X509Certificate
	 */
	public static X509Certificate[] toRsaCertificates(
			java.security.cert.X509Certificate[] certs) {
		// Null input gives null and an empty array gives an empty array. The first element that
		// fails aborts the whole conversion.
		if (certs == null) {			
			return null;
		}

		X509Certificate [] ret = new X509Certificate [certs.length];

		for (int i = 0; i < certs.length; i++) {
			ret[i] = toRsaCertificate(certs[i]);
		}

		return ret;
	}

	/**
	 * Converts an array of raw certificate data in 
	 * DER format into an array of JSAFE X509Certificate .
	 * 
	 * @param blob
	 *            raw certificate data
	 * @return an array of JSAFE X509Certificate
	 */
	public static X509Certificate [] fromDerArray(byte blob[][]) {
		// Element order is kept, and each element is decoded independently.
		X509Certificate [] certs = new X509Certificate [blob.length];

		for (int i=0; i<blob.length; i++) {
			certs[i] = fromDer(blob[i]);
		}
		return certs;
	}

	/**
	 * Converts an array of raw certificate data in 
	 * DER format into an array of JCA X509Certificate .
	 * 
	 * @param blob
	 *            byte array containing the certificate data
	 * @return an array of JCA X509Certificate
	 */
	public static java.security.cert.X509Certificate[] parseCertificates(
			byte blob[][], CertificateFactory certFactory)
	throws SSLException {

		java.security.cert.X509Certificate[] certs = 
			new java.security.cert.X509Certificate[blob.length];

		// The first certificate that fails to parse aborts the whole array with an SSLException.
		for (int i = 0; i < blob.length; i++) {
			certs[i] = parseCertificate(blob[i], certFactory);
		}
		return certs;
	}

	/**
	 * Converts an array of JSAFE X509Certificate into an array of DER encoded
	 * certificates.
	 * 
	 * @param cert
	 *            the certificates (elements can be null)
	 * @return array of DER encoded certificates
	 */
	public static byte[][] encodeCertificates(X509Certificate[] cert) {
		byte[][] certBatch = new byte[cert.length][];

		for (int i = 0; i < certBatch.length; i++) {
			// Null elements stay null in the result.
			if (cert[i] != null) {
				certBatch[i] = encodeCertificate(cert[i]);
			}
		}

		return certBatch;
	}

	/**
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable t) throws T {
		// T is inferred as RuntimeException at each call site, so checked exceptions pass without
		// a throws clause. The RuntimeException return type only lets callers write "throw
		// sneakyThrow(...)"; nothing is ever returned.
		throw (T) t;
	}
}
