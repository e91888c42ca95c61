/*
 * Holds the stored metadata of one token and exposes it through two metadata interfaces, several
 * of whose getters return the same field under different names. serialize writes every field in a
 * fixed order with DataOutputStream after a fixed marker string, so any reader must use the same
 * order and types. The lifetime checks compare a given time against birthDate and expirationDate.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.SerializationException;
import com.rsa.mfasecuridlib.model.token.TokenMetadata;
import com.rsa.securidlib.models.ITokenMetadata;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TokenRecord3 implements TokenMetadata, ITokenMetadata {

	public final static String TAG = "com.rsa.mfasecuridlib.internal.k9";

	public String nickname;
	public String serialNumber;
	public long expirationDate;
	public int length;
	public int interval;
	public int mode;
	public int tokenType;
	public String deviceBindingData;
	public long birthDate;
	public int algorithm;
	public int maxTxCount;
	public int txCount;
	public long lastTxTime;
	public int complianceFlag;
	public int disabled;

	/**
	 * Parameter names differ from fields: otpDigits fills length, sharedSecret fills
	 * deviceBindingData, signCapable fills algorithm, signMax fills maxTxCount and sigCount fills
	 * txCount. In the same way lastTokenSig fills lastTxTime, devCompliance fills complianceFlag
	 * and isDisabled fills disabled. Note that signMax comes before sigCount in the argument list.
	 */
	public TokenRecord3(String nickName, String serialNumber, long birthDate, long expirationDate, int otpDigits, int otpInterval, int mode, int tokenType, String sharedSecret, int signCapable, int signMax, int sigCount, long lastTokenSig, int devCompliance, int isDisabled) {
		super();
		this.nickname = nickName;
		this.serialNumber = serialNumber;
		this.length = otpDigits;
		this.interval = otpInterval;
		this.mode = mode;
		this.expirationDate = expirationDate;
		this.tokenType = tokenType;
		this.deviceBindingData = sharedSecret;
		this.birthDate = birthDate;

		this.algorithm = signCapable;
		this.txCount = sigCount;
		this.maxTxCount = signMax;
		this.lastTxTime = lastTokenSig;
		this.complianceFlag = devCompliance;
		this.disabled = isDisabled;
	}

	public byte[] serialize() throws SerializationException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);

		try {
			// Strings use writeUTF (two-byte length plus modified UTF-8), ints take 4 bytes and
			// longs 8; a string whose encoding exceeds 65535 bytes throws and ends as
			// SerializationException 2051.
			outputStream.writeUTF("__3.00_201302__");
			// Null strings are written as empty, so after reading, a null and an empty value look
			// the same.
			outputStream.writeUTF(nickname == null ? "" : nickname);
			outputStream.writeUTF(serialNumber == null ? "" : serialNumber);
			outputStream.writeInt(length);
			outputStream.writeInt(interval);
			outputStream.writeInt(mode);
			outputStream.writeInt(tokenType);
			outputStream.writeLong(expirationDate);
			outputStream.writeUTF(deviceBindingData == null ? "" : deviceBindingData);
			outputStream.writeLong(birthDate);
			outputStream.writeInt(algorithm);
			outputStream.writeInt(maxTxCount);
			outputStream.writeInt(txCount);
			outputStream.writeLong(lastTxTime);
			outputStream.writeInt(complianceFlag);
			outputStream.writeInt(disabled);

			outputStream.flush();
		} catch (IOException e) {
			SecurIdHelper.logErrorWithCause(TAG, "IOException", e);
			throw new SerializationException(2051);
		}

		// copy byte array contents to new instance
		byte[] resultBytes = byteArrayOutputStream.toByteArray();
		return resultBytes;
	}

	@Override
	public int geTokentPinType() {
		return this.tokenType;
	}

	@Override
	public int getAlgorithm() {
		return this.algorithm;
	}

	@Override
	public long getBirthDate() {
		return this.birthDate;
	}

	@Override
	public String getDeviceBindingData() {
		return this.deviceBindingData;
	}

	@Override
	public long getExpirationDate() {
		return this.expirationDate;
	}

	@Override
	public int getInterval() {
		return this.interval;
	}

	@Override
	public long getLastTxTime() {
		return this.lastTxTime;
	}

	@Override
	public int getLength() {
		return this.length;
	}

	@Override
	public int getMaxTxCount() {
		return this.maxTxCount;
	}

	@Override
	public int getMode() {
		return this.mode;
	}

	@Override
	public String getNickname() {
		return this.nickname;
	}

	@Override
	public int getOtpDigits() {
		return this.length;
	}

	@Override
	public int getOtpInterval() {
		return this.interval;
	}

	@Override
	public String getSerialNumber() {
		return this.serialNumber;
	}

	@Override
	public int getSignatureCount() {
		return this.txCount;
	}

	@Override
	public int getSignatureCounterLimit() {
		return this.maxTxCount;
	}

	@Override
	public long getSignatureDate() {
		return this.lastTxTime;
	}

	@Override
	public long getTokenBirthDate() {
		return this.birthDate;
	}

	@Override
	public long getTokenExpirationDate() {
		return this.expirationDate;
	}

	@Override
	public String getTokenSerialNumber() {
		return this.serialNumber;
	}

	@Override
	public int getTxCount() {
		return this.txCount;
	}

	@Override
	public int getType() {
		return this.tokenType;
	}

	@Override
	public boolean isDeviceComplianceRequired() {
		// Only a positive flag counts; 0 and negative values mean not required.
		return complianceFlag > 0;
	}

	@Override
	public boolean isEnabled() {
		// Any non-zero value of disabled means disabled.
		return this.disabled == 0;
	}

	@Override
	public boolean isTokenAlive(long currentDate) {
		// Alive when birthDate <= currentDate <= expirationDate, both ends inclusive: at exactly
		// expirationDate the token is still alive and isTokenExpired returns false.
		return currentDate > this.expirationDate == false && currentDate >= this.birthDate == true;
	}

	@Override
	public boolean isTokenExpired(long currentDate) {
		return currentDate > this.expirationDate;
	}

	@Override
	public boolean supportsTransactionSigning() {
		// Only algorithm value 4 counts as able to sign transactions.
		return this.algorithm == 4;
	}
}
