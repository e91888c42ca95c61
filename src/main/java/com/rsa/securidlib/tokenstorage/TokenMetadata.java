package com.rsa.securidlib.tokenstorage;

import com.rsa.mfasecuridlib.exception.SerializationException;
import com.rsa.mfasecuridlib.internal.SecurIdHelper;
import com.rsa.mfasecuridlib.internal.TokenRecord3;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Metadata of a stored token as the library API (AndroidSecurIDLib.getTokenList) hands it out.
 * The fields and their serialized form are those of TokenRecord3.
 */
public class TokenMetadata extends TokenRecord3 {

	public TokenMetadata(String nickName, String serialNumber, long birthDate, long expirationDate, int otpDigits, int otpInterval, int mode, int tokenType, String sharedSecret, int signCapable, int signMax, int sigCount, long lastTokenSig, int devCompliance, int isDisabled) {
		super(nickName, serialNumber, birthDate, expirationDate, otpDigits, otpInterval, mode, tokenType, sharedSecret, signCapable, signMax, sigCount, lastTokenSig, devCompliance, isDisabled);
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getDisabled() {
		return this.disabled;
	}

	public void setDisabled(int disabled) {
		this.disabled = disabled;
	}

	public int getDeviceCompliance() {
		return this.complianceFlag;
	}

	/**
	 * The version 2 record, read back by TokenMetadata2: the version marker, then the same leading
	 * fields as serialize() writes, up to the device binding data.
	 */
	public byte[] serializeV2() throws SerializationException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);

		try {
			outputStream.writeUTF("__2.00_201302__");
			outputStream.writeUTF(nickname == null ? "" : nickname);
			outputStream.writeUTF(serialNumber == null ? "" : serialNumber);
			outputStream.writeInt(length);
			outputStream.writeInt(interval);
			outputStream.writeInt(mode);
			outputStream.writeInt(tokenType);
			outputStream.writeLong(expirationDate);
			outputStream.writeUTF(deviceBindingData == null ? "" : deviceBindingData);
			outputStream.flush();
		} catch (IOException e) {
			SecurIdHelper.logErrorWithCause(TAG, "IOException", e);
			throw new SerializationException(2051);
		}
		return byteArrayOutputStream.toByteArray();
	}
}
