/*
 * Adds and renames tokens from the settings tab. toTheSettingsAddScreen gives every test the same
 * start: user01's token named "Bank", the OTP tab opened with PIN 1234, then the settings add
 * screen with service 10000001 and user04's id filled in and the box ticked. Each test then types
 * the password. The add test checks that a wrong password stores nothing and the right one reaches
 * the completion screen with two tokens. The rename test checks that two refused names leave "Sub"
 * in place before "Main" is kept.
 */
package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.text.MessageFormat;
import jp.co.renriza.utils.TokenDataHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Adding and naming tokens in the settings tab: a second token added with AddTokenFragment, a token renamed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTokenTest extends PhoneFixture {

    private final Context app = RuntimeEnvironment.getApplication();

    /** user01's token "Bank" on the OTP tab, then the settings tab's add screen with user04's ids. */
    private void toTheSettingsAddScreen() {
        phone.start();
        phone.addFirstToken("10000001", "user01", "pass0001", "Bank");
        phone.steps("type input_pin_et_pin 1234", "tap input_pin_btn_decide", "item tabs 0",
                "tap S11_btn_add_token", "type S24_et_service_id 10000001", "type S24_et_user_id user04",
                "tap S24_checkbox");
    }

    @Test
    public void secondTokenIsAddedFromTheSettingsTab() throws Exception {
        toTheSettingsAddScreen();
        String screen = phone.steps("type S24_et_use_password wrong0004", "tap S24_btn_send");
        // The wrong password is refused with the message formatted with its code, and the list
        // still holding one token shows the failed attempt stored nothing.
        assertTrue(screen, screen.contains(MessageFormat.format(app.getString(R.string.SEH_ET1_A002), "S0A2")));
        assertEquals(1, TokenDataHelper.getTokenDetailList().size());
        // "button OK" closes the error; the service and user ids stay filled, so only the password
        // is typed again.
        phone.steps("button OK", "type S24_et_use_password pass0004", "tap S24_btn_send");
        assertEquals(AddTokenActivity.AddTokenCompActivity.class, phone.top().getClass());
        assertEquals(2, TokenDataHelper.getTokenDetailList().size());
    }

    @Test
    public void renameInTheSettingsRefusesTheOtherTokensNameAndInvalidCharacters() throws Exception {
        toTheSettingsAddScreen();
        // user04's token "Sub", chosen on the select screen, renamed in the settings tab
        phone.steps("type S24_et_use_password pass0004", "tap S24_btn_send", "tap SMS_btn_main",
                "type S28_after_edit Sub", "tap S28_btn_regist", "item S23_list_View 1", "type input_pin_et_pin 4321",
                "tap input_pin_btn_decide", "item tabs 0", "tap S11_btn_change_custom_name");
        // "Bank" is already the name of the first token, so reusing it for the second must be
        // refused with FORMS28_MSG2.
        String screen = phone.steps("type S28_after_edit Bank", "tap S28_btn_regist");
        assertTrue(screen, screen.contains(app.getString(R.string.FORMS28_MSG2)));
        // "A&B" contains a character the name check rejects, giving the SEH_ET5_A921 message.
        screen = phone.steps("button OK", "type S28_after_edit A&B", "tap S28_btn_regist");
        assertTrue(screen, screen.contains(app.getString(R.string.SEH_ET5_A921)));
        // Neither refusal changed anything: the second entry in the list still holds "Sub".
        assertEquals("Sub", TokenDataHelper.getTokenDetailList().get(1).getCustomName());
        phone.steps("button OK", "type S28_after_edit Main", "tap S28_btn_regist");
        // back on the settings list
        assertNotNull(phone.top().findViewById(R.id.S11_btn_change_custom_name));
        // The accepted name replaces "Sub" in the stored second entry.
        assertEquals("Main", TokenDataHelper.getTokenDetailList().get(1).getCustomName());
    }
}
