/*
 * Encrypts and decrypts byte arrays with AES in GCM mode, derives keys from passwords through
 * Pbkdf2KeyDeriver, and overwrites secret buffers. encrypt puts a one-byte IV length and the IV in
 * front of the cipher text. decrypt splits that same layout apart, so the output of one is the
 * input of the other when both get the same key. Each method is synchronized on the instance, and
 * the random wipe also locks the memoryWiper object.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * internal classes
 *
 * @hide
 */
public class AesGcmCipher implements MfaMarker {

    /**
     * Source of random bytes for wiping; wipeViaMemoryWiper and wipeSecret fill buffers through
     * it.
     */
    public SecureRandomHolder memoryWiper = SecureRandomHolder.getInstance();

    public static final String TAG = "com.rsa.mfasecuridlib.internal.f2";


    public AesGcmCipher() {
    }



    /**
     * Sets every byte to 0x00 and then every byte to 0xFF, so the buffer ends up all 0xFF; a null
     * array is ignored. secureWipe follows these passes with random bytes.
     */
    public synchronized void overwriteWithPattern(byte[] zeroPattern){

        if (zeroPattern != null)
        {
            int length = zeroPattern.length;
            for ( int i = 0; i < length; i++)
            {
                zeroPattern[i] = (byte)0x00;
            }
        }

        if (zeroPattern != null)
        {

            int length = zeroPattern.length;
            for ( int i = 0; i < length; i++)
            {
                zeroPattern[i] = (byte)0xFF;
            }
        }
    }


    /**
     * Returns null instead of throwing when the key is null or empty or the data is null; empty
     * data is still encrypted. Any GeneralSecurityException, such as a key length AES does not
     * accept, is logged and becomes EncryptFailException 3000.
     */
    public synchronized byte[] encrypt(byte[] dataInput, byte[] key) throws EncryptFailException {

        byte[] ct;

        if (key == null || key.length == 0) {
            return null;
        }


        if (dataInput == null) {
            return null;
        }

        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", CryptoProviders.getJsafeProvider());
            // No IV is supplied, so the cipher generates one; getIV returns it so it can be stored
            // with the output.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] iv = cipher.getIV();
            ct = new byte[cipher.getOutputSize(dataInput.length)];
            // The key itself is added as authenticated data, so decrypt must add the same bytes
            // before doFinal or tag verification fails.
            cipher.updateAAD(key);
            byte[] cipherText = cipher.doFinal(dataInput);

            // layout: iv length, iv, cipher text
            byte[] result = new byte[1 + iv.length + cipherText.length];

            // Example: a 12-byte IV and 40 bytes of cipher text give a 53-byte result, with 12 in
            // byte 0, the IV in bytes 1 to 12 and the cipher text from byte 13.
            result[0] = (byte) iv.length;
            System.arraycopy(iv, 0, result, 1, iv.length);
            System.arraycopy(cipherText, 0, result, 1 + iv.length, cipherText.length);

            return result;

        } catch (GeneralSecurityException e) {
            SecurIdHelper.logErrorWithCause(TAG, "CryptoException", e);

            throw new EncryptFailException(3000);
        }

    }


    /**
     * Overwrites the array with random bytes from memoryWiper; a null or empty array is left
     * alone.
     */
    public synchronized void wipeViaMemoryWiper(byte[] data)
    {
        if (data == null || data.length == 0){
            return;
        }

        // Also locks the holder object, so wipes from other instances that hold the same object do
        // not use it at the same time.
        synchronized (memoryWiper){
            memoryWiper.fillRandomBytes(data);
        }

    }

    public synchronized void secureWipe(byte[] data)
    {
        // zero pattern and 0xFF Pattern will replace any old data
        overwriteWithPattern(data);
        // then overwrite with random bytes
        wipeViaMemoryWiper(data);
    }

    /**
     * Expects the layout that encrypt produces: byte 0 is the IV length, then the IV, then the
     * cipher text with the GCM tag. A null or empty key or data yields null. A wrong key, altered
     * bytes or different authenticated data make doFinal throw AEADBadTagException, which is
     * logged and becomes DecryptFailException 3001.
     */
    public synchronized byte[] decrypt(byte[] dataInput, byte[] key) throws DecryptFailException {


        if (key == null || key.length == 0) {
            return null;
        }

        if (dataInput == null || dataInput.length == 0) {
            return null;
        }

        try {
            // Example: a 53-byte input whose first byte is 12 yields a 12-byte IV from bytes 1 to
            // 12 and 40 bytes of cipher text from byte 13.
            int ivLength = dataInput[0];
            byte[] iv = new byte[ivLength];
            byte[] cipherText = new byte[dataInput.length - iv.length - 1];

            System.arraycopy(dataInput, 1, iv, 0, ivLength);
            System.arraycopy(dataInput, 1+ivLength, cipherText, 0, cipherText.length);

            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", CryptoProviders.getJsafeProvider());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);

            byte[] result = new byte[cipher.getOutputSize(cipherText.length)];
            // The key is added as authenticated data, as in encrypt. The buffer sized by
            // getOutputSize is replaced by the array that doFinal returns.
            cipher.updateAAD(key);
            result = cipher.doFinal(cipherText);


            return result;

        } catch (GeneralSecurityException e) {
            SecurIdHelper.logErrorWithCause(TAG, "CryptoException", e);

            throw new DecryptFailException(3001);
        }

    }

    /**
     * Returns null for a null or empty password. If derivation throws CryptoException, the
     * exception is logged and an empty array is returned. The salt and 128 are passed to a
     * Pbkdf2KeyDeriver built with its default settings.
     */
    public synchronized byte[] deriveKey(String password, byte[] salt)
    {

        byte[] derivedKey = null;

        if (password == null || password.length() == 0) return derivedKey;

        char[] pwCharArray = password.toCharArray();

        Pbkdf2KeyDeriver keyDeriverAlgorithm = new Pbkdf2KeyDeriver();
        // This empty array stays the result when deriveKey throws, because the assignment below
        // never completes.
        derivedKey = new byte[0];
        try {
            derivedKey = keyDeriverAlgorithm.deriveKey(pwCharArray, salt, 128);
        } catch (CryptoException e) {
            SecurIdHelper.logErrorWithCause(TAG, "CryptoException", e);
        }

        return derivedKey;

    }





    /**
     * Same as the two-argument form, but the Pbkdf2KeyDeriver is built with the caller's iteration
     * count.
     */
    public synchronized byte[] deriveKey(String password, byte[] salt, int pbkdf2Iteration)
    {

        byte[] derivedKey = null;

        if (password == null || password.length() == 0) return derivedKey;

        char[] pwCharArray = password.toCharArray();

        Pbkdf2KeyDeriver keyDeriverAlgorithm = new Pbkdf2KeyDeriver(pbkdf2Iteration);
        derivedKey = new byte[0];
        try {
            derivedKey = keyDeriverAlgorithm.deriveKey(pwCharArray, salt, 128);
        } catch (CryptoException e) {
            SecurIdHelper.logErrorWithCause(TAG, "CryptoException", e);
        }

        return derivedKey;

    }

    // securely wipe out secret
    public synchronized void wipeSecret(byte[] field) {

        // nothing to wipe
        if (field.length == 0) {
            return;
        }

        // Unlike secureWipe, this does only the random pass, and it does not lock memoryWiper.
        memoryWiper.fillRandomBytes(field);

    }




}
