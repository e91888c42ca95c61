/*
 * Two small helpers: a checked single-block AES encryption that hands off to AesEcbCipher, and a
 * byte-by-byte XOR of two equal-length arrays. Both log a warning and throw
 * InvalidParameterException code 2060 on bad input.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.InvalidLengthException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

public class AesUtil {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.x9";

    public static final byte[] CMAC_CONSTANT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            (byte) 0x87};

    /**
     * Key and data must each be exactly 16 bytes, which is one AES-128 block. For example, a
     * 24-byte key or a 32-byte data array is rejected before any encryption.
     */
    public static byte[] encryptAes(byte[] key, byte[] data) throws CryptoException, InvalidLengthException, InvalidParameterException {
        if (key == null || key.length != 16 ||
                data == null || data.length != 16) {
            SecurIdHelper.logWarn(TAG, "encryptAes", "data is invalid");
            throw new InvalidParameterException("invalid data for encryption", 2060);
        }

        return AesEcbCipher.encryptBlock(key, data);
    }

    public static byte[] xorBytes(byte[] one, byte[] two) throws InvalidParameterException {
        // Only one is checked for null. If one is non-null and two is null, reading two.length
        // throws NullPointerException. Arrays of differing or zero length are rejected.
        if (one == null || one.length != two.length || one.length == 0) {
            SecurIdHelper.logWarn(TAG, "xor", "data is invalid");
            throw new InvalidParameterException("invalid parameters for Xor", 2060);
        }
        byte[] result = new byte[one.length];
        // Pairs bytes by index, so 0x0F XOR 0xF0 gives 0xFF.
        for (int i = 0; i < one.length; i++) {
            byte v1 = one[i];
            byte v2 = two[i];
            v1 = (byte) (v1 ^ v2);
            result[i] = v1;
        }
        return result;
    }

}
