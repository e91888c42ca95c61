// Stand-in for the crypto toolkit's JSAFE_SecureRandom (the toolkit is not on any registry): a
// SecureRandom whose named generators are BouncyCastle's SP 800-90A DRBGs, seeded from the
// platform's SecureRandom.
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

public class JSAFE_SecureRandom extends SecureRandom {

    private JSAFE_SecureRandom(SecureRandom drbg) {
        super(new Spi(drbg), null);
    }

    /** CTRDRBG: AES-256 CTR_DRBG; HMACDRBG256: HMAC_DRBG with SHA-256. There is one device. */
    public static JSAFE_SecureRandom getInstance(String algorithm, String device) throws NoSuchAlgorithmException {
        SecureRandom entropy = new SecureRandom();
        SP800SecureRandomBuilder builder = new SP800SecureRandomBuilder(entropy, true);
        byte[] nonce = entropy.generateSeed(16);
        if ("CTRDRBG".equalsIgnoreCase(algorithm)) {
            return new JSAFE_SecureRandom(builder.buildCTR(AESEngine.newInstance(), 256, nonce, false));
        }
        if ("HMACDRBG256".equalsIgnoreCase(algorithm)) {
            return new JSAFE_SecureRandom(builder.buildHMAC(new HMac(SHA256Digest.newInstance()), nonce, false));
        }
        throw new NoSuchAlgorithmException(algorithm + " is not available on " + device);
    }

    private static final class Spi extends SecureRandomSpi {

        private final SecureRandom drbg;

        Spi(SecureRandom drbg) {
            this.drbg = drbg;
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            drbg.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            drbg.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return drbg.generateSeed(numBytes);
        }
    }
}
