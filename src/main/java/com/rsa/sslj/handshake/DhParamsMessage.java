/*
 * Builds, signs, encodes, parses and verifies the Diffie-Hellman ServerKeyExchange message. The
 * sending side uses the long constructor. It generates a key pair through DhKeyExchange, keeps the
 * prime, generator and public value as unsigned bytes, signs them together with both hello
 * randoms, and fixes the body length that write later emits. The receiving side uses the short
 * constructor, then read to fill the same fields from the wire, then verifySignature with the peer
 * key. updateSignature feeds the same byte sequence in both directions, so it has to stay in step
 * with the field order used by write.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.KeyUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public class DhParamsMessage extends KeyExchangeHandler
{
	private final JsafeJCE provider;
	private final ProtocolVersion version;
	/**
	 * Holds the generated key pair on the sending side, or the peer's prime, generator and public
	 * value after read.
	 */
	private DhKeyExchange dhParams;
	private byte[] dhBase;
	private byte[] dhModulus;
	private byte[] dhPrivateValue;
	/**
	 * Stays null after read below TLS 1.2, since the two scheme bytes only appear from TLS 1.2 on;
	 * when it is null, write leaves those bytes out.
	 */
	private SignatureScheme sigHashAlgorithm;
	private byte[] signatureBytes;
	private String keyAlgorithm;
	/**
	 * Created by the constructor when signing, or by verifySignature when it is still null, so one
	 * instance serves this message object in its one role.
	 */
	private Signature signature;

	DhParamsMessage(ProtocolVersion version, JsafeJCE prov)
	{
		this.provider = prov;
		this.version = version;
	}

	DhParamsMessage(SecureRandom random, byte[] keyGenInfo, byte[] clientRandom, CipherSuite2 cipherSuite, byte[] serverRandom, PrivateKey signingKey, SignatureScheme sigHashAlgo, JsafeJCE jsafe, ProtocolVersion version, AlgorithmParameterSpec[] params) 
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException
	{
		this.provider = jsafe;
		this.version = version;
		this.dhParams = new DhKeyExchange(this.provider);
		// Must run before the byte fields below are filled, because they are read back from the
		// generated parameters.
		this.dhParams.generateKeyPairForSize(random, keyGenInfo, cipherSuite);
		this.dhBase = ByteUtil.toUnsignedBytes(this.dhParams.getGenerator());
		this.dhModulus = ByteUtil.toUnsignedBytes(this.dhParams.getPrime());
		if (this.dhParams.getSubgroupOrder() != null) {
			this.dhPrivateValue = ByteUtil.toUnsignedBytes(this.dhParams.getSubgroupOrder());
		}
		this.sigHashAlgorithm = sigHashAlgo;

		// len collects the signature part of the body: 2 length bytes plus the signature, and 2
		// more scheme bytes from TLS 1.2 on when a scheme is known.
		int len = 0;
		if (signingKey != null) {
			this.keyAlgorithm = signingKey.getAlgorithm();
			// PKCS#11-backed DSA and RSA keys get the first entry of params set on the Signature,
			// so params must hold at least one element in that case.
			if (this.keyAlgorithm.equals("DSA")) {
				boolean isPkcs11Key = KeyUtil.isPkcs11DsaKey(signingKey);
				this.signature = SignatureFactory.createDsaSignature(this.sigHashAlgorithm, this.provider, isPkcs11Key);
				if (isPkcs11Key) {
					this.signature.setParameter(params[0]);
				}
			}
			else if (this.keyAlgorithm.equals("RSA")) {
				boolean isPkcs11Key = KeyUtil.isPkcs11RsaKey(signingKey);
				// Below TLS 1.2, RSA signs the 36-byte MD5/SHA-1 hash built in updateSignature, so
				// a raw RSA signature is used; from TLS 1.2 the chosen scheme hashes the data
				// itself.
				if (this.version.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
					this.signature = SignatureFactory.createRawRsaSignature(this.provider, isPkcs11Key);
				}
				else {
					if (isPkcs11Key)
						throw new SslErrorException("PKCS11 not supported fot TLSv1.2", 47);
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

			// Signing needs both randoms because updateSignature feeds clientRandom and
			// serverRandom ahead of the parameters.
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

		// Each of the three vectors costs 2 length bytes plus its data; for example a 256-byte
		// prime, 1-byte generator, 256-byte public value and a 256-byte signature under TLS 1.2
		// give 258 + 3 + 258 + 260 = 779.
		setLength(2 + this.dhModulus.length + 2 + this.dhBase.length + 2 + this.dhParams.getPublicValue().length + len);
	}

	/**
	 * Feeds the signed content: client random, server random, then each of prime, generator and
	 * public value preceded by a two-byte big-endian length, matching the vectors write produces.
	 * It serves both sign and verify, so signature must already be initialised and keyAlgorithm
	 * set.
	 */
	private void updateSignature(byte[] clientRand, byte[] serverRand)
		throws SignatureException
	{
		byte[] messageHash = null;
		byte[] publicValue = this.dhParams.getPublicValue();

		// Below TLS 1.2 an RSA signature covers the combined MD5/SHA-1 hash of the parameters
		if ((this.keyAlgorithm.equals("RSA")) && (this.version.compareTo(ProtocolVersion.TLS_V1_2) < 0)) {
			HandshakeDigest digest = new HandshakeDigest(this.provider, null);
			digest.update(clientRand);
			digest.update(serverRand);
			// The high byte then the low byte of the length reproduce the 16-bit prefix that
			// writeVector16 emits.
			digest.update((byte)(this.dhModulus.length >> 8));
			digest.update((byte)this.dhModulus.length);
			digest.update(this.dhModulus);
			digest.update((byte)(this.dhBase.length >> 8));
			digest.update((byte)this.dhBase.length);
			digest.update(this.dhBase);
			digest.update((byte)(publicValue.length >> 8));
			digest.update((byte)publicValue.length);
			digest.update(publicValue);
			// With a null secure hash, finish returns 16 MD5 bytes followed by 20 SHA-1 bytes,
			// which the raw RSA signature then takes as its input.
			messageHash = digest.finish();
			this.signature.update(messageHash);
		}
		else {
			// Every other case lets the Signature object hash the same bytes itself.
			this.signature.update(clientRand);
			this.signature.update(serverRand);
			this.signature.update((byte)(this.dhModulus.length >> 8));
			this.signature.update((byte)this.dhModulus.length);
			this.signature.update(this.dhModulus);
			this.signature.update((byte)(this.dhBase.length >> 8));
			this.signature.update((byte)this.dhBase.length);
			this.signature.update(this.dhBase);
			this.signature.update((byte)(publicValue.length >> 8));
			this.signature.update((byte)publicValue.length);
			this.signature.update(publicValue);
		}
	}

	@Override
	public void write(ByteBuffer m)
	{
		writeHeader(m);

		MessageCodec.writeVector16(m, this.dhModulus);

		MessageCodec.writeVector16(m, this.dhBase);

		MessageCodec.writeVector16(m, this.dhParams.getPublicValue());

		// Without signature bytes no signature part is written, matching the shorter length set in
		// the constructor.
		if (this.signatureBytes != null) {
			if ((this.version.getCode() >= ProtocolVersion.TLS_V1_2.getCode()) && (this.sigHashAlgorithm != null)) {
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
			Debug.println(new StringBuilder().append(isRead ? "***READ " : "***WRITE ").append("ServerKeyExchange DH").toString());
			if (this.sigHashAlgorithm != null) {
				Debug.println(new StringBuilder().append("SignatureHashAlgorithm: ").append(this.sigHashAlgorithm.toString()).toString());
			}
			Debug.println("DH Modulus", this.dhModulus, true);
			Debug.println("DH Base", this.dhBase, true);
			// getPublicKey comes from dhParams, so debugPrint requires dhParams to be set.
			Debug.println("DH Public Key", getPublicKey().getEncoded(), true);
		}
	}

	@Override
	boolean verifySignature(PublicKey vkey, byte[] clientRand, byte[] serverRand)
		throws InvalidKeyException, NoSuchAlgorithmException, SignatureException
	{
		// With no key the method returns true without looking at signatureBytes.
		if (vkey != null) {
			this.keyAlgorithm = vkey.getAlgorithm();

			// On the receiving side signature is still null, so one is built from the verifying
			// key's algorithm, always requesting the non-PKCS#11 variants.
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
			// updateSignature must run after initVerify, since Signature rejects updates before it
			// is initialised.
			return this.signature.verify(this.signatureBytes);
		}
		return true;
	}

	@Override
	public void read(ByteBuffer m)
	{
		readHeader(m);

		this.dhModulus = MessageCodec.readVector16(m);
		this.dhBase = MessageCodec.readVector16(m);
		byte[] pubKey = MessageCodec.readVector16(m);
		// The prime and generator are read as positive values through the signum 1 constructor, so
		// a leading byte of 0x80 or more does not make them negative.
		this.dhParams = new DhKeyExchange(new BigInteger(1, this.dhModulus), 
				new BigInteger(1, this.dhBase), 
				pubKey,
				this.provider);

		// The bytes left after the three vectors belong to the signature part; for example a
		// 779-byte body with a 256-byte prime, 1-byte generator and 256-byte public value leaves
		// 779 - 519 = 260.
		int remaining = getPrefixLength() - (2 + this.dhModulus.length + 2 + this.dhBase.length + 2 + pubKey.length);
		if (remaining > 0) {
			// From TLS 1.2 the first two remaining bytes give the signature and hash codes, in the
			// order write puts them.
			if (this.version.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
				this.sigHashAlgorithm = SignatureScheme.fromCodes(m.get(), m.get());
			}
			this.signatureBytes = MessageCodec.readVector16(m);
		}
		// Prints after parsing so the verbose log shows the values taken from the wire.
		debugPrint(true);
	}

	public DhKeyExchange getDhParams()
	{
		return this.dhParams;
	}

	@Override
	PrivateKey getPrivateKey()
	{
		return this.dhParams.getPrivateKey();
	}

	@Override
	PublicKey getPublicKey()
	{
		return this.dhParams.getPublicKey();
	}
}
