package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CtfPasswordIncorrectException;
import com.rsa.mfasecuridlib.exception.CtfTypoChecksumException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidCtfFormatException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.security.GeneralSecurityException;

import support.app.util.text.StringUtils;

/**
 * CtfTokenParser is responsible for Token Ctf Parsing.
 */
public class CtfTokenParser implements SeedConstants {
	public static final String TAG = "com.rsa.mfasecuridlib.internal.h8";

	public final CryptoProvider cryptoProvider;
	public SecretHolder secretHolder;
	public String ctfString;
	public byte[] rawData;

	/** The parsed settings bits. */
	public BitVector settings;

    /** Password to be exported */
    public String strPassword;

    /** Password source */
    public DataMarker deviceBinding;


    /**
	 * Constructor for the parser.
	 * 
	 * @param cryptoProvider
	 *            an instance of cryptoProvider implementation
	 * @param ctfString
	 *            a String containing the encoded setting and key.
	 * @param secretHolder
	 *            a SecretHolder represent the secret storage
	 * @param deviceBinding
	 *            the source of the passwords.
	 * @throws CtfTypoChecksumException
	 *             the data check sum is wrong.
	 * @throws InvalidCtfFormatException
	 *             the input format is not correct.
	 * @throws InvalidParameterException
	 *             the input parameter is invalid.
	 */
	public CtfTokenParser(CryptoProvider cryptoProvider, String ctfString, SecretHolder secretHolder, DataMarker deviceBinding)
			throws CtfTypoChecksumException, InvalidCtfFormatException, InvalidParameterException {
		// Only the device binding is null-checked here; a null ctfString fails on the length call
		// below with a NullPointerException.
		if (deviceBinding == null) {
			SecurIdHelper.logInfo(TAG, "ctf2parser", "data is null");
			throw new InvalidParameterException(2111);
		}

		// The raw string may still hold separators or spaces, so this is only a lower bound; the
		// exact count is checked after toBytes strips them.
		if (ctfString.length() < 81) {
			SecurIdHelper.logInfo(TAG, "ctf2parser", "length is too short");
			throw new InvalidCtfFormatException(2112);
		}

		this.cryptoProvider = cryptoProvider;
		this.ctfString = ctfString;
		this.secretHolder = secretHolder;
		this.deviceBinding = deviceBinding;
		strPassword = "";

		rawData = toBytes(ctfString);

		// Exactly 81 uppercase alphanumeric characters must remain: 76 data characters plus a
		// 5-character checksum.
		if (rawData.length != 81) {
			SecurIdHelper.logInfo(TAG, "ctf2parser", "length is not correct");
			throw new InvalidCtfFormatException(2113);
		}

		// The checksum is checked before parseSettings, so settings are never decoded from data
		// with a typo.
		if (!verifyChecksum(rawData)) {
			SecurIdHelper.logInfo(TAG, "ctf2parser", "data is not validated");
			throw new CtfTypoChecksumException(2114);
		}

		settings = parseSettings(rawData);
	}

	/**
	 * Parse the settings. The settings field represents what type of token it
	 * is, what the text in the console contains, etc. Different bits in the
	 * setting field has different meaning.
	 * 
	 * @param data
	 *            the data needs to be parsed.
	 * @return the parsing result.
	 * @throws InvalidCtfFormatException
	 *             the input format is invalid.
	 */
	public final BitVector parseSettings(byte[] data) throws InvalidCtfFormatException {
		// For the 81-byte input this takes 63 bytes (indices 13 to 75). It skips the first 13
		// bytes and the trailing 5-byte checksum.
		byte[] encodedSettings = new byte[data.length - 18];
		System.arraycopy(data, 13, encodedSettings, 0, data.length - 18);
		return CtfDecoder.decodeToBits(encodedSettings);
	}

	/**
	 * Checks a password against the checksum in the data.
	 *
	 * @param inPassword
	 *            the password for this token.
	 * @return true when password is correct, otherwise false.
	 */
	public final boolean checkPassword(String inPassword) {
		boolean matched = false;

		// read out the 15-bit checksum
		byte[] checksum = settings.packBits(174, 15);

		// Password bytes go left-aligned into a fixed 40-byte zero-padded block, so the normalized
		// password must fit in 40 characters.
		byte[] data = new byte[40];

		// A null password never matches.
		if (inPassword != null) {
			String password = normalizePassword(inPassword);

			for (int i = 0; i < data.length; i++) {
				data[i] = 0;
			}

			for (int i = 0; i < password.length(); i++) {
				data[i] = (byte) password.charAt(i);
			}

			matched = CtfDecoder.verifyChecksum(data, checksum);
		}

		return matched;
	}

	/** decrypt secret using the device ID or the fallback password */
	public byte[] getDecryptedSecret() throws CtfPasswordIncorrectException, DecryptFailException {

		// Sources are tried in order: the device ID first, then the fallback password.
		String[] objPasswordSources = new String[2];
		objPasswordSources[0] = ((DeviceIdGenerator) deviceBinding).getDeviceId();
		objPasswordSources[1] = "<CTF_FALLBACK_PASSWORD>";

        byte[] ctfSecret = null;
		for (int i = 0; i < objPasswordSources.length; i++) {
			try {
			    ctfSecret = decryptWithPassword(objPasswordSources[i]);
			    break;
			} catch (CtfPasswordIncorrectException ex) {
			    if (i == objPasswordSources.length - 1) {
                    SecurIdHelper.logWarn(TAG, "getDecryptedSecret", "password is incorrect");
                    throw ex;
                }
            }
        }
        return ctfSecret;
    }

	/**
	 * Determines whether it is a device bound, databound CTF.
	 *
	 * @return true if device bound, false if not device bound.
	 */
	public final boolean isDeviceBound() {
		// Bit 131 of the decoded settings marks a device-bound CTF. The same bit decides whether
		// the password goes into the decryption key material.
		return settings.bits[131];
	}

	/**
	 * Verifies the checksum at the end of the data.
	 *
	 * @param inArray
	 *            the data need to be checked.
	 * @return true if the checksum is validated, otherwise false.
	 * @throws InvalidCtfFormatException
	 *             the data is invalid.
	 */
	public final boolean verifyChecksum(byte[] inArray) throws InvalidCtfFormatException {
		boolean valid = false;
		byte[] rawChecksum = new byte[5];

		// The last 5 characters decode to the expected bits. The MAC covers everything before
		// them, e.g. bytes 0 to 75 of an 81-byte input.
		System.arraycopy(inArray, inArray.length - 5, rawChecksum, 0, 5);

		BitVector expectedChecksum = CtfDecoder.decodeToBits(rawChecksum);

		CbcMacCalculator macCalculator = new CbcMacCalculator();
		byte[] mac = new byte[inArray.length - 5];
		System.arraycopy(inArray, 0, mac, 0, inArray.length - 5);
		int inData;

		byte[] macResult = macCalculator.calculateMac(mac);
		BitVector hash = new BitVector(15);
		int hashPosition = 15;
		int index = 0;
		inData = macResult[0];

		// Maps the signed Java byte to 0..255, e.g. (byte) 0xA5 = -91 becomes 165, so the
		// comparisons against 128, 64, ... read its bits MSB first.
		if (inData < 0) {
			inData += 256;
		}

		int bit = 128;
		for (int i = 0; i < hashPosition; i++) {
			if (inData >= bit) {
				hash.bits[i] = true;
				inData -= bit;
			}

			bit /= 2;

			// After 8 bits the next MAC byte is loaded. For 15 bits all of macResult[0] and the
			// top 7 bits of macResult[1] are used.
			if (bit == 0) {
				index++;
				bit = 128;
				inData = macResult[index];

				if (inData < 0) {
					inData += 256;
				}
			}
		}

		// Only the first 15 decoded bits are compared; any further bits from the 5 characters are
		// ignored.
		for (int i = 0; i < hashPosition; i++) {
			if (hash.bits[i] != expectedChecksum.bits[i]) {
				return valid;
			}
		}

		valid = true;
		return valid;
	}

	/**
	 * Generate decryptionKey from concatenated(secret, password, seed) and
	 * decrypt the ctf packet with it.
	 * 
	 * @param password
	 *            the current password to decrypt the key and secret.
	 * @return the decrypted key and seed.
	 * @throws CtfPasswordIncorrectException
	 *             the password is incorrect.
	 * @throws DecryptFailException
	 *             the secret could not be decrypted.
	 */
	public final byte[] decryptWithPassword(final String password)
            throws CtfPasswordIncorrectException, DecryptFailException {

		byte[] secret = secretHolder.decryptSecret();

		String normalizedPassword = normalizePassword(password);
		int offset = 0;
		int concatenatedLength = 0;
		// Key material is [secret if bit 130 is set] + [normalized password if device bound] + 6
		// seed bytes. The length here must match the copies below.
		if (settings.bits[130]) {
			concatenatedLength = secret.length;
		}
		if (isDeviceBound()) {
			concatenatedLength += normalizedPassword.length();
		}
		concatenatedLength += seed.length;
		byte[] concatenatedKey = new byte[concatenatedLength];

		// first part of the concatenated data is the secret
		if (settings.bits[130]) {
			SecurIdHelper.logInfo(TAG, "ctf password protected");
			System.arraycopy(secret, 0, concatenatedKey, 0, secret.length);
			offset += secret.length;
		}
		((AesGcmCipher) cryptoProvider).secureWipe(secret);

		// second part is the deviceId
		if (isDeviceBound()) {
			SecurIdHelper.logInfo(TAG, "ctf device databound");
			// Normalized passwords hold only A-Z and 0-9, so their byte count equals their char
			// count and this copy length is exact.
			System.arraycopy(normalizedPassword.getBytes(), 0, concatenatedKey, offset, normalizedPassword.length());
			offset += normalizedPassword.length();
		}

		// seed
		concatenatedKey[offset++] = seed[0];
		concatenatedKey[offset++] = seed[1];
		concatenatedKey[offset++] = seed[2];
		concatenatedKey[offset++] = seed[3];
		concatenatedKey[offset++] = seed[4];
		concatenatedKey[offset++] = seed[5];

		CbcMacCalculator macCalculator = new CbcMacCalculator();
		// The CBC-MAC of the concatenated material is used directly as the AES key.
		byte[] decryptionKey = macCalculator.calculateMac(concatenatedKey);

		AesEcbCipher2 aes = new AesEcbCipher2();
		aes.init(decryptionKey, 0);

		byte[] plainTextKeyAndSeed = new byte[16];
		// Settings bits 0..127 hold the encrypted 16-byte key and seed.
		byte[] inputKeyAndSeed = settings.packBits(0, 128);

		int outLength = aes.decryptCipher.getOutputSize(inputKeyAndSeed.length);
		byte[] outKeyAndSeed = new byte[outLength];
		try {
			int dataWaitingDecrypted = aes.decryptCipher.update(
					inputKeyAndSeed, 0, inputKeyAndSeed.length, outKeyAndSeed,
					0);
			aes.decryptCipher.doFinal(outKeyAndSeed, dataWaitingDecrypted);
		} catch (GeneralSecurityException e) {
			// A cipher failure is only logged. The buffer then keeps whatever was written, and the
			// checksum test below decides the outcome.
			SecurIdHelper.logErrorWithCause(AesEcbCipher2.TAG, "GeneralSecurityException", e);
		}

		// Copies at most 16 bytes, even if the cipher reports a larger output size.
		System.arraycopy(outKeyAndSeed, 0, plainTextKeyAndSeed, 0, Math.min(outLength, 16));

		// check the decrypted key and seed against the checksum in the settings
		if (!CtfDecoder.verifyChecksum(plainTextKeyAndSeed, settings.packBits(159, 15))) {
			// The check uses settings bits 159..173. A mismatch is reported as a wrong password,
			// which lets getDecryptedSecret try the next source.
			SecurIdHelper.logWarn(TAG, "checksum is incorrect");
			throw new CtfPasswordIncorrectException(2115);
		}

		return plainTextKeyAndSeed;
	}

	/**
	 * Normalize the password characters to all upper case and in the range of
	 * A-Z and 0-9.
	 *
	 * @param password
	 *            the password input.
	 * @return the normalized password.
	 */
	public final String normalizePassword(final String password) {
		String normalizedPassword = "";
		// Upper-casing first keeps lowercase letters, e.g. "ab-12 c" becomes "AB12C". The password
		// must not be null.
		String strPassword = password.toUpperCase();

		for (int i = 0; i < strPassword.length(); i++) {
			char c = strPassword.charAt(i);

			if ((c >= 'A') && (c <= 'Z') || ((c >= '0') && (c <= '9'))) {
				normalizedPassword = StringUtils.b(normalizedPassword, c);
			}
		}
		return normalizedPassword;
	}

	/**
	 * Check against password sources and set the strPassword(to be exported) to
	 * the correct password.
	 * 
	 * @return true - if password is verified against the check sum, false if no
	 *         password was found that would allow to decrypt the token key.
	 */
	public boolean validatePasswords() {
		boolean bolValidated = true;

		// A token that is not device bound needs no password, so it validates as true and
		// strPassword stays "".
		if (isDeviceBound()) {
			String[] objPasswordSources = new String[2];
			objPasswordSources[0] = ((DeviceIdGenerator) deviceBinding).getDeviceId();
			objPasswordSources[1] = "<CTF_FALLBACK_PASSWORD>";

			if (objPasswordSources[0] == null && objPasswordSources[1] == null && objPasswordSources[2] == null) {
				return false;
			}

			bolValidated = false;

			// The first source that passes the checksum is kept in strPassword. If none passes,
			// the result is false.
			for (int i = 0; i < objPasswordSources.length; i++) {
				if (objPasswordSources[i] == null) {
					continue;
				}

				if (checkPassword(objPasswordSources[i])) {
					strPassword = objPasswordSources[i];
					bolValidated = true;
					break;
				}
			}
		}
		return bolValidated;
	}

	/**
	 * Removes all non-uppercase-alphanumeric characters from input.
	 *
	 * @param input
	 *            the input String
	 * @return CTF string with all non-uppercase-alphanumeric characters removed
	 */
	public final byte[] toBytes(String input) {
		// Eliminate white space
		String trimmed = input.trim().toUpperCase();
		StringBuffer CharsOnly = new StringBuffer(trimmed);

		// Get rid of all non-upper case alphanumeric characters
		for (int counter = 0; counter < CharsOnly.length();) {
			// The index advances only when a character is kept, because deleteCharAt shifts the
			// rest left. For example, " ab c-1 " becomes "ABC1".
			if (!Character.isUpperCase(CharsOnly.charAt(counter)) && !Character.isDigit(CharsOnly.charAt(counter))) {
				CharsOnly.deleteCharAt(counter);
			} else {
				counter++;
			}
		}
		byte[] strBytes = new byte[CharsOnly.length()];
		for (int i = 0; i < CharsOnly.length(); i++) {
			strBytes[i] = (byte) CharsOnly.charAt(i);
		}
		return strBytes;
	}
}
