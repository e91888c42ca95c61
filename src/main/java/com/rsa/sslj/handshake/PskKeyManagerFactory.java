/*
 * KeyManagerFactory SPI that supplies one PSKKeyManager built from PSKManagerFactoryParameters;
 * initialization from a key store and passphrase is rejected.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.PSKKeyManager;
import com.rsa.jsse.PSKManagerFactoryParameters;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

public class PskKeyManagerFactory extends KeyManagerFactorySpi {

	protected final FipsProvider context;
	private PSKKeyManager pskKeyManager;

	public PskKeyManagerFactory(final FipsProvider context_p) {
		context = context_p;
	}

	public KeyManager[] engineGetKeyManagers() {
		// Before engineInit with parameters has run, this returns null rather than an empty array.
		if (pskKeyManager != null) {
			return new KeyManager[] { pskKeyManager };
		}
		return null;
	}

	public void engineInit(final KeyStore keyStore, final char [] passphrase) {
		throw new RuntimeException("RSA PSKKeyManagerFactorySpi does not support " +
				"initialization by passphrase.");
	}

	/**
	 * The parameters must be PSKManagerFactoryParameters, or the cast throws ClassCastException;
	 * each call replaces the previous manager.
	 */
	public void engineInit(final ManagerFactoryParameters pskParams) {
		pskKeyManager = new PSKKeyManager(( (PSKManagerFactoryParameters) pskParams).getList());
	}
}
