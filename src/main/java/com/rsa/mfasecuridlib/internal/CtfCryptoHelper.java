package com.rsa.mfasecuridlib.internal;

import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.mfasecuridlib.exception.CtfPasswordIncorrectException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidCtfFormatException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import b.a.a.a.a_2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, HMAC and decoding helpers used when processing CTF data.
 */
public class CtfCryptoHelper
{
	public static final String TAG = "com.rsa.mfasecuridlib.internal.s8";
	/**
	 * Converts an encoded string to an array of bytes.
	 * @param s  encoded string.
	 * @return array of bytes.
	 */
	public static byte[] toBytes(String s)
	{
		// The encoding is Base64; decoding is delegated to Base64Codec.
		return Base64Codec.decodeBase64(s);
	}
	/**
	 * Returns HMAC-SHA256 over data[blockOffset .. blockOffset + blockSize). The key array is
	 * passed to SensitiveData.clear once the MAC is done, so callers must not reuse it.
	 */
	public static byte[] computeHmac(byte[] data, int blockOffset, int blockSize, byte[] key)
			throws DecryptFailException, InvalidParameterException
	{
		// Make sure the data holds at least blockSize bytes.
		if (data == null || data.length < blockSize)
		{
			throw new InvalidParameterException(2161);
		}
		// Copy only the block of bytes this method operates on.
		byte[] block = new byte[blockSize];
		// blockOffset + blockSize must not exceed data.length, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(data, blockOffset, block, 0, blockSize);
		// Compute HMAC over the block data.
		return calculateHmac(block, key);
	}
	/**
	 * Always uses the JSAFE provider. Returns the 32-byte MAC, or null after an
	 * InvalidKeyException. A missing algorithm becomes DecryptFailException 2171.
	 */
	private static byte[] calculateHmac(byte[] message, byte[] key) throws DecryptFailException, InvalidParameterException
	{
		byte[] output = null;
		// A null key fails with status 2170 before any provider call.
		if (key == null)
		{
			throw a_2.a(CryptoUtils.logTag, "calculateHmac", "message is null", 2170);
		}
		SecretKeySpec keyObj = null;
		Mac mac = null;
		try
		{
			keyObj = new SecretKeySpec(key, "HmacSHA256");
			mac = Mac.getInstance("HmacSHA256", CryptoProviders.getJsafeProvider());
			mac.init(keyObj);
			mac.update(message);
			output = mac.doFinal();
		} catch (NoSuchAlgorithmException ex)
		{
			SecurIdHelper.logErrorWithCause(CryptoUtils.logTag, "NoSuchAlgorithmException", ex);
			throw new DecryptFailException(2171);
		} catch (InvalidKeyException ex)
		{
			// An invalid key is logged and yields a null result.
			SecurIdHelper.logErrorWithCause(CryptoUtils.logTag, "InvalidKeyException", ex);
		} finally
		{
			// Runs on every path, including the InvalidKeyException path, so the key and the Mac
			// are passed to clear even when no result is produced.
			SensitiveData.clear(key);
			SensitiveData.clear(mac);
		}
		// Null here means the key was rejected by mac.init.
		return output;
	}
	/**
	 * Compute the Device ID Hash.
	 *
	 * @param message
	 *            Common device-independent information needed to compute the Hash.
	 * @param deviceID
	 *            The Device ID to use when computing the Hash.
	 * @param cipherHelper
	 *            Used to wipe the temporary buffer.
	 * @return The Device ID Hash.
	 * @throws InvalidParameterException
	 * @throws EncryptFailException
	 */
	public static byte[] getDeviceIdHash(byte[] message, byte[] deviceID,
										 CryptoProvider cipherHelper) throws EncryptFailException, InvalidParameterException
	{
		SecurIdHelper.logVerbose(TAG, "getDeviceIdHash", "start");
		if (deviceID == null || message == null)
		{
			throw a_2.a(TAG, "getDeviceIdHash", "data is null", 2161);
		}
		// Hash the message followed by the device ID.
		byte[] temp = new byte[message.length + deviceID.length];
		System.arraycopy(message, 0, temp, 0, message.length);
		System.arraycopy(deviceID, 0, temp, message.length,
				deviceID.length);
		CryptoUtils bc = new CryptoUtils();
		try
		{
			// cipherHelper must be a AesGcmCipher, because the finally block casts it to
			// wipe temp even when the digest throws.
			return bc.sha256Digest(temp);
		} finally
		{
			((AesGcmCipher) cipherHelper).secureWipe(temp);
		}
	}
	/**
	 * Compute the Password Hash.
	 *
	 * @param message
	 *            Common device-independent information needed to compute the Hash.
	 * @param deviceID
	 *            The Device ID to use when computing the Hash. May be null.
	 * @param password
	 *            The password to use when computing the Hash.
	 * @param cipherHelper
	 *            Used to wipe the temporary buffer.
	 * @return The Password Hash.
	 * @throws InvalidParameterException
	 * @throws com.rsa.mfasecuridlib.exception.CtfPasswordIncorrectException
	 */
	public static byte[] getPasswordHash(byte[] message, byte[] deviceID, byte[] password,
										 CryptoProvider cipherHelper) throws CtfPasswordIncorrectException, InvalidParameterException
	{
		SecurIdHelper.logVerbose(TAG, "getPasswordHash", "start");
		if (password == null || message == null)
		{
			SecurIdHelper.logInfo(TAG, "getPasswordHash", "data is null");
			throw new InvalidParameterException(2161);
		}
		// Hash the message, the password, and the device ID.
		// Is either message length + deviceId length + passwordlength
		// or message length + passwordlength
		int deviceIDLength = 0;
		// The device ID is optional. When it is null, the hash covers only the message and the
		// password.
		if (deviceID != null)
		{
			deviceIDLength = deviceID.length;
		}
		// Layout is message || password || deviceID. For example, 40 + 8 + 16 gives a 64-byte
		// buffer, or 48 bytes without a device ID.
		byte[] temp = new byte[message.length + password.length + deviceIDLength];
		System.arraycopy(message, 0, temp, 0, message.length);
		System.arraycopy(password, 0, temp, message.length, password.length);
		if (deviceID != null)
		{
			System.arraycopy(deviceID, 0, temp, message.length + password.length,
					deviceIDLength);
		}
		CryptoUtils bc = new CryptoUtils();
		try
		{
			// Both digest failures surface as CtfPasswordIncorrectException with the original
			// status.
			return bc.sha256Digest(temp);
		} catch (InvalidParameterException ex)
		{
			SecurIdHelper.logErrorWithCause(TAG, "InvalidParameterException", ex);
			throw new CtfPasswordIncorrectException(ex.getStatus());
		} catch (EncryptFailException ex)
		{
			SecurIdHelper.logErrorWithCause(TAG, "EncryptFailException", ex);
			throw new CtfPasswordIncorrectException(ex.getStatus());
		} finally
		{
			((AesGcmCipher) cipherHelper).secureWipe(temp);
		}
	}
	/**
	 * Compute a keyed hash over <diversifier> <authToken> <message> <deviceId>
	 * where <> is byte array concatenation.
	 *
	 * @param message The message on which to compute the hash
	 * @param deviceId The device ID, also used as the key.
	 * @param diversifier Optional diversifier, may be null.
	 * @param authToken The authentication token.
	 * @param cipherHelper Used to wipe the temporary buffer.
	 * @return The keyed hash.
	 * @throws DecryptFailException
	 */
	public static byte[] getKeyedHash(byte[] message, byte[] deviceId, byte[] diversifier, byte[] authToken,
									  CryptoProvider cipherHelper) throws DecryptFailException
	{
		byte[] resultByte = null;
		byte[] temp = null;
		try
		{
			// message, authToken and deviceId must be non-null, since their lengths are read here
			// without a guard. A NullPointerException is not mapped to DecryptFailException.
			int messageLength = message.length;
			int diversifierLength = 0;
			if (diversifier != null)
			{
				diversifierLength = diversifier.length;
			}
			// For example, an 8-byte diversifier, a 16-byte token, a 40-byte message and a 16-byte
			// ID give an 80-byte buffer.
			int derivLength = messageLength + diversifierLength + authToken.length + deviceId.length;
			temp = new byte[derivLength];
			// Copy to temp buffer in order: diversifier, authToken, message, deviceId
			int pos = 0;
			if (diversifier != null)
			{
				System.arraycopy(diversifier, 0, temp, 0, diversifier.length);
				pos += diversifier.length;
			}
			if (authToken != null)
			{
				System.arraycopy(authToken, 0, temp, pos, authToken.length);
				pos += authToken.length;
			}
			System.arraycopy(message, 0, temp, pos, message.length);
			pos += message.length;
			System.arraycopy(deviceId, 0, temp, pos, deviceId.length);
			CryptoUtils bc = new CryptoUtils();
			// deviceId serves both as the key and as the last part of the keyed input.
			resultByte = bc.deriveKey(deviceId, temp, 256);
		} catch (InvalidParameterException ex)
		{
			SecurIdHelper.logErrorWithCause(TAG, "InvalidParameterException", ex);
			// Both failures are rethrown as DecryptFailException with the original status.
			throw new DecryptFailException(ex.getStatus());
		} catch (EncryptFailException ex)
		{
			SecurIdHelper.logErrorWithCause(TAG, "EncryptFailException", ex);
			throw new DecryptFailException(ex.getStatus());
		} finally
		{
			((AesGcmCipher) cipherHelper).secureWipe(temp);
		}
		return resultByte;
	}
	/**
	 * Left justify an alphanumeric string and right pad with zeros to 48 bytes.
	 * The string is upper-cased; characters other than A-Z and 0-9 are stripped.
	 * A null or empty string results in a zero filled array.
	 *
	 * @param data
	 *            Alphanumeric data to pad. May be null or empty string
	 * @return the data padded with zeros to 48 bytes
	 */
	public static byte[] padAlphanumeric(String data)
	{
		byte[] padded = new byte[48];
		//Initialize array to zero
		for (int i = 0; i < padded.length; i++)
		{
			padded[i] = (byte) 00;
		}
		if (data == null || data.length() == 0)
		{
			return padded;
		}
		String upperCaseData = data.toUpperCase();
		int paddIndex = 0;
		// Copying stops after 48 kept characters, so longer input is truncated. For example,
		// "ab-12 c" becomes "AB12C" followed by 43 zero bytes.
		for (int i = 0; i < upperCaseData.length() && paddIndex < padded.length; i++)
		{
			char currentChar = upperCaseData.charAt(i);
			// Allow only A-Z and 0-9, strip other characters
			if ((currentChar >= 'A' && currentChar <= 'Z')
					|| (currentChar >= '0' && currentChar <= '9'))
			{
				// Kept characters are ASCII, so each one fits in a single byte.
				padded[paddIndex++] = (byte) upperCaseData.charAt(i);
			}
		}
		return padded;
	}
	/**
	 * URLDecoder turns '+' into a space, and the replace below turns every space back into '+'.
	 * Spaces written as "%20" or as literal spaces also end up as '+'. For example, "a+b%2Fc"
	 * becomes "a+b/c". A malformed % escape makes URLDecoder throw IllegalArgumentException, which
	 * is not mapped.
	 */
	public static String urlDecode(String encodedString) throws InvalidCtfFormatException
	{
		String decodedString = encodedString;
		try
		{
			// Decode % sequences
			decodedString = URLDecoder.decode(decodedString, "UTF-8");
		} catch (UnsupportedEncodingException unsupportedEncodingException)
		{
			SecurIdHelper.logWarn(TAG, "UnsupportedEncodingException");
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new InvalidCtfFormatException(2160);
		}
		// Replace any spaces with + symbols
		decodedString = decodedString.replace(" ", "+");
		return decodedString;
	}
}
