package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HexFormat;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.TabActivity;
import jp.co.renriza.utils.TokenDataHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.natives.ShadowCipherUtils;

/**
 * The provisioning link (a VIEW intent whose param is sealed with the link key) brings the
 * service id and user id to the registration screen (no token yet) or to AddTokenActivity (J3);
 * with two tokens the select screen and the select tab pick one (J5), whose OTP the server accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends PhoneFixture {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The link for "serviceId,userId": as CipherUtils.initParamDecrypt reads it, four characters
     * of noise after every eight (clearNoise), AES/ECB/PKCS5 under the link key, in hex.
     */
    private String link(String serviceId, String userId) throws Exception {
        String text = serviceId + "," + userId;
        StringBuilder noisy = new StringBuilder();
        for (int i = 0; i < text.length(); i += 8) {
            noisy.append(text, i, Math.min(i + 8, text.length()));
            if (text.length() - i > 8) {
                noisy.append("~~~~");
            }
        }
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ShadowCipherUtils.INIT_PARAM_KEY, "AES"));
        return "link " + app.getString(R.string.link_scheme) + "://" + app.getString(R.string.link_host) + "?param="
                + HexFormat.of().formatHex(aes.doFinal(noisy.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private String shown() {
        return ((TextView) phone.top().findViewById(R.id.S10_tv_otp)).getText().toString();
    }

    /** The app's first start is the link: consent, then user01's token of 10000001 added. */
    private void firstTokenFromTheLink() throws Exception {
        phone.steps(link("10000001", "user01"), "grant", "tap agreeButton");
        assertEquals(InitActivity.class, phone.top().getClass());
        // the ids came with the link: only the password is asked for
        assertEquals(View.GONE, phone.top().findViewById(R.id.S24_et_service_id).getVisibility());
        phone.steps("type S24_et_use_password pass0001", "tap S24_checkbox", "tap S24_btn_send");
        assertEquals(AddTokenActivity.AddTokenCompActivity.class, phone.top().getClass());
        assertEquals("10000001", String.valueOf(TokenDataHelper.getTokenDetailList().get(0).getServiceId()));
    }

    @Test
    public void linkWithoutATokenAddsTheFirstOne() throws Exception {
        firstTokenFromTheLink();
        // the same service and user again: refused
        String screen = phone.step(link("10000001", "user01"));
        assertTrue(screen, screen.contains(app.getString(R.string.SEH_ET5_A916)));
        // a param not sealed with the link key
        screen = phone.step("link " + app.getString(R.string.link_scheme) + "://" + app.getString(R.string.link_host)
                + "?param=00112233445566778899aabbccddeeff");
        assertTrue(screen, screen.contains(app.getString(R.string.SEH_ET6_A999)));
        assertEquals(1, TokenDataHelper.getTokenDetailList().size());
    }

    @Test
    public void linkWithATokenOpensAddTokenActivityThenEitherTokenIsSelected() throws Exception {
        firstTokenFromTheLink();
        phone.steps("tap SMS_btn_main", "type S28_after_edit Bank", "tap S28_btn_regist", link("99000001", "user01"));
        assertEquals(AddTokenActivity.class, phone.top().getClass());
        String screen = phone.steps("tap S24_checkbox", "tap S24_btn_send");
        assertTrue(screen, screen.contains(MessageFormat.format(app.getString(R.string.SEH_ET5_A001), "A911")));
        phone.steps("button OK", "type S24_et_use_password pass9901", "tap S24_btn_send");
        assertEquals(AddTokenActivity.AddTokenCompActivity.class, phone.top().getClass());
        phone.steps("tap SMS_btn_main", "type S28_after_edit Sec", "tap S28_btn_regist");
        // Two tokens, the select screen
        assertEquals(SelectTokenActivity.class, phone.top().getClass());
        List<TokenInfo> tokens = TokenDataHelper.getTokenDetailList();
        assertEquals(2, tokens.size());
        phone.step("item S23_list_View 1");
        // no PIN for 99000001: straight to the OTP tab of the second token
        assertEquals(TabActivity.class, phone.top().getClass());
        MyApplication appObj = (MyApplication) phone.top().getApplication();
        assertEquals(tokens.get(1).getSerialNumber(), appObj.getSelectedTokenInfo().getSerialNumber());
        assertTrue(server.verify("99000001", "user01", shown()));
        // the select tab: the first token asks for its PIN, then shows its OTP
        phone.steps("item tabs 1", "item S23_list_View 0");
        assertEquals(InputPinActivity.class, phone.top().getClass());
        phone.steps("type input_pin_et_pin 1234", "tap input_pin_btn_decide");
        assertEquals(TabActivity.class, phone.top().getClass());
        assertEquals(tokens.get(0).getSerialNumber(), appObj.getSelectedTokenInfo().getSerialNumber());
        // the PIN and the tokencode, as the server knows them
        assertTrue(server.verify("10000001", "user01", shown()));
    }
}
