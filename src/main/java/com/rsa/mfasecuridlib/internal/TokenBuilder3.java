/*
 * Turns a version 3 CTF string into stored token metadata. CtfParser supplies the raw bytes, which
 * hold the password and binding flags and the IV. The device binding is checked first, then the
 * password checksum, then the typo checksum, and only then is the payload decrypted. Fields are
 * read out of the payload and put into a TokenMetadataHolder, which the inherited config
 * validates. The password, payload, device ID and seed buffers are wiped on every exit, including
 * exceptions.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;

import java.nio.ByteBuffer;

/**
 * Builds a token from a version 3 CTF string, the layout that CtfEncoder writes: a clear header
 * (version, password flag, device binding flag, device ID hash, password hash, IV), the
 * AES-encrypted payload and an HMAC over both.
 */
public class TokenBuilder3 extends TokenBuilder4 {

	public final static String TAG = "com.rsa.mfasecuridlib.internal.l8";

	/**
	 * tokenSource is accepted but not stored.
	 */
	public TokenBuilder3(String tokenSource, DataMarker deviceBinding, CryptoProvider cryptoProvider, Marker listener) throws InvalidParameterException {
		super(deviceBinding, cryptoProvider, listener);
	}

	@Override
	public TokenMetadataHolder build(String ctfString, SecretHolder receivedSecret) throws DecryptFailException, ExpiredTokenException, InvalidDeviceBindingException, InvalidParameterException, TokenImportFailureException, UnsupportedTokenFormatException {
		// A null string is rejected before any parsing happens.
		if (ctfString == null) {
			throw new InvalidParameterException(2130);
		}
		SecurIdHelper.logVerbose(TAG, "buildToken", "start");
		CryptoProvider crypto = (CryptoProvider) cryptoProvider;
		CtfParser parser = new CtfParser(crypto, ctfString, receivedSecret, dataStore);
		byte[] ctf = parser.ctfBytes;
		// Each flag is a single header byte, and any nonzero value counts as set.
		boolean passwordProtected = ctf[TokenSegmentReader.segmentOffset(1)] != 0;
		boolean deviceBound = ctf[TokenSegmentReader.segmentOffset(2)] != 0;
		byte[] iv = new byte[ImportConstants.FIELD_WIDTHS[5]];
		System.arraycopy(ctf, TokenSegmentReader.segmentOffset(5), iv, 0, iv.length);

		// The binding is checked before any password or decryption work, so a token bound to
		// another device fails here.
		if (!parser.isValidDeviceBinding(deviceBound, iv)) {
			SecurIdHelper.logWarn(TAG, "buildToken", "device binding is not valid");
			throw new InvalidDeviceBindingException(2121);
		}
		// The device ID comes from the binding the parser matched and is used for both checksums
		// and decryption.
		byte[] deviceId = CtfCryptoHelper.padAlphanumeric(parser.matchedBinding);
		// These are declared outside the try so the finally block can wipe whatever was filled in.
		byte[] password = null;
		byte[] payload = null;
		try {
			if (passwordProtected) {
				// A missing holder or a null secret falls back to a zero-length password, so a
				// protected token is still checked.
				password = receivedSecret == null ? null : receivedSecret.decryptSecret();
				if (password == null) {
					password = new byte[0];
				}
				// The device ID goes into the password checksum only when the token is bound.
				parser.validatePasswordChecksum(iv, deviceBound ? deviceId : null, password);
			}
			// Each call gets its own copy of the IV, so nothing one call does to its array reaches
			// the next.
			parser.validateTypoChecksum(iv.clone(), password, deviceId);
			payload = parser.decryptCtfBytes(iv.clone(), password, deviceId);

			String serialNumber = readString(payload, 6);
			byte[] seed = new byte[ImportConstants.FIELD_WIDTHS[7]];
			System.arraycopy(payload, TokenSegmentReader.payloadOffset(7), seed, 0, seed.length);
			int algorithm = payload[TokenSegmentReader.payloadOffset(8)];
			int mode = payload[TokenSegmentReader.payloadOffset(9)];
			int pinType = payload[TokenSegmentReader.payloadOffset(10)] != 0 ? 33 : 31;
			int length = payload[TokenSegmentReader.payloadOffset(11)];
			// The interval is masked to stay unsigned, so a byte of 0xC8 gives 200 rather than
			// -56; the other byte fields keep their sign.
			int interval = payload[TokenSegmentReader.payloadOffset(13)] & 0xFF;
			// ByteBuffer reads big-endian by default, so the first byte of each 8-byte field is
			// the most significant.
			long birthDate = ByteBuffer.wrap(payload, TokenSegmentReader.payloadOffset(14), 8).getLong();
			long expirationDate = ByteBuffer.wrap(payload, TokenSegmentReader.payloadOffset(15), 8).getLong();
			SecurIdHelper.logVerbose(TAG, "buildToken", "serialNumber;" + serialNumber);

			SecretHolder secretResult = new SecretHolder(crypto);
			try {
				// The seed is copied into the holder and then wiped in finally, whether or not
				// setSecret fails.
				secretResult.setSecret(seed);
			} catch (EncryptFailException e) {
				SecurIdHelper.logWarn(TAG, "buildToken", "failed to encrypt data");
				throw new TokenImportFailureException(e.getStatus());
			} finally {
				crypto.secureWipe(seed);
			}

			// The algorithm is checked only after the secret holder is filled; only algorithm 1 is
			// accepted.
			if (algorithm != 1) {
				SecurIdHelper.logInfo(TAG, "buildToken", "algorithm is not supported");
				throw new UnsupportedTokenFormatException(2122);
			}
			TokenMetadataHolder resultToken = new TokenMetadataHolder(secretResult, "", serialNumber, birthDate, expirationDate, length, interval, mode, pinType, parser.matchedBinding, algorithm, 0, 0, 0, 0, 0);
			((TokenValidator) config).validateToken(resultToken);
			SecurIdHelper.logVerbose(TAG, "buildToken", "end");
			return resultToken;
		} finally {
			crypto.secureWipe(password);
			crypto.secureWipe(payload);
			crypto.secureWipe(deviceId);
		}
	}

	/** The text of a payload field, up to its first zero byte. */
	public static String readString(byte[] payload, int segment) {
		int offset = TokenSegmentReader.payloadOffset(segment);
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < ImportConstants.FIELD_WIDTHS[segment] && payload[offset + i] != 0; i++) {
			value.append((char) payload[offset + i]);
		}
		return value.toString();
	}
}
