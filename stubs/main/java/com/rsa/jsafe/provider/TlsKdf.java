/*
 * Stand-in for the Crypto-J TLS key derivation (SecretKeyFactory "KDFTLS10", "KDFTLS12With<hash>"),
 * outside toolkit, not available: the TLS PRF of RFC 2246 5 / RFC 5246 5 over javax.crypto.Mac.
 */
package com.rsa.jsafe.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public abstract class TlsKdf extends SecretKeyFactorySpi {
    private final String hmac;

    TlsKdf(String hmac) {
        this.hmac = hmac;
    }

    public static final class Tls10 extends TlsKdf {
        public Tls10() { super(null); }
    }

    public static final class Tls12Sha256 extends TlsKdf {
        public Tls12Sha256() { super("HmacSHA256"); }
    }

    public static final class Tls12Sha384 extends TlsKdf {
        public Tls12Sha384() { super("HmacSHA384"); }
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof TLSKDFKeyGenSpec)) {
            throw new InvalidKeySpecException("TLSKDFKeyGenSpec expected");
        }
        TLSKDFKeyGenSpec spec = (TLSKDFKeyGenSpec) keySpec;
        byte[] secret = spec.getSecret();
        byte[] seed = new byte[spec.getLabel().length + spec.getSeed().length];
        System.arraycopy(spec.getLabel(), 0, seed, 0, spec.getLabel().length);
        System.arraycopy(spec.getSeed(), 0, seed, spec.getLabel().length, spec.getSeed().length);
        int length = spec.getBits() / 8;
        try {
            byte[] out;
            if (hmac != null) {
                out = pHash(hmac, secret, 0, secret.length, seed, length);
            } else {
                // TLS 1.0/1.1: P_MD5 over the first half of the secret XOR P_SHA1 over the second
                int half = (secret.length + 1) / 2;
                out = pHash("HmacMD5", secret, 0, half, seed, length);
                byte[] sha = pHash("HmacSHA1", secret, secret.length - half, half, seed, length);
                for (int i = 0; i < length; i++) {
                    out[i] ^= sha[i];
                }
            }
            return new SecretKeySpec(out, "TlsKdf");
        } catch (GeneralSecurityException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    private static byte[] pHash(String alg, byte[] secret, int off, int len, byte[] seed, int length)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(secret, off, len, alg));
        byte[] out = new byte[length];
        byte[] a = seed;
        int pos = 0;
        while (pos < length) {
            a = mac.doFinal(a);
            mac.update(a);
            byte[] chunk = mac.doFinal(seed);
            int n = Math.min(chunk.length, length - pos);
            System.arraycopy(chunk, 0, out, pos, n);
            pos += n;
        }
        return out;
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("not supported");
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        throw new InvalidKeyException("not supported");
    }
}
