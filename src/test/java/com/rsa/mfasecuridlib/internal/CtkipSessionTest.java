/*
 * Checks the client's handling of the last CT-KIP message. CtkipSession passes a ServerFinished to
 * XmlCodec, which checks its MAC and keeps the token key and token parameters. The test fills the
 * codec's nonces and modulus by hand and derives the expected key and MAC itself with
 * CmacCalculator. It then sends the message twice: once intact, and once with one bit of the MAC
 * flipped.
 */
package com.rsa.mfasecuridlib.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.rsa.mfasecuridlib.exception.CtkipException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// MyApplication (the manifest's) does not compile yet
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CtkipSessionTest {

    /**
     * NO_WRAP keeps the Base64 text on one line so it can sit inside an XML element.
     */
    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Joins three arrays in order. The MAC input below passes an empty array as the third part.
     */
    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        byte[] r = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        System.arraycopy(c, 0, r, a.length + b.length, c.length);
        return r;
    }

    // a ServerFinished as the CT-KIP server sends it, with the MAC made from the token key both
    // sides derive; the client must accept it and keep the key, and refuse a wrong MAC
    private static String serverFinished(byte[] mac) {
        // The inner message carries the serial as Base64, key id 7, an 8-digit decimal code and a
        // 60-second time step. These come back as the codec fields asserted below.
        String finished = "<ServerFinished Status=\"Success\"><TokenID>" + b64("000123456789".getBytes())
                + "</TokenID><KeyID>" + b64(new byte[] {7}) + "</KeyID><KeyExpiryDate>2030-01-01T00:00:00Z</KeyExpiryDate>"
                + "<OTPFormat>Decimal</OTPFormat><OTPLength>8</OTPLength><OTPMode><Time TimeInterval=\"60\"/></OTPMode>"
                + "<Mac>" + b64(mac) + "</Mac></ServerFinished>";
        // The whole ServerFinished is Base64-encoded again inside Response, so the session has two
        // layers to unwrap.
        return "<ClientResponse><Response>" + b64(finished.getBytes(StandardCharsets.UTF_8)) + "</Response></ClientResponse>";
    }

    @Test
    public void serverFinishedWithTheRightMacGivesTheTokenKeyAndAWrongOneIsRefused() throws Exception {
        CryptoProviders.initFips(RuntimeEnvironment.getApplication());
        XmlCodec codec = new XmlCodec(new RsaBlockEncryptor());
        // The codec is set up directly rather than through the earlier message exchange. The
        // nonces and modulus set here are exactly the inputs of the key derivation below.
        codec.state = 1;
        codec.serverNonce = new byte[16];
        codec.modulusBytes = new byte[128];
        codec.modulusBytes[0] = (byte) 0xC3;
        // The token key is CMAC keyed with clientNonce over modulus, then "Key generation", then
        // the zero server nonce. The MAC is CMAC under that key over "MAC 2 Computation" followed
        // by clientNonce. clientNonce is never set in the test, so it holds whatever XmlCodec's
        // constructor gave it.
        byte[] key = CmacCalculator.calculateCmac(codec.clientNonce,
                concat(codec.modulusBytes, "Key generation".getBytes(), codec.serverNonce));
        byte[] mac = CmacCalculator.calculateCmac(key,
                concat("MAC 2 Computation".getBytes(), codec.clientNonce, new byte[0]));

        CtkipSession session = new CtkipSession(codec);
        // A null return means nothing further is sent back to the server after an accepted
        // ServerFinished.
        assertNull(session.processIncomingPacket(serverFinished(mac)));
        assertEquals(0, codec.dspCode);
        assertNotNull(codec.tokenKey);
        assertEquals(8, codec.otpLength);
        assertEquals(60, codec.otpTimeInterval);
        assertEquals("000123456789", new String(codec.tokenId));

        // Flipping one bit in the fourth MAC byte must raise status 2311. The token key stored
        // from the first message must also be cleared.
        mac[3] ^= 1;
        try {
            session.processIncomingPacket(serverFinished(mac));
            fail();
        } catch (CtkipException e) {
            assertEquals(2311, e.getStatus());
            assertNull(codec.tokenKey);
        }
    }
}
