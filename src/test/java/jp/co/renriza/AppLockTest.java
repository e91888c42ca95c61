package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.text.MessageFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock code set in the settings is asked for at the next start, until it is turned off. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest extends PhoneFixture {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Leaves the app with BACK and its exit dialog ("はい"), then taps the icon again. */
    private void restart() {
        phone.steps("back", "button " + app.getString(R.string.YES_BUTTON));
        assertEquals(null, phone.top());
        phone.start();
    }

    @Test
    public void lockCodeIsAskedAtTheNextStartUntilTurnedOff() {
        phone.start();
        phone.addFirstToken("10000001", "user01", "pass0001", "Bank");
        phone.steps("type input_pin_et_pin 1234", "tap input_pin_btn_decide", "item tabs 0",
                "tap S11_btn_app_lock", "tap S19_iv_app_lock", "button positive");
        // the confirmation must match
        String screen = phone.steps("type S19_et_app_lock_code 2468", "type S19_et_app_lock_code_conf 2469",
                "tap S19_btn_decide");
        assertTrue(screen, screen.contains(MessageFormat.format(app.getString(R.string.SEH_ET5_A001), "A914")));
        phone.steps("button positive", "type S19_et_app_lock_code_conf 2468", "tap S19_btn_decide");

        restart();
        assertEquals(AppLockActivity.class, phone.top().getClass());
        screen = phone.steps("type app_lock_et_code 1357", "tap app_lock_btn_unlock");
        assertTrue(screen, screen.contains(app.getString(R.string.APP_LOCK_MISMATCH)));
        assertEquals(AppLockActivity.class, phone.top().getClass());
        phone.steps("button positive", "type app_lock_et_code 2468", "tap app_lock_btn_unlock");
        assertEquals(InputPinActivity.class, phone.top().getClass());

        // turned off: the next start asks no code
        phone.steps("type input_pin_et_pin 1234", "tap input_pin_btn_decide", "item tabs 0", "tap S11_btn_app_lock",
                "tap S19_iv_app_lock", "button positive", "tap S19_btn_decide");
        restart();
        assertEquals(InputPinActivity.class, phone.top().getClass());
    }
}
