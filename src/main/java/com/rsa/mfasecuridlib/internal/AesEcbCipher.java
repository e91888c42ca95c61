/*
 * Encrypts exactly one 16-byte block under a 16-byte key with AES in ECB mode and no padding, so
 * the ciphertext is also 16 bytes. Null input is rejected first and wrong lengths second. Any JCE
 * failure is logged with its cause and rethrown as a CryptoException carrying its own code.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.InvalidLengthException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import common.support.util.helpers.StringUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class is an Abstraction of AES block encryption.
 *
 */
public class AesEcbCipher {
    /**
     * Tag passed to every log and parameter-error call in this class.
     */
    public static final String logTag = "com.rsa.mfasecuridlib.internal.n9";

    /**
     * Encrypts a single 16-byte block with a 16-byte key in AES/ECB mode.
     */
    public static byte[] encryptBlock(byte[] data, byte[] key) throws
            CryptoException, InvalidLengthException, InvalidParameterException {
        // Both arguments are checked for null before their lengths are read. Either one being null
        // gives code 2060.
        if ((data == null) || (key == null)) {
            throw StringUtils.logInvalidParameterDetailed(logTag, "encrypt", "data is null", "Invalid buffer (null)", 2060);
        }
        // Both lengths must be exactly 16, which is one AES block and a 128-bit key. With
        // NoPadding, any other data length would fail inside doFinal with code 2064 instead of
        // failing here with 2061.
        if ((16 != data.length) || (16 != key.length)) {
            SecurIdHelper.logWarn(logTag, "encrypt", "data length is incorrect");
            throw new InvalidLengthException("Invalid buffer length", 2061);
        }
        Cipher cipher;
        try {
            // With NoPadding and a single block, doFinal returns exactly 16 bytes, so the result
            // needs no trimming.
            cipher = Cipher.getInstance("AES/ECB/NoPadding", CryptoProviders.getJsafeProvider());
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] encTest = cipher.doFinal(data);
            return encTest;
        } catch (IllegalStateException e) {
            // Each JCE exception maps to a distinct code from 2063 to 2068. Callers catch only
            // CryptoException and can still tell the causes apart by the code.
            SecurIdHelper.logErrorWithCause(logTag, "IllegalStateException", e);
            throw new CryptoException("IllegalStateException", 2063);
        } catch (IllegalBlockSizeException e) {
            SecurIdHelper.logErrorWithCause(logTag, "IllegalBlockSizeException", e);
            throw new CryptoException("IllegalBlockSizeException", 2064);
        } catch (BadPaddingException e) {
            SecurIdHelper.logErrorWithCause(logTag, "BadPaddingException", e);
            throw new CryptoException("CryptoException", 2065);
        } catch (NoSuchPaddingException e) {
            SecurIdHelper.logErrorWithCause(logTag, "NoSuchPaddingException", e);
            throw new CryptoException("NoSuchPaddingException", 2066);
        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(logTag, "NoSuchAlgorithmException", e);
            throw new CryptoException("NoSuchAlgorithmException", 2067);
        } catch (InvalidKeyException e) {
            SecurIdHelper.logErrorWithCause(logTag, "InvalidKeyException", e);
            throw new CryptoException("InvalidKeyException", 2068);
        }
    }
}
