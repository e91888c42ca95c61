package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import jp.co.renriza.common.ErrorActivity;
import jp.co.renriza.start.Phone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1 (first start and the privacy-policy consent) and J17 (exit and error screens), from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(System.getProperty("screens") == null ? null : System.out);

    @After
    public void closeScreens() {
        phone.exit();
    }

    @Test
    public void firstStartAgreedGoesToTokenRegistration() {
        phone.start();
        phone.step("grant");
        assertEquals(PrivacyPolicyActivity.class, phone.top().getClass());
        phone.step("tap agreeButton");
        assertEquals(InitActivity.class, phone.top().getClass());
    }

    @Test
    public void consentDeclinedExits() {
        phone.start();
        phone.step("grant");
        String screen = phone.step("back");
        assertTrue(screen, screen.contains(app.getString(R.string.FORMS30_MSG1)));
        phone.step("button " + app.getString(R.string.YES_BUTTON));
        assertNull(phone.top());
    }

    @Test
    public void backAsksBeforeExiting() {
        phone.start();
        phone.step("grant");
        phone.step("tap agreeButton");
        String screen = phone.step("back");
        assertTrue(screen, screen.contains(app.getString(R.string.FORMS30_MSG1)));
        phone.step("button " + app.getString(R.string.NO_BUTTON));
        assertEquals(InitActivity.class, phone.top().getClass());
        phone.step("back");
        phone.step("button " + app.getString(R.string.YES_BUTTON));
        assertNull(phone.top());
    }

    @Test
    public void exitMenuItemClosesEveryScreen() {
        phone.start();
        phone.step("grant");
        phone.step("tap agreeButton");
        phone.step("menu 0");
        assertNull(phone.top());
    }

    @Test
    public void damagedKeySeedShowsTheErrorScreen() {
        phone.start();
        phone.step("grant");
        phone.step("tap agreeButton");
        phone.step("back");
        phone.step("button " + app.getString(R.string.YES_BUTTON));
        app.getSharedPreferences("common", Context.MODE_PRIVATE).edit().putString("STRING_01", "damaged").commit();
        phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(ErrorActivity.class, phone.top().getClass());
    }
}
