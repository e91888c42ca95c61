/*
 * Compares JSAFE_MAC HMAC output with the JCE Mac and checks its state rules. Clones run on their
 * own, update before init and a second final are refused, and mode 0 limits key length.
 */
package com.rsa.jsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rsa.jsafe.crypto.CryptoJ;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class JsafeMacTest {

    /**
     * Twenty ASCII bytes, used as the HMAC key on both the JSAFE and JCE side.
     */
    private static final byte[] KEY = "0123456789abcdef0123".getBytes(StandardCharsets.US_ASCII);

    /**
     * Nineteen bytes, fed below as 4 plus 15.
     */
    private static final byte[] DATA = "The quick brown fox".getBytes(StandardCharsets.US_ASCII);

    /**
     * Builds the key from the MAC's own blank key, filled with all of data.
     */
    private static JSAFE_SecretKey keyFor(JSAFE_MAC mac, byte[] data) {
        JSAFE_SecretKey key = mac.getBlankKey();
        key.setKeyData(data, 0, data.length);
        return key;
    }

    @Test
    public void macEqualsJceHmacAndVerifies() throws Exception {
        // no module on the Native device: the search moves on to Java
        JSAFE_MAC mac = JSAFE_MAC.getInstance("HMAC/SHA256", "Native,Java");
        JSAFE_SecretKey key = keyFor(mac, KEY);
        mac.macInit(key, null);
        mac.macUpdate(DATA, 0, 4);
        // a clone goes on by itself: what it is fed does not reach the original
        JSAFE_MAC copy = (JSAFE_MAC) mac.clone();
        // The clone gets bytes 0 to 3 again; if that reached mac, its result would cover 23 bytes
        // and differ from the JCE value.
        copy.macUpdate(DATA, 0, 4);
        mac.macUpdate(DATA, 4, DATA.length - 4);
        byte[] value = mac.macFinal();

        Mac jce = Mac.getInstance("HmacSHA256");
        jce.init(new SecretKeySpec(KEY, "HmacSHA256"));
        assertArrayEquals(jce.doFinal(DATA), value);
        // The device that actually served the request after the Native entry was passed over.
        assertEquals("Java", mac.getDevice());

        mac.verifyInit(key, null);
        mac.verifyUpdate(DATA, 0, DATA.length);
        assertTrue(mac.verifyFinal(value, 0, value.length));
        value[0] ^= 1;
        // Restarts verification without passing the key again.
        mac.verifyReInit();
        mac.verifyUpdate(DATA, 0, DATA.length);
        assertFalse(mac.verifyFinal(value, 0, value.length));
    }

    @Test
    public void berAlgorithmIdDevicesAndStates() throws Exception {
        byte[] der = JSAFE_MAC.getInstance("HMAC/SHA1", "Java").getDERAlgorithmID();
        JSAFE_MAC mac = JSAFE_MAC.getInstance(der, 0, "Java");
        assertEquals("SHA1", mac.getDigestAlgorithm());
        // The BER walk from offset 0 ends at der.length, so the algorithm ID fills the whole
        // array.
        assertEquals(der.length, JSAFE_MAC.getNextBEROffset(der, 0));
        // HMAC-SHA1 output length in bytes.
        assertEquals(20, mac.getMACSize());
        // NONE ends the device search
        assertThrows(JSAFE_UnimplementedException.class, () -> JSAFE_MAC.getInstance("HMAC/SHA1", "None,Java"));
        // mac was made from the DER form and has no key yet, so an update is refused.
        assertThrows(JSAFE_InvalidUseException.class, () -> mac.macUpdate(DATA, 0, DATA.length));
        mac.macInit(keyFor(mac, KEY), null);
        mac.macFinal();
        // After macFinal a new macInit is needed before another final.
        assertThrows(JSAFE_InvalidUseException.class, () -> mac.macFinal());
    }

    @Test
    public void fipsModeRejectsKeysUnder112Bits() throws Exception {
        JSAFE_MAC mac = JSAFE_MAC.getInstance("HMAC/SHA256", "Java");
        // In mode 0 a 13-byte key (104 bits) is expected to be refused and a 14-byte key (112
        // bits) accepted. The finally block sets mode 1 even if an assertion fails, so later tests
        // do not run in mode 0.
        CryptoJ.setMode(0);
        try {
            assertThrows(JSAFE_InvalidKeyException.class, () -> mac.macInit(keyFor(mac, new byte[13]), null));
            mac.macInit(keyFor(mac, new byte[14]), null);
        } finally {
            CryptoJ.setMode(1);
        }
    }
}
