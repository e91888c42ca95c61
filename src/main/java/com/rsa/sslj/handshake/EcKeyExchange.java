/*
 * Carries an ECDH public point in the ClientKeyExchange message and turns it into a shared secret.
 * The generating constructor creates a key pair on the given curve and keeps its encoded point for
 * write. The short constructor followed by read instead stores the peer's point bytes. The first
 * two deriveSecret forms decode the stored point on a supplied curve and pair it with a given
 * private key, while the third uses this object's own private key, so it needs the generating
 * constructor.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;

public class EcKeyExchange extends KeyExchangeBase
{
	private KeyPair keyPair;
	private byte[] publicKeyBytes;
	private JsafeJCE provider;

	EcKeyExchange(JsafeJCE jsafe)
	{
		this.provider = jsafe;
	}

	EcKeyExchange(NamedCurve curve, SecureRandom random, byte[] keyGenInfo, JsafeJCE jsafe) {
		this.keyPair = EcKeyUtil.generateKeyPair(curve, random, keyGenInfo, jsafe);
		this.provider = jsafe;
		this.publicKeyBytes = EcKeyUtil.encodePoint((ECPublicKey)this.keyPair.getPublic());
		// One length byte plus the point; a 65-byte encoded point gives a 66-byte body.
		setLength(1 + this.publicKeyBytes.length);
	}

	@Override
	public void write(ByteBuffer m)
	{
		writeHeader(m);
		if (this.publicKeyBytes != null)
			MessageCodec.writeVector8(m, this.publicKeyBytes);
	}

	@Override
	public void debugPrint(boolean isRead)
	{
		if (Debug.isVerbose()) {
			Debug.println(new StringBuilder().append(isRead ? "***READ " : "***WRITE ").append("ClientKeyExchange ECDH").toString());
			Debug.println("ECDH Public Key", this.publicKeyBytes, true);
		}
	}

	public byte[] deriveSecret(KeyPair pair, NamedCurve namedCurve)
	{
		PrivateKey key = pair.getPrivate();
		PublicKey peerKey = EcKeyUtil.decodePublicPoint(this.publicKeyBytes, namedCurve, provider);
		return EcKeyUtil.deriveSecret(peerKey, key, provider);
	}

	public byte[] deriveSecret(PrivateKey key, NamedCurve namedCurve)
	{
		PublicKey peerKey = EcKeyUtil.decodePublicPoint(this.publicKeyBytes, namedCurve, provider);
		return EcKeyUtil.deriveSecret(peerKey, key, provider);
	}

	public byte[] deriveSecret(PublicKey key)
	{
		return EcKeyUtil.deriveSecret(key, this.keyPair.getPrivate(), provider);
	}

	@Override
	public void read(ByteBuffer m)
	{
		readHeader(m);

		// A zero body length leaves publicKeyBytes null instead of reading a vector.
		if (getPrefixLength() > 0)
			this.publicKeyBytes = MessageCodec.readVector8(m);
		debugPrint(true);
	}
}
