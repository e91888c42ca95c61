package com.rsa.sslj.handshake;

import com.rsa.ssl.SSLException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * This class stores the list of trusted certificates for SSL/TLS.
 * It handles the conversion between DER encoded certificates and
 * JCA certificates. It allows a new certificate to be added to the
 * trust store and allows an existing certificate to be removed. It
 * returns the list of certificates in the trust store. 
 */
public final class CertificateStore {

	/*
	 * Parent configuration containing this SSLContext config.
	 */
	private SSLJContext config; 
	
	/*
	 * Trusted certificate store. This may be empty but will never be null.
	 */
	private KeyStore store;
	
	/*
	 * An instance of CertificateFactory associated with JSAFE provider
	 */
	private final CertificateFactory certFactory;
	
	/**
	 * Creates a new certificate store and initializes the
	 * certificate database
	 * 
	 * @param config the parent SSLJ context
	 */
	CertificateStore(SSLJContext config) {
		this.config = config;
		// Starts empty, so getCertificates and getStore work before any certificate is added.
		this.store = createEmptyStore();
		try {
			// Certificates are parsed with the JSAFE provider's X.509 factory. If that factory is
			// unavailable, the error is rethrown unchecked.
			certFactory = CertificateFactory.getInstance(
					"X.509", this.config.jsafeProvider);
		} catch (CertificateException ce) {
			throw new RuntimeException(ce);
		}
	}

	/**
	 * Determines an alias for the specified certificate.
	 * 
	 * @param cert certificate to determine an alias
	 * @return alias for the specified certificate
	 */
	static String aliasFor(X509Certificate cert) {
		// choose an alias based on the certificate's issuer DN and serial
		// number (guaranteed to be unique)
		return cert.getIssuerDN().getName() + 
		cert.getSerialNumber().toString();
	}

	/**
	 * Creates an empty in-memory keystore.
	 * 
	 * @return empty in-memory keystore
	 */
	KeyStore createEmptyStore() {
		try {
			KeyStore retStore = 
				KeyStore.getInstance("PKCS12", config.jsafeProvider);
			// Loading with a null stream and a null password initializes the keystore as empty,
			// which it requires before use.
			retStore.load(null, null);
			return retStore;
		} catch (Exception e) {
			throw new RuntimeException(
					"Failure to create in-memory keystore", e);
		}
	}
	

	/**
	 * Sets a trusted certificate. This method does not change the certs
	 * for an established connection; it will be used at the next
	 * handshake. If there is already a trusted cert with the same
	 * identifier it will be replaced, delete the old one first if you
	 * do not want that.
	 * 
	 * @param certBytes DER-encoded certificate to be added to trusted set.
	 * @throws SSLException if certBytes is null or is not valid DER.
	 */
	public void addCertificate(final byte[] certBytes)
	throws SSLException {
		
		X509Certificate  cert = 
			CertificateConverter.parseCertificate(certBytes, certFactory);
		
		// choose an alias based on the certificate's issuer DN and serial
		// number (guaranteed to be unique)
		String alias = aliasFor(cert);
		try {
			// Example: issuer "CN=Root" and serial 5 give the alias "CN=Root5". An existing entry
			// with that alias is overwritten.
			store.setCertificateEntry(alias, cert);
		}
		catch (KeyStoreException kse) {
			throw new SSLException(kse);
		}
		
		// Resetting the JSSE context makes the next handshake see the change. Established
		// connections keep their certificates.
		config.resetJsseContext();
	}
	
	/**
	 * Sets the trusted certificates.
	 * 
	 * @param certs An array containing the certificates to be used.
	 *
	 * @throws SSLException if a certificate cannot be parsed or stored
	 */
	public void reset(final byte[][] certs)
	throws SSLException {
		// The old store is dropped first. If a certificate fails, the store keeps only the
		// certificates added before it, and the exception propagates.
		this.store = createEmptyStore();
		for(int i=0; i<certs.length; i++)
			addCertificate(certs[i]);
	}
	
	/**
	 * Removes a previously set trusted certificate.
	 * 
	 * @see #addCertificate(byte[])
	 *
	 * @param certBytes DER-encoded certificate to be removed.
	 * @throws SSLException if called with null parameter, or if the
	 * specified DER-encoded certificate is corrupt.
	 */	
	public void removeCertificate(final byte[] certBytes)
	throws SSLException {
		
		X509Certificate  cert = 
			CertificateConverter.parseCertificate(certBytes, certFactory);
		
		// choose an alias based on the certificate's issuer DN and serial
		// number (guaranteed to be unique)
		String alias = aliasFor(cert);
		try {
			store.deleteEntry(alias);
		}
		catch (KeyStoreException kse) {
			throw new SSLException(kse);
		}
		
		// As in addCertificate, the change reaches only later handshakes.
		config.resetJsseContext();
	}
	
	/**	
	 * Gets the trusted certificates.
	 * @return An array containing the certificates that are trusted.
	 * @throws KeyStoreException if the keystore cannot be read
	 * @throws CertificateEncodingException if a certificate cannot be encoded
	 */
	public byte[][] getCertificates()
	throws KeyStoreException, CertificateEncodingException {

		// The array size equals the entry count, and the order follows the keystore's alias
		// enumeration.
		byte[][] certBytes = new byte[store.size()][];
		int i=0;
		for(Enumeration<String> e = store.aliases(); 
				e.hasMoreElements(); i++) {
			String alias = e.nextElement();
			Certificate cert = store.getCertificate(alias);
			certBytes[i] = cert.getEncoded();
		}
		return certBytes;
	}
	
	/**
	 * Gets the underlying Java keystore representation.
	 * @return in-memory PKCS12 keystore.
	 */
	KeyStore getStore() {
		return store;
	}
}
