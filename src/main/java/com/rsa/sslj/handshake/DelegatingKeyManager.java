/*
 * Exposes a CertKeyManager through the X509ExtendedKeyManager API so it can serve as a JSSE key
 * manager. The constructor builds the delegate from a key store, passphrase and FipsProvider, and
 * every method forwards to it unchanged, except the two SSLEngine variants, which call the
 * socket-based methods instead.
 */
package com.rsa.sslj.handshake;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public class DelegatingKeyManager extends X509ExtendedKeyManager {
	/**
	 * Created once in the constructor and never reassigned; all alias, certificate chain and
	 * private key lookups go through it.
	 */
	CertKeyManager delegate;

	public DelegatingKeyManager(KeyStore ks, char[] passphrase,
			FipsProvider fips)
	    throws KeyStoreException,
	    NoSuchAlgorithmException,
	    UnrecoverableKeyException {


		delegate = new CertKeyManager(ks, passphrase, fips);
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
			Socket socket) {
		return delegate.chooseClientAlias(keyTypes, issuers, socket);
	}

	/**
	 * The engine is not passed on: the delegate receives null as its socket, so its choice cannot
	 * depend on the connection.
	 */
	public String chooseEngineClientAlias(String[] keyType,
		Principal[] issuers, SSLEngine engine) {
		return delegate.chooseClientAlias(keyType, issuers, null);
	}

	public String chooseEngineServerAlias(String keyType,
		Principal[] issuers, SSLEngine engine) {
		return delegate.chooseServerAlias(keyType, issuers, null);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		return delegate.chooseServerAlias(keyType, issuers, socket);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return delegate.getCertificateChain(alias);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return delegate.getClientAliases(keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return delegate.getPrivateKey(alias);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return delegate.getServerAliases(keyType, issuers);
	}
}
