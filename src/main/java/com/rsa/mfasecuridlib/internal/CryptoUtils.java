/*
 * Wraps JCE primitives from the provider returned by CryptoProviders: SHA-256 hashing, PBKDF2 key
 * derivation, and AES-CBC encryption and decryption with PKCS5 padding. The class keeps no fields,
 * so any instance can serve any call. Each method checks its inputs, does the work in one try
 * block, and maps every checked JCE exception to a library exception with a numeric code, logging
 * the cause under logTag. The AES methods pass the caller's key array and the cipher to
 * SensitiveData.clear in a finally block, on both success and failure. deriveKey uses bytesToChars
 * to turn the password bytes into the char[] that PBEKeySpec requires.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import common.support.util.helpers.StringUtils;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>class is the abstraction of cryptographic primitives and operations.
 */
public class CryptoUtils {
    /**
     * Tag used in every log and parameter-error call of this class.
     */
    public static final String logTag = "com.rsa.mfasecuridlib.internal.o2";

    /**
     * Returns the 32-byte SHA-256 digest of data. Null input is rejected with 2170, and a provider
     * without the algorithm gives 2171.
     */
    public byte[] sha256Digest(byte[] data) throws EncryptFailException, InvalidParameterException {
        if (data == null) {
            throw StringUtils.logInvalidParameter(logTag, "calculateSHA256", "message is null", 2170);
        }

        byte[] digest;
        // Starts as null so the finally block can pass it on even when getInstance throws.
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("SHA256", CryptoProviders.getJsafeProvider());
            messageDigest.update(data);
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(logTag, "NoSuchAlgorithmException", e);
            throw new EncryptFailException(2171);
        } finally {
            // Runs on both success and failure. By this point the digest has already been copied
            // out into digest.
            SensitiveData.clear(messageDigest);
        }

        return digest;
    }

    /**
     * Derives keySizeInBits / 8 bytes with PBKDF2 over SHA-256 at a fixed 1000 iterations. For
     * example, 128 gives a 16-byte key. The same salt, password and size always yield the same
     * bytes.
     */
    public byte[] deriveKey(byte[] salt, byte[] password, int keySizeInBits) throws EncryptFailException,
            InvalidParameterException {
        final int iteration = 1000;
        SecretKeyFactory secretKeyFactory;
        SecretKey key;
        // Only the size is validated here: zero or a negative size gives 2170. Salt and password
        // are passed through unchecked.
        if (keySizeInBits <= 0) {
            throw StringUtils.logInvalidParameter(logTag, "getKey", "data is null", 2170);

        }

        char[] pwd = null;
        try {
            // The provider is looked up by name here rather than passed as an object, which is why
            // this method alone can fail with NoSuchProviderException, mapped to 2178.
            secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithSHA256", "JsafeJCE");
            // The password bytes are read as big-endian UTF-16 pairs, so a 4-byte password becomes
            // 2 chars.
            pwd = bytesToChars(password);
            key = secretKeyFactory.generateSecret(new PBEKeySpec(pwd, salt, iteration, keySizeInBits));
            byte[] encoded = key.getEncoded();

            return encoded;
        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto key no such algorithm", e);
            throw new EncryptFailException(2171);
        } catch (NoSuchProviderException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto key no such provider", e);
            throw new EncryptFailException(2178);
        } catch (InvalidKeySpecException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto key invalid key spec", e);
            throw new EncryptFailException(2173);
        }
    }


    /**
     * Performs AES-CBC decryption.
     */
    public byte[] decryptAes(byte[] payload, byte[] nonce, byte[] key) throws DecryptFailException, InvalidParameterException {
        if (payload == null || nonce == null || key == null) {
            throw StringUtils.logInvalidParameter(logTag, "decryptAES", "data is null", 2170);
        }


        Cipher cipher = null;
        byte[] result;
        try {
            // The IV must be one 16-byte AES block, otherwise init throws
            // InvalidAlgorithmParameterException (2174). A key that is not a valid AES length
            // fails as InvalidKeyException (2173).
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", CryptoProviders.getJsafeProvider());
            SecretKey secretKey = SecretKeyFactory.getInstance("AES", CryptoProviders.getJsafeProvider())
                    .generateSecret(new SecretKeySpec(key, "AES"));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(nonce));

            // getOutputSize gives an upper bound, not the exact plaintext size. For example, a
            // 32-byte payload gets a 32-byte buffer, but after padding is stripped the plaintext
            // may be only 20 bytes.
            int outputLength = cipher.getOutputSize(payload.length);
            byte[] padded = new byte[outputLength];
            int updateLength = cipher.update(payload, 0, payload.length, padded, 0);
            // doFinal writes its output right after the bytes from update, so the sum of the two
            // counts is the true plaintext length.
            int lastOutputLength = updateLength + cipher.doFinal(padded, updateLength);
            result = new byte[lastOutputLength];
            // Copies only the real plaintext into a right-sized array. Math.min keeps the copy
            // inside the buffer's bounds.
            System.arraycopy(padded, 0, result, 0, Math.min(outputLength, lastOutputLength));
            SensitiveData.clear(padded);
        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto no AES algorithm", e);
            throw new DecryptFailException(2171);
        } catch (NoSuchPaddingException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES no such padding", e);
            throw new DecryptFailException(2172);
        } catch (InvalidKeySpecException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES invalid key specs", e);
            throw new DecryptFailException(2173);
        } catch (InvalidAlgorithmParameterException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES invalid algorithm params", e);
            throw new DecryptFailException(2174);
        } catch (InvalidKeyException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES invalid key", e);
            throw new DecryptFailException(2173);
        } catch (BadPaddingException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES bad padding", e);
            throw new DecryptFailException(2175);
        } catch (IllegalBlockSizeException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES illegal block size", e);
            throw new DecryptFailException(2176);
        } catch (ShortBufferException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES short buffer", e);
            throw new DecryptFailException(2177);
        } finally {
            // Runs whether decryption succeeds or throws, so the caller's key array always reaches
            // SensitiveData.clear after this call.
            SensitiveData.clear(key);
            SensitiveData.clear(cipher);

        }

        return result;
    }

    /**
     * Performs AES-CBC encryption.
     *
     */
    public byte[] encryptAes(byte[] data, byte[] nonce, byte[] key) throws EncryptFailException, InvalidParameterException {
        if (data == null || nonce == null || key == null) {
            throw StringUtils.logInvalidParameter(logTag, "encryptAES", "data is null", 2170);

        }

        Cipher cipher = null;
        byte[] result;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", CryptoProviders.getJsafeProvider());
            SecretKey secretKey = SecretKeyFactory.getInstance("AES", CryptoProviders.getJsafeProvider())
                    .generateSecret(new SecretKeySpec(key, "AES"));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(nonce));

            // PKCS5 always adds 1 to 16 bytes, so the output is data.length rounded up to the next
            // multiple of 16. For example, 20 bytes become 32, and 16 bytes also become 32.
            int outputLength = cipher.getOutputSize(data.length);
            byte[] padded = new byte[outputLength];
            int updateLength = cipher.update(data, 0, data.length, padded, 0);
            // As in decryption, doFinal continues at updateLength, and the sum gives the full
            // ciphertext length.
            int lastOutputLength = updateLength + cipher.doFinal(padded, updateLength);
            result = new byte[lastOutputLength];
            System.arraycopy(padded, 0, result, 0, Math.min(outputLength, lastOutputLength));
            SensitiveData.clear(padded);
        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto no AES algorithm", e);
            throw new EncryptFailException(2171);
        } catch (NoSuchPaddingException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES no such padding", e);
            throw new EncryptFailException(2172);
        } catch (InvalidKeySpecException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES invalid key specs", e);
            throw new EncryptFailException(2173);
        } catch (InvalidAlgorithmParameterException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES invalid algorithm params", e);
            throw new EncryptFailException(2174);
        } catch (InvalidKeyException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES invalid key", e);
            throw new EncryptFailException(2173);
        } catch (BadPaddingException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES bad padding", e);
            throw new EncryptFailException(2175);
        } catch (IllegalBlockSizeException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES illegal block size", e);
            throw new EncryptFailException(2176);
        } catch (ShortBufferException e) {
            SecurIdHelper.logErrorWithCause(logTag, "ctf crypto AES short buffer", e);
            throw new EncryptFailException(2177);
        } finally {

            // The caller's key array is handed to SensitiveData.clear on every path, so callers
            // should not reuse it afterwards.
            SensitiveData.clear(key);
            SensitiveData.clear(cipher);
        }
        return result;
    }

    /**
     * Reads each two bytes as one big-endian char. For example, {0x00,0x41,0x00,0x42} becomes
     * "AB". A trailing odd byte does not fill a char and is left out.
     */
    public final char[] bytesToChars(byte[] data) {
        String passwordString = ByteBuffer.wrap(data).asCharBuffer().toString();
        char[] passwordChars = passwordString.toCharArray();
        return passwordChars;
    }
}
