/*
 * Defines the suite that uses RSA for both key exchange and authentication, with AES-256 in CBC
 * mode and SHA-1, configured through CipherSuiteImple with one shared instance.
 */
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public final class RSA_With_AES_256_CBC_SHA extends CipherSuiteImple {
	/** RSA key exchange, AES_256_CBC encryption, SHA1 MAC */
	public static final String CIPHERSUITE_NAME = "RSA_With_AES_256_CBC_SHA";
	private static final String JSSE_CIPHERSUITE_NAME = CipherSuiteImple
			.createJsseName("TLS", "RSA_With_AES_256_CBC_SHA");

	/**
	 * This stays after the computed JSSE name so the constructor never sees it unset.
	 */
	public static final CipherSuite INSTANCE = new RSA_With_AES_256_CBC_SHA();

	public RSA_With_AES_256_CBC_SHA() {
		super(CIPHERSUITE_NAME, JSSE_CIPHERSUITE_NAME,
				"RSA", "RSA",
				"AES256/CBC/NoPad",
				"SHA1", false, false, false, true);
	}
}
