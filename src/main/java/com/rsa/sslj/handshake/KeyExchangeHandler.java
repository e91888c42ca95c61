package com.rsa.sslj.handshake;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;

public abstract class KeyExchangeHandler extends HandshakeMessage {

	static final int DEFAULT_KEY_SIZE = 1024;



	abstract PrivateKey getPrivateKey();



	/**
	 * Returns the public key.
	 * 
	 * @return the public key
	 */
	abstract PublicKey getPublicKey();



	/**
	 * Returns the key size in bits of the specified RSA public key, or -1 if the
	 * specified key is not an RSA key.
	 * 
	 * @param key
	 *            The RSA key
	 * @return the RSA key size for the specified key
	 */
	static int getRsaKeySize(PublicKey key) {
		if (key instanceof RSAPublicKey) {
			return ((RSAPublicKey) key).getModulus().bitLength();
		}
		return -1;
	}



	/**
	 * Returns whether a key is considered acceptable for this cipher suite. Only
	 * the flags of the cipher suite are checked; the key itself is not examined.
	 * 
	 * @param suite
	 *            the CipherSuite to evaluate
	 * @param key
	 *            the key to be used with that cipher suite
	 * @return whether the key is acceptable for this cipher suite
	 */
	static boolean isKeyAcceptable(CipherSuite2 suite, PublicKey key) {
		return suite.isFipsFlag() || suite.isStrongFlag();
	}



	static int getDhKeySize(PublicKey key) {
		if (key instanceof DHPublicKey) {
			return ((DHPublicKey) key).getParams().getP().bitLength();
		}
		return -1;
	}



	/**
	 * Verifies the signature over the randoms and the parameters, using the specified public key.
	 * 
	 * @param publicKey
	 *            the public key for verification
	 * @param clientRandom
	 *            the client random
	 * @param serverRandom
	 *            the server random
	 * @return whether the signature is correct
	 * @exception InvalidKeyException
	 * @exception NoSuchAlgorithmException
	 * @exception SignatureException
	 */
	abstract boolean verifySignature(PublicKey publicKey, byte[] clientRandom, byte[] serverRandom)
			throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException;



	@Override
	public int getMessageType() {
		return 12;
	}

}
