/*
 * Defines an RSA key exchange suite that does no encryption and uses an MD5 MAC, by configuring
 * CipherSuiteImple and keeping one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class RSA_With_Null_MD5 extends CipherSuiteImple {
	/** RSA key exchange, No encryption, MD5 MAC */
	public static final String CIPHERSUITE_NAME = "RSA_With_Null_MD5";
	/**
	 * Of the suites here that call createJsseName, this is the only one that passes the "SSL"
	 * prefix instead of "TLS".
	 */
	private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple
			.createJsseName("SSL", "RSA_With_Null_MD5");

	public static final CipherSuite INSTANCE = new RSA_With_Null_MD5();

	public RSA_With_Null_MD5() {
		super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
				"RSA", "RSA",
				null, // No symmetric key algorithm
				"MD5", true, false, false, true);
	}
}
