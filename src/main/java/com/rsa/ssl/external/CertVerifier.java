/*
 * Implements Truster with a verifyCertificate that answers -1 for any input without reading it.
 * Beside it sit protected hooks for single certificate checks and for reporting each kind of
 * failure. Every hook body is empty and nothing here calls them, so subclasses override the ones
 * they need.
 */
package com.rsa.ssl.external;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.SSLParams;

/**
 * Default implementation of the Truster interface.
 */
public class CertVerifier implements Truster {

	@Override
	public int verifyCertificate(
			SSLParams sSLParams,
			X509Certificate[] x509Certificates,
			CipherSuite cipherSuite) {
		// The result is the same for every params, chain and cipher suite, and none of the hooks
		// below runs.
		return -1;
	}

	protected void checkKeyLimits() {
	}

	protected void checkStrongKey() {
	}

	protected void checkUnknownCriticalExtensions(X509V3Extensions x509V3Extensions) {
	}

	protected void checkCertificateExpiration() {
	}

	protected void checkBasicConstraints(X509V3Extensions x509V3Extensions) {
	}

	protected void checkKeyUsage(X509V3Extensions x509V3Extensions) {
	}

	protected void certificateInvalidNotV3WithExt() {
	}

	protected void publicKeySizeViolationDetected() {
	}

	protected void weakPublicKeyDetected() {
	}

	protected void certificateExpirationCheckFailed() {
	}

	protected void basicCertCheck() {
	}

	protected void unknownCriticalExtensionCheckFailed() {
	}

	protected void basicConstraintsCheckFailedPathLength() {
	}

	protected void basicConstraintsCheckFailedCA() {
	}

	protected void basicConstraintsCheckFailedCAEndEntity() {
	}

	protected void keyUsageCheckFailed(String string) {
	}

	protected void checkCertChaining(X509Certificate x509Certificate, SSLParams sSLParams) {
	}

	protected void certificateChainBadSignatures() {
	}

	protected void certificateChainBadNames() {
	}
}
