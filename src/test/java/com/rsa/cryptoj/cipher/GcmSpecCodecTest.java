/*
 * Round-trips a GCM parameter spec through GcmSpecCodec. The decoded spec is compared by its JCE
 * AlgorithmParameters encoding, because GCMParameterSpec does not override equals.
 */
package com.rsa.cryptoj.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.AlgorithmParameters;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.GCMParameterSpec;

import org.junit.Test;

public class GcmSpecCodecTest {

    private static byte[] jceEncoding(AlgorithmParameterSpec spec) throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("GCM");
        params.init(spec);
        return params.getEncoded();
    }

    @Test
    public void decodedSpecHasTheJceEncodingOfTheOriginal() throws Exception {
        GCMParameterSpec spec = new GCMParameterSpec(96, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        byte[] encoded = GcmSpecCodec.encodeGcmSpec(spec);
        // With a 12-byte IV the encoding is 21 bytes, and its first byte holds the IV length, 12.
        assertEquals(1 + 8 + 12, encoded.length);
        assertEquals(12, encoded[0]);
        assertArrayEquals(jceEncoding(spec), jceEncoding(GcmSpecCodec.decodeGcmSpec(encoded)));
    }
}
