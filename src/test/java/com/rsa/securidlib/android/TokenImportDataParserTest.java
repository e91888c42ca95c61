/*
 * Checks reading CTF data, a CTKIP URL and an activation code out of an import link's query, and
 * reading version-2 token metadata back through TokenMetadata2.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertEquals;

import com.rsa.mfasecuridlib.internal.TokenMetadata2;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// the app (MyApplication, named by the manifest) is not on the build yet
@Config(application = android.app.Application.class)
public class TokenImportDataParserTest {

    @Test
    public void importLinkQueryGivesCtfDataUrlAndActivationCode() {
        // The value comes back still percent-encoded (%2B stays as is), and it is found even after
        // another parameter.
        assertEquals("2000%2B11", TokenImportDataParser.getCtfDataFromQuery("x=1&ctfData=2000%2B11"));
        String ctkip = "scheme=https&url=ctkip.example/securid/ctkip%3Fa%3D1&activationCode=123456";
        // The expected URL joins the scheme parameter, "://" and the url parameter decoded, %3F to
        // ? and %3D to =.
        assertEquals("https://ctkip.example/securid/ctkip?a=1", TokenImportDataParser.getCktipUrlFromQuery(ctkip));
        assertEquals("123456", TokenImportDataParser.getCtkipActCodeDataFromQuery(ctkip));
        // With no scheme parameter, a url that holds its own scheme comes back unchanged.
        assertEquals("http://h/p", TokenImportDataParser.getCktipUrlFromQuery("url=http://h/p&activationCode=1"));
    }

    @Test
    public void version2MetadataReadsBackThroughTokenMetadata2() throws Exception {
        TokenMetadata meta = new TokenMetadata("nick", "000123456789", 10L, 20L, 8, 60, 1, 31, "bind", 4, 5, 2, 30L, 1, 0);
        // Read back by position: the fourth argument (20L) as expiry, the fifth (8) as flags, the
        // eighth (31) as digits and the ninth as deviceId.
        TokenMetadata2 v2 = new TokenMetadata2(meta.serializeV2());
        assertEquals("nick", v2.label);
        assertEquals("000123456789", v2.serialNumber);
        assertEquals(8, v2.flags);
        assertEquals(31, v2.digits);
        assertEquals(20L, v2.expiry);
        assertEquals("bind", v2.deviceId);
    }
}
