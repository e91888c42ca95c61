/*
 * Builds, signs, encodes, parses and verifies the ECDH ServerKeyExchange message for a named
 * curve. The sending constructor generates a key pair on the curve and encodes its public point.
 * It signs the curve type, curve id and point together with both hello randoms, and fixes the body
 * length. The receiving side uses the short constructor, read, then verifySignature with the peer
 * key; getPublicKey then decodes the received point on the received curve. updateSignature is
 * shared by both directions and must feed the same bytes, in the same order, that write emits.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.KeyUtil;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

public final class EcParamsMessage extends KeyExchangeHandler
{
	/**
	 * Curve-type byte written before the curve id; updateSignature and read use the same literal
	 * 3.
	 */
	private static final byte namedCurveType = 3;

	private JsafeJCE provider;

	private ProtocolVersion version;
	private NamedCurve namedCurve;
	private SignatureScheme sigHashAlgorithm;
	/**
	 * Set only by the generating constructor; after read it stays null and the peer key comes from
	 * publicPoint.
	 */
	private KeyPair keyPair;
	private byte[] publicPoint;
	private byte[] signatureBytes;
	private String keyAlgorithm;
	private Signature signature;

	public EcParamsMessage(ProtocolVersion version, JsafeJCE provider)
	{
		this.provider = provider;
		this.version = version;
	}

	EcParamsMessage(NamedCurve curve, SecureRandom random, byte[] keyGenInfo, byte[] clientRandom, byte[] serverRandom, PrivateKey signingKey, SignatureScheme sigHashAlgo, JsafeJCE provider, ProtocolVersion version, AlgorithmParameterSpec[] params)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException
	{
		this.provider = provider;
		this.namedCurve = curve;
		this.sigHashAlgorithm = sigHashAlgo;
		this.keyPair = EcKeyUtil.generateKeyPair(curve, random, keyGenInfo, provider);
		this.publicPoint = EcKeyUtil.encodePoint((ECPublicKey)this.keyPair.getPublic());
		this.version = version;

		int len = 0;
		if (signingKey != null) {
			// The algorithm name is normalised before initSignature compares it with "DSA", "RSA"
			// and "EC".
			this.keyAlgorithm = SignatureAlgorithmName.normalize(signingKey.getAlgorithm());
			initSignature(signingKey, params);

			this.signature.initSign(signingKey, random);
			updateSignature(clientRandom, serverRandom);
			this.signatureBytes = this.signature.sign();
		}

		if (this.signatureBytes != null) {
			len = 2 + this.signatureBytes.length;
		}
		if ((this.signatureBytes != null) && (this.sigHashAlgorithm != null) && (this.version.getCode() >= ProtocolVersion.TLS_V1_2.getCode())) {
			len += 2;
		}

		// The four fixed bytes are the curve type, the two-byte curve id and the point length; for
		// a 65-byte point and a 72-byte signature under TLS 1.2 the body is 4 + 65 + (2 + 72 + 2)
		// = 145.
		setLength(4 + this.publicPoint.length + len);
	}

	/**
	 * Picks the Signature implementation from keyAlgorithm and the protocol version; PKCS#11 DSA
	 * and RSA keys also get params[0] as a parameter, so params must hold an element then.
	 */
	private void initSignature(PrivateKey signingKey, AlgorithmParameterSpec[] params) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
	{
		if (this.keyAlgorithm.equals("DSA")) {
			boolean isPkcs11Key = KeyUtil.isPkcs11DsaKey(signingKey);
			this.signature = SignatureFactory.createDsaSignature(this.sigHashAlgorithm, this.provider, isPkcs11Key);
			if (isPkcs11Key) {
				this.signature.setParameter(params[0]);
			}
		}
		else if (this.keyAlgorithm.equals("RSA")) {
			boolean isPkcs11Key = KeyUtil.isPkcs11RsaKey(signingKey);
			// Below TLS 1.2, RSA signs the 36-byte MD5/SHA-1 hash that updateSignature builds, so
			// a raw RSA signature is used.
			if (this.version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
				this.signature = SignatureFactory.createRawRsaSignature(this.provider, isPkcs11Key);
			}
			else {
				if (isPkcs11Key)
					throw new SslErrorException("PKCS11 not supported for TLSv1.2", 47);
				this.signature = SignatureFactory.createRsaSignature(this.sigHashAlgorithm, this.provider);
			}
			if (isPkcs11Key) {
				this.signature.setParameter(params[0]);
			}
		}
		else if (this.keyAlgorithm.equals("EC")){
			this.signature = SignatureFactory.createEcdsaSignature(this.sigHashAlgorithm, this.provider);
		}
		else
		{
			throw new RuntimeException("Unexpectedly, privatekey is not an DSA, RSA or ECDSA private key");
		}
	}

	/**
	 * Requires signature to be initialised, and namedCurve and publicPoint to be set, before it is
	 * called.
	 */
	private void updateSignature(byte[] clientRand, byte[] serverRand) throws SignatureException
	{
		byte[] messageHash = null;

		// Below TLS 1.2 an RSA signature covers the combined MD5/SHA-1 hash of the parameters
		if ((this.keyAlgorithm.equals("RSA")) && (this.version.compareTo(ProtocolVersion.TLS_V1_2) < 0)) {
			HandshakeDigest digest = new HandshakeDigest(this.provider, null);
			digest.update(clientRand);
			digest.update(serverRand);
			digest.update((byte)3);
			digest.update(this.namedCurve.getIdBytes());
			// A single length byte, matching the writeVector8 encoding of the point.
			digest.update((byte)this.publicPoint.length);
			digest.update(this.publicPoint);
			messageHash = digest.finish();

			this.signature.update(messageHash);
		}
		else {
			// Every other case lets the Signature object hash the same bytes itself.
			this.signature.update(clientRand);
			this.signature.update(serverRand);
			this.signature.update((byte)3);
			this.signature.update(this.namedCurve.getIdBytes());
			this.signature.update((byte)this.publicPoint.length);
			this.signature.update(this.publicPoint);
		}
	}

	@Override
	public void write(ByteBuffer m)
	{
		writeHeader(m);

		m.put(namedCurveType);
		m.put(this.namedCurve.getIdBytes());
		MessageCodec.writeVector8(m, this.publicPoint);

		// Without signature bytes the message ends after the point, matching the shorter length
		// from the constructor.
		if (this.signatureBytes != null) {
			if ((this.sigHashAlgorithm != null) && (this.version.getCode() >= ProtocolVersion.TLS_V1_2.getCode())) {
				m.put(this.sigHashAlgorithm.getSignatureCode());
				m.put(this.sigHashAlgorithm.getHashCode());
			}
			MessageCodec.writeVector16(m, this.signatureBytes);
		}
	}

	@Override
	public void debugPrint(boolean isRead)
	{
		if (Debug.isVerbose()) {
			Debug.println(new StringBuilder().append(isRead ? "***READ " : "***WRITE ").append("ServerKeyExchange ECDH").toString());
			if (this.sigHashAlgorithm != null) {
				Debug.println(new StringBuilder().append("SignatureHashAlgorithm: ").append(this.sigHashAlgorithm.toString()).toString());
			}
			Debug.println(new StringBuilder().append("ECDH NamedCurve : ").append(this.namedCurve.getName()).toString());
			Debug.println("ECDH PublicPoint", this.publicPoint, true);
		}
	}

	@Override
	boolean verifySignature(PublicKey vkey, byte[] clientRand, byte[] serverRand)
		throws InvalidKeyException, NoSuchAlgorithmException, SignatureException
	{
		// With no key it returns true without checking signatureBytes.
		if (vkey == null) {
			return true;
		}
		this.keyAlgorithm = vkey.getAlgorithm();

		// Built on first use from the verifying key's algorithm, always with the non-PKCS#11
		// variants.
		if (this.signature == null) {
			if (this.keyAlgorithm.equals("RSA")) {
				if (this.version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
					this.signature = SignatureFactory.createRawRsaSignature(this.provider, false);
				}
				else {
					this.signature = SignatureFactory.createRsaSignature(this.sigHashAlgorithm, this.provider);
				}
			}
			else if (this.keyAlgorithm.equals("DSA")) {
				this.signature = SignatureFactory.createDsaSignature(this.sigHashAlgorithm, this.provider, false);
			}
			else {
				if (this.keyAlgorithm.equals("EC")) {
					this.signature = SignatureFactory.createEcdsaSignature(this.sigHashAlgorithm, this.provider);
				}
				else {
					throw new SslRuntimeException("Wrong algorithm in verifySignature()");
				}
			}
		}
		this.signature.initVerify(vkey);
		updateSignature(clientRand, serverRand);
		return this.signature.verify(this.signatureBytes);
	}

	@Override
	public void read(ByteBuffer m)
	{
		readHeader(m);

		// Only the named curve form is accepted
		if (m.get() != 3) {
			throw new SslErrorException(47);
		}

		// The curve id is read as a two-byte big-endian value, the same two bytes write puts after
		// the type.
		this.namedCurve = NamedCurve.forId(MessageCodec.readUint16(m));
		this.publicPoint = MessageCodec.readVector8(m);

		// The parameters take 4 + point length bytes, the same count the constructor used; with a
		// 145-byte body and a 65-byte point, 145 - 69 = 76 bytes remain for the signature part.
		int remaining = getPrefixLength() - (5 + (this.publicPoint.length - 1));
		if (remaining > 0) {
			// From TLS 1.2 two scheme code bytes precede the signature vector.
			if (this.version.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
				this.sigHashAlgorithm = SignatureScheme.fromCodes(m.get(), m.get());
			}
			this.signatureBytes = MessageCodec.readVector16(m);
		}
	}

	KeyPair getKeyPair()
	{
		if (this.keyPair == null) {
			return null;
		}
		return this.keyPair;
	}

	@Override
	PrivateKey getPrivateKey()
	{
		if (this.keyPair == null) {
			return null;
		}
		return this.keyPair.getPrivate();
	}

	@Override
	PublicKey getPublicKey()
	{
		if (this.keyPair == null) {
			if (this.publicPoint == null) {
				return null;
			}
			// Decodes the received point on the received curve at each call; returns null before
			// read has supplied a point.
			PublicKey ecPub = EcKeyUtil.decodePublicPoint(this.publicPoint, this.namedCurve, this.provider);
			return ecPub;
		}
		return this.keyPair.getPublic();
	}

	NamedCurve getNamedCurve()
	{
		return this.namedCurve;
	}
}
