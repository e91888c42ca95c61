/*
 * Deletes tokens from the settings tab and checks which screen the app moves to. It also checks
 * what is left in both the app's token data and the library's token list.
 */
package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import jp.co.renriza.utils.TokenDataHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A token deleted from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTokenTest extends PhoneFixture {

    /** Adds user01's token and opens the settings tab. */
    private void openSettings() {
        phone.start();
        phone.addFirstToken("10000001", "user01", "pass0001", "Bank");
        // Confirms user01's PIN 1234 and opens the first tab, where the settings buttons are.
        phone.steps("type input_pin_et_pin 1234", "tap input_pin_btn_decide", "item tabs 0");
    }

    @Test
    public void lastTokenGoneLeadsToRegistration() throws Exception {
        openSettings();
        // Opens the delete list, picks the only token and confirms the deletion.
        phone.steps("tap S11_btn_delete_token", "item S26_list_view 0", "tap S25_btn_delete");
        assertEquals(DeleteTokenConfActivity.AllTokenDeletedActivity.class, phone.top().getClass());
        // Both stores are checked: the app's token details and the library's token list must each
        // be empty.
        assertEquals(0, TokenDataHelper.getTokenDetailList().size());
        assertFalse(new AndroidSecurIDLib(phone.top()).getTokenList().hasMoreElements());
        phone.step("tap SMS_btn_main");
        assertEquals(InitActivity.class, phone.top().getClass());
    }

    @Test
    public void withATokenLeftTheSelectScreenShows() throws Exception {
        openSettings();
        // A second token for service 99000001 is added and named "Sec". It becomes the second list
        // entry, which the following steps select and delete.
        phone.steps("tap S11_btn_add_token", "type S24_et_service_id 99000001", "type S24_et_user_id user01",
                "type S24_et_use_password pass9901", "tap S24_checkbox", "tap S24_btn_send", "tap SMS_btn_main",
                "type S28_after_edit Sec", "tap S28_btn_regist");
        // the second token is selected and deleted
        phone.steps("item S23_list_View 1", "item tabs 0", "tap S11_btn_delete_token", "item S26_list_view 1",
                "tap S25_btn_delete");
        assertEquals(SelectTokenActivity.class, phone.top().getClass());
        assertEquals(1, TokenDataHelper.getTokenDetailList().size());
        // Only the first token is left, still carrying the name Bank given when it was added.
        assertEquals("Bank", TokenDataHelper.getTokenDetailList().get(0).getCustomName());
    }
}
