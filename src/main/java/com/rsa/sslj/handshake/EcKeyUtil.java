package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.JsseUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Elliptic curve helpers: key pair generation, key conversion, point
 * encoding and ECDH secret derivation.
 */
public final class EcKeyUtil {

	private EcKeyUtil() {
	}

	/**
	 * Generates an EC key pair on the given curve.
	 */
	public static KeyPair generateKeyPair(NamedCurve curve, SecureRandom random, byte[] seed, JsafeJCE provider) {
		try {
			return KeyPairCache.getKeyPair(curve.toString(), "EC", provider, curve, random, seed);
		} catch (GeneralSecurityException ex) {
			throw new SslRuntimeException("Could not generate DH key pairs", ex);
		}
	}

	/**
	 * Casts or converts parameters to the type expected in TLS
	 */
	public static PrivateKey toEcPrivateKey(PrivateKey key, JsafeJCE provider) {
		// EC keys are returned as they are. Any other key is re-imported from its PKCS#8 encoding
		// through the provider's EC KeyFactory, and a checked failure becomes a RuntimeException.
		if (key instanceof ECPrivateKey) {
			return key;
		} else {
			try {
				KeyFactory factory = KeyFactory.getInstance("EC", provider);

				byte[] encoded = key.getEncoded();
				PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);

				return factory.generatePrivate(keySpec);
			} catch (GeneralSecurityException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Same conversion as toEcPrivateKey, but through a caller-supplied factory, with
	 * InvalidKeySpecException propagated to the caller.
	 */
	public static PrivateKey toEcPrivateKeyFromFactory(PrivateKey key, KeyFactory keyFactory) throws InvalidKeySpecException {
		if (key instanceof ECPrivateKey) {
			return key;
		}
		byte[] encoded = key.getEncoded();
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
		return keyFactory.generatePrivate(keySpec);
	}

	/**
	 * EC keys are returned as they are. Any other key is re-imported from its X.509
	 * SubjectPublicKeyInfo encoding, and a checked failure becomes a RuntimeException.
	 */
	public static PublicKey toEcPublicKey(PublicKey key, JsafeJCE provider) {
		if (key instanceof ECPublicKey) {
			return key;
		} else {
			try {
				KeyFactory factory = KeyFactory.getInstance("EC", provider);

				byte[] encoded = key.getEncoded();
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);

				return factory.generatePublic(keySpec);
			} catch (GeneralSecurityException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	public static PublicKey toEcPublicKeyFromFactory(PublicKey key, KeyFactory keyFactory) throws InvalidKeySpecException {
		if (key instanceof ECPublicKey) {
			return key;
		} else {
			byte[] encoded = key.getEncoded();
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);

			return keyFactory.generatePublic(keySpec);
		}
	}

	/**
	 * Decodes binary point (from socket) to public key (java object)
	 */
	public static PublicKey decodePublicPoint(byte[] pubBytes, NamedCurve namedCurve, JsafeJCE provider) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("EC", provider);
			// x and y coordinates are integers mod q so length of their
			// encodings must be determined by q as ceil((logBaseTwo(q))/8)
			int elementSize = (namedCurve.getCurve().getField().getFieldSize() + 7) >> 3;
			// Only the uncompressed form is accepted: 0x04, then X, then Y, each exactly
			// elementSize bytes. For a 521-bit field, (521 + 7) >> 3 = 66, so a valid point is 133
			// bytes. A null point, a wrong length or another leading byte raises alert 47.
			if (pubBytes == null || pubBytes.length != 2 * elementSize + 1 || pubBytes[0] != 4) {
				throw new SslErrorException(47); // alert: illegal_parameter
			}
			byte[] encodedX = new byte[elementSize];
			byte[] encodedY = new byte[elementSize];
			System.arraycopy(pubBytes, 1, encodedX, 0, elementSize);
			System.arraycopy(pubBytes, 1 + elementSize, encodedY, 0, elementSize);
			// Signum 1 reads each coordinate as unsigned big-endian, so a high first byte never
			// yields a negative value.
			ECPoint ecPoint = new ECPoint(new BigInteger(1, encodedX), new BigInteger(1, encodedY));
			KeySpec keySpec = new ECPublicKeySpec(ecPoint, namedCurve);
			return keyFactory.generatePublic(keySpec);
		} catch (GeneralSecurityException ex) {
			throw new SslRuntimeException("Could not create EC public key.", ex);
		}
	}

	/**
	 * Derive an EC secret using EC primitives.
	 */
	public static byte[] deriveSecret(PublicKey pubKey, PrivateKey privKey, JsafeJCE provider) {
		try {
			KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", provider);
			keyAgreement.init(privKey);
			// true marks this as the last phase, since ECDH needs only the one peer key.
			keyAgreement.doPhase(pubKey, true);

			return keyAgreement.generateSecret();
		} catch (GeneralSecurityException e) {
			throw new SslRuntimeException("Error generating secret", e);
		}
	}

	/**
	 * Encode a public key. This is how the key is sent over the wire.
	 */
	public static byte[] encodePoint(ECPublicKey key) {
		ECPoint ecPt = key.getW();
		// x and y coordinates are integers mod q so length of their encodings
		// must be determined by q as ceil((logBaseTwo(q))/8)
		int elementSize = (key.getParams().getCurve().getField().getFieldSize() + 7) >> 3;
		// toByteArray may prepend a zero sign byte when the top bit is set. Stripping it lets a
		// full-width coordinate fit in elementSize.
		byte[] xBytes = JsseUtil.stripLeadingZeros(ecPt.getAffineX().toByteArray());
		byte[] yBytes = JsseUtil.stripLeadingZeros(ecPt.getAffineY().toByteArray());
		if ((xBytes.length > elementSize) || (yBytes.length > elementSize)) {
			throw new SslErrorException(47); // alert: illegal_parameter
		}
		// The output holds 2 * elementSize + 1 bytes. For 32-byte coordinates that is 65 bytes: X
		// ends at offset 32 and Y fills offsets 33 to 64. Shorter values are left-padded with
		// zeros.
		byte[] encoded = new byte[2 * elementSize + 1];
		encoded[0] = 4; // POINT_FORMAT_UNCOMPRESSED;
		// After the increment, elementSize is the end offset of the X field. X is right-aligned to
		// that offset and Y to the end of the array.
		elementSize++;// temporarily increment and reuse since
								// both x and y coordinates are of same size
		System.arraycopy(xBytes, 0, encoded, elementSize - xBytes.length, xBytes.length);
		System.arraycopy(yBytes, 0, encoded, encoded.length - yBytes.length, yBytes.length);
		return encoded;
	}

}
