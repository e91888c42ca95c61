/*
 * Checks that the offset passed to OtpGenerator selects a later time step. The code for offset 1
 * must equal the code computed from a clock one 60-second interval later. tokencode sets up a
 * generator with length, interval, an aligned IsoTime clock, algorithm 1, a serial and a fixed
 * 16-byte seed, then computes the code.
 */
package com.rsa.mfasecuridlib.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// MyApplication (the manifest's) does not compile yet
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtpGeneratorTest {

    private static final byte[] SEED = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    // the steps AndroidSecurIDLib.computeOtp takes for an AES time token
    private static String tokencode(long millis, int offset) {
        OtpGenerator generator = new OtpGenerator();
        generator.setLength(8);
        generator.setInterval(60);
        IsoTime clock = new IsoTime();
        clock.timeMillis = millis;
        // Fields are computed from timeMillis before alignToInterval. The codes at 5 s and 59 s
        // must then match, so alignment takes both times to the same interval start.
        clock.computeFields();
        clock.alignToInterval(60);
        generator.setTime(clock);
        generator.setAlgorithm(1);
        generator.setSerialNumber("000123456789");
        generator.setSeed(SEED);
        return generator.computeCode(offset);
    }

    @Test
    public void nextTokencodeIsTheTokencodeOfTheNextInterval() throws Exception {
        CryptoProviders.initFips(RuntimeEnvironment.getApplication());
        // 1,700,000,040,000 ms is exactly 28,333,334 intervals of 60,000 ms. So +5 s and +59 s
        // share an interval, and +60 s starts the next one.
        long start = 1_700_000_040_000L; // the start of a 60 s interval
        String now = tokencode(start + 5_000L, 0);
        assertTrue(now, now.matches("[0-9]{8}"));
        assertEquals(now, tokencode(start + 59_000L, 0));
        String next = tokencode(start + 5_000L, 1);
        assertEquals(tokencode(start + 60_000L, 0), next);
        // Fails if the offset were ignored, since next would then equal now.
        assertNotEquals(now, next);
    }
}
