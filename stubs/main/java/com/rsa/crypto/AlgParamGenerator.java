// Stand-in for the crypto toolkit's DSA parameter generator, verify side (the toolkit is not on any
// registry; the JDK and BouncyCastle only generate). p and q are made again from the seed: with
// SHA1 by FIPS 186-2 appendix 2.2, with other digests by FIPS 186-3 A.1.1.2, and must match. g is
// checked by FIPS 186-3 A.2.4 (made again from seed and index) when a FIPS 186-3 index 0..255 is
// given, else by A.2.2 (2 <= g <= p-1, g^q = 1 mod p).
package com.rsa.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;

import org.bouncycastle.util.BigIntegers;

public class AlgParamGenerator {

    private static final BigInteger ONE = BigInteger.ONE;

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private static final int CERTAINTY = 100;

    private final Provider provider;

    private KeyBuilder.DSAParams params;

    AlgParamGenerator(Provider provider) {
        this.provider = provider;
    }

    /** random is not needed: the checks are deterministic apart from the primality tests */
    public void initVerify(KeyBuilder.DSAParams params, SecureRandom random) {
        this.params = params;
    }

    public boolean verify() {
        KeyBuilder.DSAParams d = params;
        if (d == null || d.p == null || d.q == null || d.g == null || d.seed == null || d.digest == null) {
            return false;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(CryptoModule.jcaDigest(d.digest), provider);
        } catch (GeneralSecurityException e) {
            return false;
        }
        BigInteger p = new BigInteger(1, d.p);
        BigInteger q = new BigInteger(1, d.q);
        BigInteger g = new BigInteger(1, d.g);
        boolean fips186v2 = "SHA1".equals(d.digest);
        int outlen = md.getDigestLength() * 8;
        int bigL = p.bitLength();
        int bigN = q.bitLength();
        int seedLength = d.seed.length;
        if (bigN < 2 || seedLength * 8 < bigN) {
            return false;
        }
        BigInteger seed = new BigInteger(1, d.seed);
        BigInteger u = hash(md, seed, seedLength);
        u = fips186v2 ? u.xor(hash(md, seed.add(ONE), seedLength)) : u.mod(ONE.shiftLeft(bigN - 1));
        if (!u.setBit(bigN - 1).setBit(0).equals(q) || !q.isProbablePrime(CERTAINTY)) {
            return false;
        }
        int n = (bigL - 1) / outlen;
        int b = (bigL - 1) % outlen;
        int limit = fips186v2 ? 4096 : 4 * bigL;
        BigInteger twoQ = q.shiftLeft(1);
        for (int counter = 0, offset = fips186v2 ? 2 : 1; counter < limit; counter++, offset += n + 1) {
            BigInteger w = BigInteger.ZERO;
            for (int j = 0; j <= n; j++) {
                BigInteger v = hash(md, seed.add(BigInteger.valueOf(offset + j)), seedLength);
                w = w.add((j == n ? v.mod(ONE.shiftLeft(b)) : v).shiftLeft(j * outlen));
            }
            BigInteger x = w.setBit(bigL - 1);
            if (x.subtract(x.mod(twoQ).subtract(ONE)).equals(p)) {
                return p.isProbablePrime(CERTAINTY) && checkG(md, p, q, g, fips186v2 ? -1 : d.index, d.seed);
            }
        }
        return false;
    }

    private static boolean checkG(MessageDigest md, BigInteger p, BigInteger q, BigInteger g, int index,
            byte[] seed) {
        if (index < 0 || index > 255) {
            return g.compareTo(TWO) >= 0 && g.compareTo(p) < 0 && g.modPow(q, p).equals(ONE);
        }
        BigInteger e = p.subtract(ONE).divide(q);
        byte[] u = new byte[seed.length + 7];
        System.arraycopy(seed, 0, u, 0, seed.length);
        System.arraycopy(new byte[] {'g', 'g', 'e', 'n', (byte) index}, 0, u, seed.length, 5);
        for (int count = 1; count < 0x10000; count++) {
            u[u.length - 2] = (byte) (count >>> 8);
            u[u.length - 1] = (byte) count;
            BigInteger candidate = new BigInteger(1, md.digest(u)).modPow(e, p);
            if (candidate.compareTo(TWO) >= 0) {
                return candidate.equals(g);
            }
        }
        return false;
    }

    /** Hash of (value mod 2^seedlen) written in seedLength bytes */
    private static BigInteger hash(MessageDigest md, BigInteger value, int seedLength) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(seedLength, value.mod(ONE.shiftLeft(seedLength * 8)));
        return new BigInteger(1, md.digest(bytes));
    }
}
