// Stand-in for the crypto toolkit's module cipher (the toolkit is not on any registry): one
// asymmetric operation whose input is gathered until doFinal. Modes are ENCRYPT and DECRYPT.
package com.rsa.crypto;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.SecureRandom;

public abstract class Cipher {

    public static final int ENCRYPT = javax.crypto.Cipher.ENCRYPT_MODE;

    public static final int DECRYPT = javax.crypto.Cipher.DECRYPT_MODE;

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();

    /** params may be null: the operation then uses its defaults. */
    public abstract void init(int mode, Key key, AlgInputParams params, SecureRandom random)
            throws CryptoException;

    public byte[] update(byte[] data, int offset, int length) {
        if (length > 0) {
            input.write(data, offset, length);
        }
        return new byte[0];
    }

    public byte[] doFinal(byte[] data, int offset, int length) throws CryptoException {
        update(data, offset, length);
        byte[] all = input.toByteArray();
        input.reset();
        return process(all);
    }

    protected abstract byte[] process(byte[] data) throws CryptoException;

    public void updateAAD(byte[] aad, int offset, int length) throws CryptoException {
        throw new CryptoException("This cipher takes no additional authenticated data");
    }

    public abstract int getBlockSize();

    public abstract int getOutputSize(int inputLength);
}
