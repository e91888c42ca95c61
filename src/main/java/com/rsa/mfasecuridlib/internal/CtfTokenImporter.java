/*
 * Imports a token either from a hex seed or from a CTF string. importToken turns the hex seed into
 * bytes for processImport, which encodes seed, serial, digit count and interval into a CTF string
 * with a fixed expiry and an empty PIN. processImport then passes that string to importCtfRequest.
 * importCtfRequest builds the token metadata with the builder CtfTokenFactory picks, rejects a
 * serial number tokenFactory already holds, and has tokenFactory save the token.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.DuplicateTokenException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;

import java.util.Calendar;
import java.util.Date;

public class CtfTokenImporter extends AuthenticatorImporter {

	public final static String TAG = "com.rsa.mfasecuridlib.internal.k7";

	public CtfTokenImporter(CryptoProvider cryptoProvider, KeyManager2 keyStore, DataStore dataStore) {
		super(cryptoProvider, keyStore, dataStore);
	}

	public int importToken(SeedInfo sInfo) throws DecryptFailException, DuplicateTokenException, ExpiredTokenException, InvalidDeviceBindingException, InvalidParameterException, TokenImportFailureException, UnsupportedTokenFormatException, EncryptFailException, CryptoInitializationException {

		String seed = sInfo.getSeed();
		// Convert hex seed string to byte array
		int len = seed.length();
		// Each hex pair becomes one byte, high digit first, so "1f" gives 31; an odd-length seed
		// makes charAt(i + 1) throw on the last digit.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(seed.charAt(i), 16) << 4) + Character.digit(seed.charAt(i + 1), 16));
		}
		int token = processImport(data, sInfo.getSerial(), sInfo.getLength(), sInfo.getInterval());
		return token;
	}

	/**
	 * Returns the value from tokenFactory.importToken. The PIN is copied into a SecretHolder first
	 * and then passed to secureWipe, so callers should not reuse pinValue afterwards.
	 */
	public final int importCtfRequest(String ctfString, byte[] pinValue) throws DecryptFailException, DuplicateTokenException, ExpiredTokenException, InvalidDeviceBindingException, InvalidParameterException, TokenImportFailureException, UnsupportedTokenFormatException, EncryptFailException, CryptoInitializationException {
		SecurIdHelper.logVerbose(TAG, "process", "start processing ctf request");
		SecretHolder secretHolder = new SecretHolder(serviceStore);

		secretHolder.setSecret(pinValue);
		((AesGcmCipher) serviceStore).secureWipe(pinValue);

		DeviceIdGenerator deviceIdGenerator = new DeviceIdGenerator(dataStore, serviceStore);
		// The validator gets its own DeviceIdGenerator, separate from the builder's, over the same
		// dataStore and serviceStore.
		TokenValidator tokenValidator = new TokenValidator(new DeviceIdGenerator(dataStore, serviceStore));

		// Link builder with ctf string, device binding implementor, crypto provider,
		// and token listener
		TokenBuilder4 builder = CtfTokenFactory.createTokenBuilder(ctfString, deviceIdGenerator, serviceStore, tokenValidator);
		TokenMetadataHolder token = builder.build(ctfString, secretHolder);

		// The duplicate check follows the build, so a repeated serial is only caught after the CTF
		// string has been fully parsed.
		if (tokenFactory.tokenExists(token.metadata.serialNumber)) {
			SecurIdHelper.logWarn(TAG, "process", "import ctf token processing duplicated token error");
			throw new DuplicateTokenException(String.valueOf(4512), 4512, token.metadata.serialNumber);
		}

		SecurIdHelper.logVerbose(TAG, "process", "import ctf token done with next serial number: " + token.metadata.serialNumber);

		// Save the new token
		int n = tokenFactory.importToken(token);

		SecurIdHelper.logVerbose(TAG, "process", "end processing ctf request");
		return n;
	}

	public int processImport(byte[] secret, String serialNumber, int otpDigits, int otpInterval) throws DecryptFailException, DuplicateTokenException, ExpiredTokenException, InvalidDeviceBindingException, InvalidParameterException, TokenImportFailureException, UnsupportedTokenFormatException, EncryptFailException, CryptoInitializationException {
		SecurIdHelper.logVerbose(TAG, "process", "start process import");
		int result;
		// The finally block wipes the seed whether the import succeeds or throws, so callers must
		// not reuse secret afterwards.
		try {
			long importTime = new Date().getTime();
			Calendar deathDate = Calendar.getInstance();
			// Calendar months start at 0, so this is 31 December 2114 at midnight in the default
			// time zone; the millisecond field keeps its value from getInstance.
			deathDate.set(2114, 11, 31, 0, 0, 0);
			long expDate = deathDate.getTimeInMillis();
			String ctfString = new CtfEncoder().encode(secret, serialNumber, importTime, expDate, otpDigits, otpInterval, 0, 32, "", 1);

			// An empty byte array is passed as the PIN; importCtfRequest stores it and then wipes
			// it.
			result = importCtfRequest(ctfString, "".getBytes());
		} finally {
			((AesGcmCipher) serviceStore).secureWipe(secret);
		}
		SecurIdHelper.logVerbose(TAG, "process", "end process import");
		return result;
	}
}
