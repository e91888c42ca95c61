/*
 * Wraps two AES ciphers from the "JsafeJCE" provider, one for encrypting and one for decrypting,
 * built from a chosen mode and padding. The constructor builds the transformation string and
 * decides whether an IV is passed. encrypt and decrypt each copy the first 16 bytes of the
 * caller's key, reinitialize both ciphers through initCiphers and run one doFinal over the whole
 * input. Because the cipher objects are fields that every call reinitializes, concurrent calls on
 * one instance share and reset the same Cipher state. Provider and security failures are turned
 * into the library's exception types with numeric codes.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherWrapper {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.y2";
    /**
     * The same 16-byte IV is used for every CBC or CTR initialization, so decrypt only recovers
     * data that was encrypted with this exact IV.
     */
    public static final byte[] IV = {0x28, (byte) 0xf7, (byte) 0x9e, (byte) 0xa8, 0x7f, 0x5a, 0x57, (byte) 0xb1, (byte) 0x83, 0x31,
            (byte) 0xcc, (byte) 0xd3, (byte) 0xe0, (byte) 0xa9, 0x7, 0x34};
    public Cipher encryptCipher;
    public Cipher decryptCipher;
    public String mode;
    public String padding;
    public AlgorithmParameterSpec ivSpec;
    /**
     * True only for CBC and CTR; every other mode is initialized with the key alone.
     */
    public boolean usesIv;

    public AesCipherWrapper(CipherMode aesMode, PaddingMode pad) throws InvalidParameterException {
        if (aesMode == null || pad == null) {
            SecurIdHelper.logInfo(TAG, "InvalidParameterException");
            // Code 2020 is the shared invalid-argument code that decrypt and encrypt also use.
            throw new InvalidParameterException(2020);
        }

        mode = aesMode.toString();
        padding = pad.toString();

        // Compares the enum strings case-insensitively, so the flag depends only on the enum's
        // toString value.
        if (CipherMode.CBC.toString().equalsIgnoreCase(mode) ||
                CipherMode.CTR.toString().equalsIgnoreCase(mode)) {
            ivSpec = new IvParameterSpec(IV);
            usesIv = true;
        }

        // For example, if the enums' strings were CBC and PKCS5Padding, this yields
        // "AES/CBC/PKCS5Padding".
        String algMode = "AES" + "/" + mode + "/" + padding;
        // Each lookup failure gets its own code: 2021 for padding, 2002 for algorithm and 2023 for
        // provider.
        try {
            encryptCipher = Cipher.getInstance(algMode, "JsafeJCE");
            decryptCipher = Cipher.getInstance(algMode, "JsafeJCE");
        } catch (NoSuchPaddingException e) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchPaddingException", e);
            throw new InvalidParameterException(2021);
        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", e);
            throw new InvalidParameterException(2002);
        } catch (NoSuchProviderException e) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchProviderException", e);
            throw new InvalidParameterException(2023);
        }
    }

    /**
     * Initializes both ciphers with the same key, and with ivSpec when usesIv is set. encrypt and
     * decrypt call it on every request, so each call starts from freshly initialized cipher state.
     */
    public final void initCiphers(SecretKeySpec skeySpec) throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (usesIv) {
            encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        } else {
            encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec);
        }
    }

    /**
     * Rejects null or empty data and any key shorter than 16 bytes. Bytes after the sixteenth are
     * ignored, so a 32-byte key decrypts exactly like its first 16 bytes. Any
     * GeneralSecurityException, including a padding error, becomes DecryptFailException 2024.
     */
    public byte[] decrypt(byte[] encryptedData, byte[] key) throws DecryptFailException, InvalidParameterException {
        if (encryptedData == null || key == null || encryptedData.length == 0 || key.length < 16) {
            SecurIdHelper.logInfo(TAG, "InvalidParameterException");
            throw new InvalidParameterException(2020);
        }
        byte[] aesKey = new byte[16];
        System.arraycopy(key, 0, aesKey,
                0, 16);
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
            initCiphers(skeySpec);

            decryptCipher.getOutputSize(encryptedData.length);
            byte[] decryptedData = decryptCipher.doFinal(encryptedData);

            return decryptedData;
        } catch (GeneralSecurityException e) {
            SecurIdHelper.logErrorWithCause(TAG, "GeneralSecurityException", e);
            throw new DecryptFailException(2024);
        }
    }

    /**
     * Unlike decrypt, an empty data array is accepted, and the output length then depends only on
     * the padding. Keys are truncated to 16 bytes in the same way, and failures map to
     * EncryptFailException 2024.
     */
    public byte[] encrypt(byte[] data, byte[] key) throws EncryptFailException, InvalidParameterException {
        if (data == null || key == null || key.length < 16) {
            throw new InvalidParameterException(2020);
        }
        byte[] aesKey = new byte[16];
        System.arraycopy(key, 0, aesKey,
                0, 16);
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
            initCiphers(skeySpec);
            int blindedLength = encryptCipher.getOutputSize(data.length);
            byte[] blindedData = new byte[blindedLength];

            byte[] encryptedData = encryptCipher.doFinal(data);
            return encryptedData;
        } catch (GeneralSecurityException e) {
            SecurIdHelper.logErrorWithCause(TAG, "GeneralSecurityException", e);
            throw new EncryptFailException(2024);
        }
    }
}
