/*
 * Stand-in for the Crypto-J "AES/GCM/NoPadding" cipher (outside toolkit, not available). Its
 * IvParameterSpec carries [tag length in bytes (1)] [AAD length (8, big endian)] [nonce]; the
 * first AAD-length bytes fed to the cipher are the additional authenticated data. Hands on to the
 * JDK's (or BouncyCastle's) GCM with a GCMParameterSpec and updateAAD. An IvParameterSpec of any
 * other length is a plain nonce with a 128-bit tag; any other use is the standard GCM cipher's.
 */
package com.rsa.jsafe.provider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

public final class GcmCipher extends CipherSpi {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /** tag length (1) + AAD length (8) + the 12-byte TLS nonce */
    private static final int HEADER_FORM_LENGTH = 1 + 8 + 12;
    private final Cipher gcm;
    private long aadRemaining;
    private byte[] nonce;

    public GcmCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        gcm = Cipher.getInstance(TRANSFORMATION, JsafeJCE.standardService("Cipher", TRANSFORMATION).getProvider());
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        GCMParameterSpec spec;
        if (params instanceof IvParameterSpec && ((IvParameterSpec) params).getIV().length != HEADER_FORM_LENGTH) {
            // a plain nonce (the soft-token library's form): the standard 128-bit tag
            nonce = ((IvParameterSpec) params).getIV();
            aadRemaining = 0;
            spec = new GCMParameterSpec(128, nonce);
        } else if (params instanceof IvParameterSpec) {
            ByteBuffer iv = ByteBuffer.wrap(((IvParameterSpec) params).getIV());
            int tagLength = iv.get();
            aadRemaining = iv.getLong();
            nonce = new byte[iv.remaining()];
            iv.get(nonce);
            spec = new GCMParameterSpec(tagLength * 8, nonce);
        } else if (params instanceof GCMParameterSpec) {
            spec = (GCMParameterSpec) params;
            nonce = spec.getIV();
            aadRemaining = 0;
        } else {
            throw new InvalidAlgorithmParameterException("IvParameterSpec or GCMParameterSpec expected");
        }
        gcm.init(opmode, key, spec, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        gcm.init(opmode, key, random);
        aadRemaining = 0;
        nonce = gcm.getIV();
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        gcm.init(opmode, key, params, random);
        aadRemaining = 0;
        nonce = gcm.getIV();
    }

    @Override
    protected void engineUpdateAAD(byte[] src, int offset, int len) {
        gcm.updateAAD(src, offset, len);
    }

    @Override
    protected void engineUpdateAAD(ByteBuffer src) {
        gcm.updateAAD(src);
    }

    /** Feeds the leading AAD bytes; returns how many of len were AAD. */
    private int consumeAad(byte[] input, int offset, int len) {
        int aad = (int) Math.min(aadRemaining, len);
        if (aad > 0) {
            gcm.updateAAD(input, offset, aad);
            aadRemaining -= aad;
        }
        return aad;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int len) {
        int aad = consumeAad(input, offset, len);
        byte[] out = gcm.update(input, offset + aad, len - aad);
        return out != null ? out : new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException {
        int aad = consumeAad(input, offset, len);
        return len - aad > 0 ? gcm.update(input, offset + aad, len - aad, output, outOffset) : 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
        int aad = input != null ? consumeAad(input, offset, len) : 0;
        return input != null ? gcm.doFinal(input, offset + aad, len - aad) : gcm.doFinal();
    }

    @Override
    protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        int aad = input != null ? consumeAad(input, offset, len) : 0;
        return gcm.doFinal(input != null ? input : new byte[0], offset + aad, len - aad, output, outOffset);
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return gcm.getOutputSize(inputLen);
    }

    @Override
    protected int engineGetBlockSize() {
        return 16;
    }

    @Override
    protected byte[] engineGetIV() {
        return nonce != null ? nonce.clone() : null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return gcm.getParameters();
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!"GCM".equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException(mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"NoPadding".equalsIgnoreCase(padding)) {
            throw new NoSuchPaddingException(padding);
        }
    }
}
