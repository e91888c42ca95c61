/*
 * Computes a CBC-MAC style tag with AES. After init sets a 16-byte key and IV, update splits
 * incoming bytes into 16-byte blocks, appends each completed block to pending and keeps the last
 * partial or exactly full block in buffer. finish appends the buffered block zero-filled to 16
 * bytes, encrypts all of pending in one CBC pass and returns the final 16 ciphertext bytes.
 * cipher, buffer, bufferedLength and pending are state shared across calls, so the order is
 * constructor, init, one or more update calls, then finish.
 */
package com.rsa.mfasecuridlib.internal;

import shared.support.common.util.StringUtils;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Accumulates plaintext blocks and produces authentication tags.
 */
public final class AesCbcMacAccumulator {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.f9";
    public Cipher cipher;
    /**
     * Holds at most one block; bytes past bufferedLength are zero because the array starts zeroed
     * and clearBuffer runs after every flush, which is what gives finish its zero padding.
     */
    public byte[] buffer = new byte[16];
    public int bufferedLength;
    /**
     * Full ciphertext from the last finish; the returned tag is its final 16 bytes.
     */
    public byte[] lastOutput;
    /**
     * Every block flushed so far, concatenated; starts empty in the constructor and only grows,
     * each append reallocating the array.
     */
    public byte[] pending;

    public AesCbcMacAccumulator() throws DecryptFailException {
        try {
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding", CryptoProviders.getJsafeProvider());
            this.pending = new byte[0];
        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", e);
            throw new DecryptFailException(2220);
        } catch (NoSuchPaddingException e2) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchPaddingException", e2);
            throw new DecryptFailException(2222);
        }
    }

    public final void appendPending(byte[] data) {
        // Copies both arrays into a new one, so the caller's array (the reused buffer) can be
        // cleared afterwards without altering pending.
        byte[] result = new byte[this.pending.length + data.length];
        System.arraycopy(this.pending, 0, result, 0, this.pending.length);
        System.arraycopy(data, 0, result, this.pending.length, data.length);
        this.pending = result;
    }

    public void init(byte[] key, byte[] iv) throws EncryptFailException, InvalidParameterException {
        // Key and IV must each be exactly 16 bytes (an AES-128 key and one AES block of IV);
        // either mismatch throws with code 2223.
        if (key.length != 16 || iv.length != 16) {
            throw StringUtils.logAndCreateException(TAG, "init", "key size is incorrect", 2223);
        }
        try {
            SecretKey secretKey = SecretKeyFactory.getInstance("AES", "JsafeJCE").generateSecret(new SecretKeySpec(key, "AES"));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            // Mode 1 is Cipher.ENCRYPT_MODE; with CBC and NoPadding the input to doFinal must be a
            // whole number of 16-byte blocks.
            this.cipher.init(1, secretKey, ivParameterSpec);
        } catch (NoSuchAlgorithmException e) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", e);
            throw new EncryptFailException(2220);
        } catch (InvalidKeyException e2) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidKeyException", e2);
            throw new EncryptFailException(2219);
        } catch (InvalidKeySpecException e3) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidKeySpecException", e3);
            throw new EncryptFailException(2224);
        } catch (InvalidAlgorithmParameterException e4) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidAlgorithmParameterException", e4);
            throw new EncryptFailException(2225);
        } catch (NoSuchProviderException e5) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchProviderException", e5);
            throw new EncryptFailException(2221);
        }
    }

    public synchronized byte[] finish() throws EncryptFailException {
        byte[] result = new byte[16];
        if (this.bufferedLength > 0) {
            appendPending(this.buffer);
        }
        // When pending came only from update and the buffer append above, remainder is 0; any
        // other length is zero-padded here up to the next multiple of 16.
        int remainder = this.pending.length % 16;
        if (remainder > 0) {
            int paddingNeeded = 16 - remainder;
            byte[] padding = new byte[paddingNeeded];
            byte[] tmp = new byte[this.pending.length + padding.length];
            System.arraycopy(this.pending, 0, tmp, 0, this.pending.length);
            System.arraycopy(padding, 0, tmp, this.pending.length, padding.length);
            this.pending = tmp;
        }
        try {
            this.lastOutput = this.cipher.doFinal(this.pending);
            // The last CBC ciphertext block depends on every input block, so it serves as the tag.
            // Example: 20 bytes updated from empty give one flushed block plus 4 buffered bytes;
            // finish pads to 32 bytes, doFinal yields 32 bytes and bytes 16 to 31 are returned.
            System.arraycopy(this.lastOutput, this.lastOutput.length - 16, result, 0, 16);
            return result;
        } catch (BadPaddingException e) {
            SecurIdHelper.logErrorWithCause(TAG, "BadPaddingException", e);
            throw new EncryptFailException(2226);
        } catch (IllegalBlockSizeException e2) {
            SecurIdHelper.logErrorWithCause(TAG, "IllegalBlockSizeException", e2);
            throw new EncryptFailException(2227);
        } catch (Exception e3) {
            SecurIdHelper.logErrorWithCause(TAG, "Exception", e3);
            throw new EncryptFailException(2228);
        }
    }

    public final void clearBuffer() {
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
    }

    public synchronized void update(byte[] plaintext) throws EncryptFailException, InvalidParameterException {
        if (plaintext == null) {
            SecurIdHelper.logWarn(TAG, "update", "plain text is null");
            throw new InvalidParameterException(2211);
        }
        // An empty array is rejected with the same code 2211 as null, but as EncryptFailException
        // rather than InvalidParameterException.
        if (plaintext.length == 0) {
            SecurIdHelper.logWarn(TAG, "update", "plain text is empty");
            throw new EncryptFailException(2211);
        }
        int totalLen = this.bufferedLength + plaintext.length;
        int ptOffset = 0;
        // Uses > rather than >=, so an exactly full block stays in buffer until more data arrives
        // or finish runs. Example: with 16 bytes buffered, an update of 5 bytes gives totalLen 21;
        // half is 0, nothing is copied, the full buffer is flushed, and the 5 bytes then go into
        // the emptied buffer.
        while (totalLen > 16) {
            // Free space in the buffer; on the first pass it may be under 16, on later passes
            // bufferedLength is 0 so it is 16.
            int half = 16 - this.bufferedLength;
            int chunkLen = Math.min(half, plaintext.length - ptOffset);
            if (ptOffset < plaintext.length) {
                System.arraycopy(plaintext, ptOffset, this.buffer, this.bufferedLength, chunkLen);
            }
            ptOffset += half;
            totalLen -= 16;
            // Reset before the flush so the next pass starts on an empty buffer; the block is
            // copied into pending before clearBuffer zeroes it.
            this.bufferedLength = 0;
            appendPending(this.buffer);
            clearBuffer();
        }
        if (totalLen > 0) {
            // the rest goes behind what the buffer already holds
            int chunkLen2 = Math.min(totalLen, plaintext.length - ptOffset);
            if (ptOffset < plaintext.length) {
                System.arraycopy(plaintext, ptOffset, this.buffer, this.bufferedLength, chunkLen2);
            }
            // totalLen is now between 1 and 16 and equals the number of bytes the buffer holds
            // after the copy.
            this.bufferedLength = totalLen;
        }
    }
}
