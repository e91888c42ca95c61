package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import shared.util.text.helper.StringUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher pair for encrypting and decrypting with a key and an IV.
 */
public class AesCipher {

    public Cipher encryptCipher;
    public Cipher decryptCipher;

    /**
     * Both ciphers use the same key, IV and transformation. For example, modes printing CBC and
     * NoPadding give "AES/CBC/NoPadding". init2 must succeed before decrypt is called.
     */
    public void init2(byte[] key, CipherConstants.BlockMode blockMode, CipherConstants.PaddingMode paddingMode, byte[] iv)
            throws EncryptFailException, InvalidParameterException {
        if (key == null || blockMode == null || paddingMode == null || iv == null
                || key.length == 0 || iv.length == 0) {
            throw StringUtils.invalidParameter(TAG, "initWithIV",
                    "data is null", 2211);

        }

        final IvParameterSpec ivSpec = new IvParameterSpec(iv);
        // The key must be 16, 24 or 32 bytes, or init throws InvalidKeyException, mapped to 2219.
        // An IV of the wrong length for the mode maps to 2225.
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        String transformation = "AES/" + blockMode.toString() + "/" + paddingMode.toString();

        try {
            encryptCipher = Cipher.getInstance(transformation, CryptoProviders.getJsafeProvider());
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            decryptCipher = Cipher.getInstance(transformation, CryptoProviders.getJsafeProvider());
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        } catch (NoSuchAlgorithmException nsa) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", nsa);
            throw new EncryptFailException(2220);
        } catch (NoSuchPaddingException ne) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchPaddingException", ne);
            throw new EncryptFailException(2222);
        } catch (InvalidKeyException ik) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidKeyException", ik);
            throw new EncryptFailException(2219);
        } catch (InvalidAlgorithmParameterException ia) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidAlgorithmParameterException", ia);
            throw new EncryptFailException(2225);
        }
    }

    /**
     * Decrypts the data with the decrypt cipher.
     *
     * @param data The data buffer to decrypt
     * @return The decrypted data
     * @throws DecryptFailException
     * @throws InvalidParameterException
     */
    public byte[] decrypt(byte[] data) throws DecryptFailException, InvalidParameterException {
        byte[] outData;

        try {
            // This check sits inside the try, but InvalidParameterException is not caught here, so
            // it reaches the caller unchanged.
            if (data == null || data.length == 0) {
                SecurIdHelper.logWarn(TAG, "decrypt", "data is null");
                throw new InvalidParameterException(2211);
            }
            // After doFinal the cipher is back in its initialized state, so the next call starts
            // again from the same key and IV.
            outData = decryptCipher.doFinal(data);
        } catch (IllegalBlockSizeException ie) {
            SecurIdHelper.logErrorWithCause(TAG, "IllegalBlockSizeException", ie);
            throw new DecryptFailException(2227);
        } catch (BadPaddingException be) {
            SecurIdHelper.logErrorWithCause(TAG, "BadPaddingException", be);
            throw new DecryptFailException(2226);
        }

        return outData;
    }

    /**
     * Pads the data with zero bytes up to a multiple of the block size.
     * <p>
     * A temporary byte array is allocated to contain the padded data.
     *
     * @param input     The input data
     * @param padLength The number of input bytes to pad
     * @param blockSize The block size
     * @return A byte array contains the padded data
     * @throws InvalidParameterException
     */
    public final byte[] padWithNulls(byte[] input, int padLength, int blockSize)
            throws InvalidParameterException {
        // A null input throws NullPointerException here rather than the parameter error.
        if (input.length == 0 || blockSize <= 0) {
            throw StringUtils.invalidParameter(TAG, "padDataWithNulls",
                    "data is null", 2211);
        }

        // Special case of already being a multiple of blockSize
        if (padLength % blockSize == 0) {
            return input;
        }

        // For example, padLength 20 and blockSize 16 give a 32-byte output with bytes 20 to 31
        // zero. padLength must not exceed input.length, or arraycopy throws.
        byte[] output = new byte[blockSize * ((padLength / blockSize) + 1)];
        System.arraycopy(input, 0, output, 0, padLength);

        int length = blockSize - (padLength % blockSize) + padLength;
        for (int i = padLength; i < length; i++) {
            output[i] = 0x00;
        }

        return output;
    }

    public static final String TAG = "com.rsa.mfasecuridlib.internal.u2";
}
