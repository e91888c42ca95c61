// Stand-in for the crypto toolkit's RSA-KEM key wrap cipher (the toolkit is not on any registry):
// RSA-KEM with a key-wrapping scheme as in RFC 5990 / ISO 18033-2. A random z below the modulus n is
// RSA-encrypted (C0, as long as n); the key-encryption key comes from z through the one-step KDF of
// SP 800-56C (hash of a 32-bit counter from 1, z and the other info); C1 is the data wrapped under
// it with AES key wrap (RFC 3394), AES key wrap with padding (RFC 5649) or AES-CCM, all from
// BouncyCastle. The output is C0 || C1.
package com.rsa.crypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;
import org.bouncycastle.crypto.engines.RFC5649WrapEngine;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.BigIntegers;

final class RsaKemKwsCipher extends Cipher {

    private static final String KW = "AESKeyWrapRFC3394";

    private static final String KWP = "AESKeyWrapRFC5649";

    private static final String CCM = "AES/CCM/NoPad";

    private final Provider provider;

    /** the provider of the raw RSA operation */
    private final Provider rsaProvider;

    private final String digest;

    private final String wrap;

    private final ByteArrayOutputStream aad = new ByteArrayOutputStream();

    private int mode;

    private Key key;

    private SecureRandom random;

    private int keyBits;

    private byte[] info;

    private int macLength;

    private byte[] nonce;

    RsaKemKwsCipher(Provider provider, Provider rsaProvider, String digest, String wrap) {
        if (!KW.equals(wrap) && !KWP.equals(wrap) && !CCM.equals(wrap)) {
            throw new NoSuchAlgorithmException("RSA-KEM key wrap " + wrap);
        }
        try {
            MessageDigest.getInstance(CryptoModule.jcaDigest(digest), provider);
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException("RSA-KEM digest " + digest);
        }
        this.provider = provider;
        this.rsaProvider = rsaProvider;
        this.digest = digest;
        this.wrap = wrap;
    }

    /**
     * Inputs: keyBits (the key-encryption key, default 128), info (other info for the KDF); for CCM
     * macLen (bytes, default 16) and nonce (default 12 zero bytes: every wrap has a new key, so a
     * nonce is never used twice under one key).
     */
    @Override
    public void init(int mode, Key key, AlgInputParams params, SecureRandom random) throws CryptoException {
        if (!(key instanceof RSAKey)) {
            throw new CryptoException("Not an RSA key");
        }
        this.mode = mode;
        this.key = key;
        this.random = random != null ? random : new SecureRandom();
        keyBits = intInput(params, "keyBits", 128);
        info = byteInput(params, "info", new byte[0]);
        macLength = intInput(params, "macLen", 16);
        nonce = byteInput(params, "nonce", new byte[12]);
        aad.reset();
    }

    private static int intInput(AlgInputParams params, String name, int defaultValue) {
        Object value = params == null ? null : params.get(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    private static byte[] byteInput(AlgInputParams params, String name, byte[] defaultValue) {
        Object value = params == null ? null : params.get(name);
        return value instanceof byte[] ? (byte[]) value : defaultValue;
    }

    @Override
    public void updateAAD(byte[] data, int offset, int length) throws CryptoException {
        if (!CCM.equals(wrap)) {
            super.updateAAD(data, offset, length);
        }
        aad.write(data, offset, length);
    }

    @Override
    protected byte[] process(byte[] data) throws CryptoException {
        BigInteger n = ((RSAKey) key).getModulus();
        int k = modulusLength();
        try {
            if (mode == ENCRYPT) {
                byte[] z = BigIntegers.asUnsignedByteArray(k,
                        BigIntegers.createRandomInRange(BigInteger.ZERO, n.subtract(BigInteger.ONE), random));
                byte[] c0 = rsa(z, k);
                byte[] c1 = wrap(true, kdf(z), data);
                return org.bouncycastle.util.Arrays.concatenate(c0, c1);
            }
            if (data.length <= k) {
                throw new CryptoException("RSA-KEM ciphertext too short");
            }
            byte[] z = rsa(Arrays.copyOfRange(data, 0, k), k);
            return wrap(false, kdf(z), Arrays.copyOfRange(data, k, data.length));
        } catch (GeneralSecurityException | InvalidCipherTextException e) {
            throw new CryptoException(e.getMessage(), e);
        } finally {
            aad.reset();
        }
    }

    private int modulusLength() {
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    /** Raw RSA with the init key, the result as long as the modulus */
    private byte[] rsa(byte[] input, int length) throws GeneralSecurityException {
        javax.crypto.Cipher raw = javax.crypto.Cipher.getInstance("RSA/ECB/NoPadding", rsaProvider);
        raw.init(mode, key, random);
        return BigIntegers.asUnsignedByteArray(length, new BigInteger(1, raw.doFinal(input)));
    }

    private byte[] kdf(byte[] z) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(CryptoModule.jcaDigest(digest), provider);
        byte[] out = new byte[keyBits / 8];
        for (int counter = 1, done = 0; done < out.length; counter++) {
            md.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8),
                    (byte) counter});
            md.update(z);
            md.update(info);
            byte[] block = md.digest();
            int take = Math.min(block.length, out.length - done);
            System.arraycopy(block, 0, out, done, take);
            done += take;
        }
        return out;
    }

    private byte[] wrap(boolean forWrapping, byte[] kek, byte[] data) throws InvalidCipherTextException {
        KeyParameter keyParameter = new KeyParameter(kek);
        if (CCM.equals(wrap)) {
            AEADBlockCipher ccm = CCMBlockCipher.newInstance(AESEngine.newInstance());
            ccm.init(forWrapping, new AEADParameters(keyParameter, macLength * 8, nonce, aad.toByteArray()));
            byte[] out = new byte[ccm.getOutputSize(data.length)];
            int length = ccm.processBytes(data, 0, data.length, out, 0);
            length += ccm.doFinal(out, length);
            return Arrays.copyOf(out, length);
        }
        Wrapper wrapper = KW.equals(wrap) ? new RFC3394WrapEngine(AESEngine.newInstance())
                : new RFC5649WrapEngine(AESEngine.newInstance());
        wrapper.init(forWrapping, keyParameter);
        return forWrapping ? wrapper.wrap(data, 0, data.length) : wrapper.unwrap(data, 0, data.length);
    }

    @Override
    public int getBlockSize() {
        return 0;
    }

    /** Wrapping adds at most 16 bytes (an AES-KWP pad and its check block, or a CCM tag). */
    @Override
    public int getOutputSize(int inputLength) {
        return mode == ENCRYPT ? modulusLength() + inputLength + 16 : inputLength;
    }
}
