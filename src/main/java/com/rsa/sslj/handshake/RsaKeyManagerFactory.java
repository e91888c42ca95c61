/*
 * KeyManagerFactory SPI that supplies one CertKeyManager built from a key store and passphrase,
 * using the FipsProvider given at construction; initialization from ManagerFactoryParameters is
 * rejected.
 */
package com.rsa.sslj.handshake;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

public class RsaKeyManagerFactory extends KeyManagerFactorySpi {

	protected final FipsProvider context;
	private KeyManager keyManager;

	public RsaKeyManagerFactory(final FipsProvider context_p) {

		context = context_p;
	}

	/**
	 * Returns null until engineInit with a key store has succeeded.
	 */
	public KeyManager[] engineGetKeyManagers() {
		if (keyManager != null) {
			return new KeyManager[] { keyManager };
		}
		return null;
	}

	public void engineInit(final KeyStore keyStore, final char [] passphrase)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

		// If CertKeyManager construction throws, the exception propagates and any manager from an
		// earlier init stays in place; a successful call replaces it.
		keyManager = new CertKeyManager(keyStore, passphrase, context);
	}

	public void engineInit(ManagerFactoryParameters arg0) {
		throw new RuntimeException("RSA KeyManagerFactorySpi does not support " +
				"initialization by ManagerFactoryParameters.");
	}

}
