/*
 * Turns raw sdtid bytes into a TokenMetadataHolder. buildToken parses the bytes with
 * TokenDataParser, has TokenFileValidator check the file MACs and signature against
 * activationData, reads the token's attributes, decrypts the seed and moves it into a new
 * SecretHolder. It then accepts only algorithm 1 or 4 and form factor 1, cuts the nickname to 32
 * characters, builds the holder and passes it to eventSink's validateToken. Encryption, XML and
 * null-pointer failures inside the body are converted to import or parse exceptions.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.SdtidFileParseException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;
import com.rsa.mfasecuridlib.exception.WrongFormFactorException;
import com.rsa.mfasecuridlib.exception.XmlParseException;

import support.app.util.text.StringUtils;

/** Token Builder can accept token in XML format and return token object */

public class TokenBuilder {
	public static final String TAG = "com.rsa.mfasecuridlib.internal.h9";
	public ActivationStore store;
	public CipherConstants storage;
	public CryptoProvider cryptoProvider;
	public Marker eventSink;

	public TokenBuilder(ActivationStore store, CipherConstants storage, CryptoProvider cryptoProvider,
						Marker eventSink) throws InvalidParameterException {
		// Only cryptoProvider and eventSink are checked; a null store or storage fails later.
		if (cryptoProvider == null || eventSink == null) {
			throw StringUtils.a(TAG, "contructor", "data is null", 2230);
		}

		this.store = store;
		this.storage = storage;
		this.cryptoProvider = cryptoProvider;
		this.eventSink = eventSink;
	}

	/**
	 * Build token from sdtid content
	 * @param rawSdtid byte array containing sdtid
	 * @param activationData key material
	 * @return token metadata holder
	 */
	public TokenMetadataHolder buildToken(byte[] rawSdtid, SecretHolder activationData)
			throws DecryptFailException, ExpiredTokenException,
            InvalidDeviceBindingException, InvalidParameterException,
            TokenImportFailureException, UnsupportedTokenFormatException,
            WrongFormFactorException {

		SecurIdHelper.logVerbose(TAG, "buildToken", "start");

		try {
			if (rawSdtid == null || rawSdtid.length == 0) {
				SecurIdHelper.logWarn(TAG, "buildToken", "data is null");
				throw new InvalidParameterException(2230);
			}

			// store must also be an EntityQuery; a failed cast is not among the caught exceptions.
			TokenDataParser tokenParser = new TokenDataParser(rawSdtid, (EntityQuery) store);
			TokenFileValidator validator = new TokenFileValidator(tokenParser, storage, cryptoProvider);
			// MACs and signature are checked before any field is read, so a file that fails them
			// never reaches seed decryption.
			validator.validateTokenFileMACs(activationData);
			validator.validateTokenFileSignature();

			String alias = tokenParser.xmlSource.readSetting("Nickname");
			if (alias == null) {
				alias ="";
			}
			String serialNumber = tokenParser.getSerialNumber();
			long timeDeath = tokenParser.getDeathDate();
			int passcodeLength = tokenParser.getPrnLength();
			int interval = tokenParser.getInterval();
			int tokencodeType = tokenParser.getPrnMode();
			int hasPin = tokenParser.getPinMode();
			int algorithm = tokenParser.getAlgorithm();
			int formFactor = tokenParser.getFormFactor();
			long timeBirth = tokenParser.getBirthDate();
			// The maximum transaction counter is read only for algorithm 4; other algorithms get
			// -1.
			int maxTxCount = (4 == algorithm) ?
					tokenParser.getMaxTxCounter() : -1;
			int complianceStatus = tokenParser.getDeviceCompliance();
			String deviceSerialNumber = tokenParser.xmlSource.readSetting("DeviceSerialNumber");
			if (deviceSerialNumber == null) {
				deviceSerialNumber = "";
			}

			byte[] seed = validator.decryptSeed(tokenParser.xmlSource.readSetting("Seed"), serialNumber, activationData);

			// The seed is stored encrypted in its own holder before the plain copy is wiped, so
			// this order must stay.
			SecretHolder seedForGukpt = new SecretHolder(cryptoProvider);
			seedForGukpt.setSecret(seed);
			((AesGcmCipher) cryptoProvider).secureWipe(seed);

			// only algorithms 4 and 1 are supported
			if (4 != algorithm && 1 != algorithm) {
				// The algorithm and form-factor checks come after the seed is decrypted, so an
				// unsupported file still goes through decryption first.
				SecurIdHelper.logWarn(TAG, "buildToken", "unsupported token format");
				throw new UnsupportedTokenFormatException(2232);
			}

			if (1 != formFactor) {
				SecurIdHelper.logWarn(TAG, "buildToken", "wrong form factor");
				throw new WrongFormFactorException(2231);
			}

			// A 40-character nickname keeps its first 32 characters.
			if (alias.length() > 32) {
				alias = alias.substring(0, 32);
			}

			TokenMetadataHolder tokenmdh = new TokenMetadataHolder(
					seedForGukpt, alias, serialNumber, timeBirth, timeDeath, passcodeLength,
					interval, tokencodeType, hasPin,
                    deviceSerialNumber, algorithm, maxTxCount, 0, timeBirth, complianceStatus, 0);

			((TokenValidator) eventSink).validateToken(tokenmdh);

			SecurIdHelper.logVerbose(TAG, "buildToken", "end");
			return tokenmdh;
		} catch (EncryptFailException e) {
			// Thrown by setSecret when the seed cannot be encrypted; its status is kept.
			SecurIdHelper.logErrorWithCause(TAG, "EncryptFailException", e);
			throw new TokenImportFailureException(e.getStatus());
		} catch (XmlParseException e) {
			// XML parse errors become sdtid parse errors with the same status.
			SecurIdHelper.logErrorWithCause(TAG, "XmlParseException", e);
			throw new SdtidFileParseException(e.getStatus());
		} catch (NullPointerException e) {
			// Any NullPointerException in the body is reported as 2233.
			SecurIdHelper.logErrorWithCause(TAG, "NullPointerException", e);
			throw new TokenImportFailureException(2233);
		}
	}
}
