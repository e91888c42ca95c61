// Stand-in for the crypto toolkit's RSA module cipher (the toolkit is not on any registry): hands
// on to the JCE's "RSA/ECB/..." ciphers. The SSL padding (PKCS #1 block 2 whose last eight padding
// bytes are 03, the SSL 2 rollback mark) is added here around a raw RSA operation.
package com.rsa.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.util.BigIntegers;

final class JceRsaCipher extends Cipher {

    private final javax.crypto.Cipher cipher;

    private final boolean sslPad;

    /** OAEP digest and MGF1 digest, null for the other paddings */
    private final String[] oaep;

    private int mode;

    private int modulusLength;

    private SecureRandom random;

    /** padding: what follows "RSA/": PKCS1, PKCS1Padding, NoPad, PKCS1BlockSSLPad, OAEP/d/MGF1/d */
    JceRsaCipher(Provider provider, String padding) {
        String[] names = padding.split("/");
        String jcePadding;
        if ("PKCS1".equals(padding) || "PKCS1Padding".equals(padding)) {
            jcePadding = "PKCS1Padding";
        } else if ("NoPad".equals(padding) || "PKCS1BlockSSLPad".equals(padding)) {
            jcePadding = "NoPadding";
        } else if (names.length == 4 && "OAEP".equals(names[0]) && "MGF1".equals(names[2])) {
            jcePadding = "OAEPPadding";
        } else {
            throw new NoSuchAlgorithmException("RSA/" + padding);
        }
        sslPad = "PKCS1BlockSSLPad".equals(padding);
        oaep = "OAEPPadding".equals(jcePadding) ? new String[] {names[1], names[3]} : null;
        try {
            cipher = javax.crypto.Cipher.getInstance("RSA/ECB/" + jcePadding, provider);
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException("RSA/" + padding + ": " + e.getMessage());
        }
    }

    @Override
    public void init(int mode, Key key, AlgInputParams params, SecureRandom random) throws CryptoException {
        AlgorithmParameterSpec spec = null;
        if (oaep != null) {
            byte[] label = params == null ? null : (byte[]) params.get("pSpecified");
            spec = new OAEPParameterSpec(CryptoModule.jcaDigest(oaep[0]), "MGF1",
                    new MGF1ParameterSpec(CryptoModule.jcaDigest(oaep[1])),
                    label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label));
        }
        this.mode = mode;
        this.random = random != null ? random : new SecureRandom();
        this.modulusLength = key instanceof RSAKey ? (((RSAKey) key).getModulus().bitLength() + 7) / 8 : 0;
        try {
            cipher.init(mode, key, spec, this.random);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }

    @Override
    protected byte[] process(byte[] data) throws CryptoException {
        try {
            if (!sslPad) {
                return cipher.doFinal(data);
            }
            if (mode == ENCRYPT) {
                return cipher.doFinal(sslPad(data));
            }
            return sslUnpad(BigIntegers.asUnsignedByteArray(modulusLength, new BigInteger(1, cipher.doFinal(data))));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }

    /** 00 02, nonzero random padding ending in eight 03 bytes, 00, the data */
    private byte[] sslPad(byte[] data) throws CryptoException {
        int padLength = modulusLength - 3 - data.length;
        if (padLength < 8) {
            throw new CryptoException("Data too long for the RSA key");
        }
        byte[] block = new byte[modulusLength];
        block[1] = 2;
        for (int i = 2; i < 2 + padLength - 8; i++) {
            do {
                block[i] = (byte) random.nextInt(256);
            } while (block[i] == 0);
        }
        Arrays.fill(block, 2 + padLength - 8, 2 + padLength, (byte) 3);
        System.arraycopy(data, 0, block, 3 + padLength, data.length);
        return block;
    }

    private static byte[] sslUnpad(byte[] block) throws CryptoException {
        int zero = 2;
        while (zero < block.length && block[zero] != 0) {
            zero++;
        }
        if (block[0] != 0 || block[1] != 2 || zero - 2 < 8 || zero == block.length) {
            throw new CryptoException("Bad PKCS #1 block");
        }
        return Arrays.copyOfRange(block, zero + 1, block.length);
    }

    @Override
    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    @Override
    public int getOutputSize(int inputLength) {
        return cipher.getOutputSize(inputLength);
    }
}
