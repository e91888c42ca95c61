/*
 * Turns a CTF string into token metadata. build has CtfTokenParser decode the string and reads the
 * serial number from its raw bytes. It takes expiry, digit count, interval, mode, type and
 * algorithm from fixed bit positions. It then checks the password and moves the decrypted seed
 * into a SecretHolder, and returns a TokenMetadataHolder once TokenValidator accepts it.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TokenBuilder2 extends TokenBuilder4 {

	public final static String TAG = "com.rsa.mfasecuridlib.internal.k8";

	public TokenBuilder2(String tokenSource, DataMarker deviceBinding, CryptoProvider cryptoProvider, Marker listener) throws InvalidParameterException {
		super(deviceBinding, cryptoProvider, listener);
	}

	@Override
	public TokenMetadataHolder build(String ctfString, SecretHolder receivedSecret) throws DecryptFailException, ExpiredTokenException, InvalidDeviceBindingException, InvalidParameterException, TokenImportFailureException, UnsupportedTokenFormatException {

		if (ctfString == null)
			throw new InvalidParameterException(2120);

		SecurIdHelper.logVerbose(TAG, "buildToken", "start");
		CtfTokenParser parser = new CtfTokenParser((CryptoProvider) cryptoProvider, ctfString, receivedSecret, dataStore);

		// Get serial number from ctf string
		int n = 0;
		String serialNumber = "";
		while (n < 12) {
			// Pre-increment reads rawData[1] through rawData[12] as characters; rawData[0] is
			// skipped.
			serialNumber = new StringBuilder().append(serialNumber).append((char) parser.rawData[++n]).toString();
		}

		// Get death date from ctf string (14 bits, most significant bit first)
		int expYear = 2000;
		int expDay = 0;
		int weight = 8192;
		// Bits 144 to 157 form a day count from 1 January 2000, with weights 8192 down to 1.
		for (int i = 144; i < 158; i++, weight /= 2)
			if (parser.settings.bits[i]) expDay += weight;
		int[] days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		// Making the count 1-based: raw 0 gives 2000-01-01, raw 59 gives day 60, which the month
		// loop maps to 29 February 2000, and raw 366 moves to 2001 as day 1.
		expDay += 1;
		int maximumDays = 366; // 2000, 2004, 2008, 2012, 2016, 2020,...
		while (expDay > maximumDays) {
			expDay -= maximumDays;
			expYear += 1;
			// Every year divisible by 4 counts as leap; the largest 14-bit count reaches only
			// 2044.
			maximumDays = expYear % 4 == 0 ? 366 : 365;
		}

		if (expYear % 4 == 0)
			days[1] = 29;

		int expMonth = 0;
		int expDayOfMonth = 0;
		for (n = 0; n < 12; n++) {
			if (expDay <= days[n]) {
				expMonth = n + 1;
				expDayOfMonth = expDay;
				break;
			}
			expDay -= days[n];
		}

		long expirationDate;
		try {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Parsed in GMT, the result is midnight UTC of that day in milliseconds; a parse
			// failure leaves 0.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			DecimalFormat yearFormat = new DecimalFormat("#0000");
			DecimalFormat twoDigitFormat = new DecimalFormat("#00");
			expirationDate = dateFormat.parse(yearFormat.format(expYear) + "-" + twoDigitFormat.format(expMonth) + "-" + twoDigitFormat.format(expDayOfMonth)).getTime();
		} catch (ParseException e) {
			SecurIdHelper.logErrorWithCause(TAG, "translateCtfDeathDate", e);
			expirationDate = 0L;
		}

		// Get other ctf fields
		boolean[] bits = parser.settings.bits;
		// Bit 135 picks a base of 5 or 1, bit 136 adds 2 and bit 137 adds 1, so lengths run from 1
		// to 8.
		int prnLength = bits[135] ? 5 : 1;
		if (bits[136])
			prnLength += 2;
		if (bits[137])
			prnLength += 1;

		int temp = 0;
		if (bits[142])
			temp = 2;
		if (bits[143])
			temp += 1;
		int prnDuration;
		// Bits 142 and 143 form a two-bit code, high bit first: 0, 1, 2 give 30, 60, 90 and 3
		// gives 0.
		switch (temp) {
			case 0:
				prnDuration = 30;
				break;
			case 1:
				prnDuration = 60;
				break;
			case 2:
				prnDuration = 90;
				break;
			default:
				prnDuration = 0;
				break;
		}

		// Recover mode from ctf string
		int prnMode = bits[134] ? 0 : 9;

		// Recover token type from ctf string
		int prnType;
		boolean newPinMode = bits[139];
		boolean nextTokenMode = bits[140];
		// Bit 141 wins over the new-PIN bit 139: 32, then 33, otherwise 31.
		if (bits[141])
			prnType = 32;
		else if (newPinMode)
			prnType = 33;
		else
			prnType = 31;

		int algorithm = bits[129] ? 1 : 0;
		SecurIdHelper.logVerbose(TAG, "buildToken", "serialNumber;" + serialNumber);
		SecurIdHelper.logVerbose(TAG, "buildToken", "expirationDate;" + expirationDate);
		SecurIdHelper.logVerbose(TAG, "buildToken", "prnLength;" + prnLength);
		SecurIdHelper.logVerbose(TAG, "buildToken", "prnDuration;" + prnDuration);
		SecurIdHelper.logVerbose(TAG, "buildToken", "prnMode;" + prnMode);
		SecurIdHelper.logVerbose(TAG, "buildToken", "prnType;" + prnType);
		SecurIdHelper.logVerbose(TAG, "buildToken", "algorithm;" + algorithm);

		// Validate password/pin
		if (!parser.validatePasswords()) {
			// Thrown when the parser's password check fails, before any seed is decrypted.
			throw new InvalidDeviceBindingException(2121);
		}

		// Retrieve shared secret data
		String tokenSharedSecret = parser.strPassword;
		SecretHolder secretResult = new SecretHolder((CryptoProvider) cryptoProvider);

		byte[] originalSecret = null;
		// An EncryptFailException becomes a TokenImportFailureException with the same status;
		// finally wipes the decrypted bytes either way.
		try {
			originalSecret = parser.getDecryptedSecret();
			secretResult.setSecret(originalSecret);
		} catch (EncryptFailException e) {
			SecurIdHelper.logWarn(TAG, "buildToken", "failed to encrypt data");
			throw new TokenImportFailureException(e.getStatus());
		} finally {
			((AesGcmCipher) cryptoProvider).secureWipe(originalSecret);
		}

		// This check follows decryption, so an unsupported token has its seed decrypted and wiped
		// before being rejected.
		if (algorithm != 1) {
			SecurIdHelper.logInfo(TAG, "buildToken", "algorithm is not supported");
			throw new UnsupportedTokenFormatException(2122);
		}

		TokenMetadataHolder resultToken = new TokenMetadataHolder(secretResult, "", serialNumber, /*birthDate*/0L, expirationDate, prnLength, prnDuration, prnMode, prnType, tokenSharedSecret, algorithm, 0, 0, 0, 0, 0);
		((TokenValidator) config).validateToken(resultToken);
		return resultToken;
	}
}
