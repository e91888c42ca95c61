/*
 * Registers user03's token, whose expiry falls within the check days, so entering PIN 1234 leads
 * to the update screen instead of the OTP tab. addToken returns the stored token before any choice
 * is made, so tests can compare against it. Accepting must replace the single token, in the app's
 * list and in the SecurID library, with one that has a new serial and a later expiry, after which
 * the OTP tab opens. Choosing later must keep the old token and move its update-check start date
 * past now.
 */
package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.TabActivity;
import jp.co.renriza.utils.TokenDataHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The token of user03 ends within the check days, so the update screen follows the PIN. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBeforeExpiryTest extends PhoneFixture {

    private TokenInfo addToken() throws Exception {
        phone.start();
        phone.addFirstToken("10000001", "user03", "pass0003", "Bank");
        phone.steps("type input_pin_et_pin 1234", "tap input_pin_btn_decide");
        assertEquals(UpdateBeforeExpiredActivity.class, phone.top().getClass());
        // Taken before the choice, this snapshot keeps the old serial and expiry for comparison
        // after the update.
        return TokenDataHelper.getTokenDetailList().get(0);
    }

    @Test
    public void tokenIsReplacedByTheIssuedOne() throws Exception {
        TokenInfo old = addToken();
        phone.step("tap S51_btn_ok");
        assertEquals(UpdateBeforeExpiredActivity.CompleteUpdateBeforeExpiredActivity.class, phone.top().getClass());
        List<TokenInfo> tokens = TokenDataHelper.getTokenDetailList();
        assertEquals(1, tokens.size());
        TokenInfo issued = tokens.get(0);
        assertNotEquals(old.getSerialNumber(), issued.getSerialNumber());
        // The issued token must end later than the old one; otherwise the OTP tab would ask for an
        // update again.
        assertTrue(issued.getExpirationDate().after(old.getExpirationDate()));
        List<String> inLibrary = new ArrayList<>();
        // Collections.list turns the library's enumeration into a list; equality with a one-item
        // list proves the library holds the issued serial and nothing else, so the old token was
        // removed there too.
        for (TokenMetadata m : Collections.list(new AndroidSecurIDLib(phone.top()).getTokenList())) {
            inLibrary.add(m.getSerialNumber());
        }
        assertEquals(List.of(issued.getSerialNumber()), inLibrary);
        // the new token is far from its end: the OTP tab shows
        phone.step("tap SMS_btn_main");
        assertEquals(TabActivity.class, phone.top().getClass());
        assertNotNull(phone.top().findViewById(R.id.S10_tv_otp));
    }

    @Test
    public void laterPostponesTheCheck() throws Exception {
        TokenInfo old = addToken();
        phone.step("tap S51_btn_cancel");
        // the OTP tab checks the expiry again when it is picked
        phone.step("item tabs 0");
        phone.step("item tabs 2");
        assertEquals(TabActivity.class, phone.top().getClass());
        assertNotNull(phone.top().findViewById(R.id.S10_tv_otp));
        TokenInfo kept = TokenDataHelper.getTokenDetailList().get(0);
        assertEquals(old.getSerialNumber(), kept.getSerialNumber());
        // The postponed check date lies in the future, which is why picking the tab again did not
        // reopen the update screen.
        assertTrue(kept.getCtfUpdateCheckStartDate().after(new Date()));
    }
}
