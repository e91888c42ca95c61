/*
 * Generates DSA domain parameters with BouncyCastle and checks that JSAFE_VerifyPQG accepts them
 * from their seed, then refuses them once g, p or the seed is changed. One test uses FIPS 186-3
 * generation with SHA-256 and a generator index, the other the FIPS 186-2 style generator.
 */
package com.rsa.jsafe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAParameterGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.junit.Test;

public class JsafeVerifyPqgTest {

    /**
     * Big-endian two's-complement bytes: a value with its top bit set gains a leading zero byte,
     * which is passed to the verifier unchanged.
     */
    private static byte[] bytes(BigInteger value) {
        return value.toByteArray();
    }

    @Test
    public void fips186v3ParamsFromBouncyCastleVerify() {
        DSAParametersGenerator generator = new DSAParametersGenerator(new SHA256Digest());
        // 1024-bit p, 160-bit q, certainty 80 and generator index 1; the verifier is then given 1
        // as its index.
        generator.init(new DSAParameterGenerationParameters(1024, 160, 80, new SecureRandom(), 1));
        DSAParameters params = generator.generateParameters();
        byte[] seed = params.getValidationParameters().getSeed();
        BigInteger p = params.getP();
        BigInteger g = params.getG();
        byte[] q = bytes(params.getQ());

        assertTrue(JSAFE_VerifyPQG.verifyPQGParams(seed, bytes(p), q, bytes(g), 1, JSAFE_VerifyPQG.DIGEST_SHA256));
        // g^2 is in the subgroup too, but it is not the generator made from the seed and index
        assertFalse(JSAFE_VerifyPQG.verifyPQGParams(seed, bytes(p), q, bytes(g.modPow(BigInteger.valueOf(2), p)), 1,
                JSAFE_VerifyPQG.DIGEST_SHA256));
        // p + 2 stays odd but is no longer the p the seed produces.
        assertFalse(JSAFE_VerifyPQG.verifyPQGParams(seed, bytes(p.add(BigInteger.valueOf(2))), q, bytes(g), 1,
                JSAFE_VerifyPQG.DIGEST_SHA256));
    }

    @Test
    public void fips186v2ParamsFromBouncyCastleVerify() {
        DSAParametersGenerator generator = new DSAParametersGenerator();
        generator.init(1024, 80, new SecureRandom());
        DSAParameters params = generator.generateParameters();
        byte[] seed = params.getValidationParameters().getSeed();
        byte[] p = bytes(params.getP());
        byte[] q = bytes(params.getQ());
        byte[] g = bytes(params.getG());

        // 1024 matches the p length the generator was given.
        assertTrue(JSAFE_VerifyPQG.verifyPQGParams(seed, p, 1024, q, g, null, 0));
        assertTrue(JSAFE_VerifyPQG.verifyX942DHParams(seed, p, q, g, 0));
        // Flipping one bit of the seed changes the p and q it regenerates, so they no longer
        // match.
        seed[seed.length - 1] ^= 1;
        assertFalse(JSAFE_VerifyPQG.verifyPQGParams(seed, p, 1024, q, g, null, 0));
    }
}
