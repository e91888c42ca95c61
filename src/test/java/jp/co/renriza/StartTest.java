/*
 * Runs the launcher flow with no server. Each test starts the phone, grants the permission request
 * and reaches the privacy-policy screen, and the @After method exits the phone. Agreeing leads to
 * InitActivity. Back on either screen asks FORMS30_MSG1: YES leaves no activity, and NO stays on
 * the screen. Menu item 0 also closes every screen. The last two tests first exit through that
 * dialog, change stored data, then relaunch from the launcher intent to check how startup handles
 * the changed data.
 */
package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import jp.co.renriza.common.ErrorActivity;
import jp.co.renriza.common.StoragePaths;
import jp.co.renriza.start.Phone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first start and the privacy-policy consent, and the exit and error screens, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * With the system property "screens" set, the phone prints screens to System.out; without it,
     * null is passed.
     */
    private final Phone phone = new Phone(System.getProperty("screens") == null ? null : System.out);

    @After
    public void closeScreens() {
        // This class does not extend PhoneFixture, so it must exit the phone itself after each
        // test.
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
        // Back on the privacy-policy screen, before any consent, asks the same exit question as
        // the registration screen.
        String screen = phone.step("back");
        assertTrue(screen, screen.contains(app.getString(R.string.FORMS30_MSG1)));
        phone.step("button " + app.getString(R.string.YES_BUTTON));
        // A null top activity means the YES answer finished every screen.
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
        // NO dismisses the dialog and leaves the registration screen on top, so a second back asks
        // again.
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
        // Menu item 0 finishes every screen in one step, with no confirmation dialog in between.
        phone.step("menu 0");
        assertNull(phone.top());
    }

    @Test
    public void damagedKeySeedShowsTheErrorScreen() {
        phone.start();
        phone.step("grant");
        phone.step("tap agreeButton");
        phone.step("back");
        // Exiting first makes the relaunch a fresh start while the stored preferences and database
        // remain.
        phone.step("button " + app.getString(R.string.YES_BUTTON));
        // Overwrites STRING_01 in the "common" preferences with a value startup cannot use; commit
        // writes it synchronously before the relaunch reads it.
        app.getSharedPreferences("common", Context.MODE_PRIVATE).edit().putString("STRING_01", "damaged").commit();
        phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(ErrorActivity.class, phone.top().getClass());
    }

    @Test
    public void tokenWithoutCtfDoesNotStopTheRecoveryOfAnother() {
        phone.start();
        phone.step("grant");
        phone.step("tap agreeButton");
        phone.step("back");
        phone.step("button " + app.getString(R.string.YES_BUTTON));
        // a signing token keeps no CTF; a CTF token's CTF gained a trailing "A", so startup tries it without
        String path = new File(app.getApplicationInfo().dataDir, StoragePaths.otpDbPath).getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
            // Both rows start with broken_data_flg 0: the first has modes '1' and no ctf, the
            // second has modes '0' and ctf 'A'; try-with-resources closes the database before
            // startup opens it.
            db.execSQL("INSERT INTO token_info (use_auth_mode, provide_auth_mode, broken_data_flg) VALUES ('1', '1', 0)");
            db.execSQL("INSERT INTO token_info (use_auth_mode, provide_auth_mode, ctf, broken_data_flg)"
                    + " VALUES ('0', '0', 'A', 0)");
        }
        // The launch returns the text of the screen that startup ends on.
        String screen = phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // both are flagged broken (neither is a full record) and the start goes on to say so
        assertTrue(screen, screen.contains(app.getString(R.string.FORMS00_MSG4)));
    }
}
