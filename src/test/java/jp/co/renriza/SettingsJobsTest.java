/*
 * Drives the settings tab of a first token through scripted phone steps and checks each job by the
 * screen text those steps return. Each test begins with openSettings, which adds user01's token
 * for service 10000001, opens the OTP tab with PIN 1234 and then picks tab 0. The PIN test changes
 * the PIN and compares the OTP tab with library codes for the new PIN. The sync test expects the
 * server's confirmation message. The version test compares the screen with the package version,
 * the data file's contact values and the bundled licence text.
 */
package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Properties;
import jp.co.renriza.common.TabActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Change PIN, time sync and version info, from the settings tab of the first token. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends PhoneFixture {

    /**
     * The Robolectric application serves for string lookups, the SecurID library and, through a
     * cast, the selected token.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Adds user01's token, opens the OTP tab with PIN 1234, then the settings tab. */
    private void openSettings() {
        phone.start();
        phone.addFirstToken("10000001", "user01", "pass0001", "Bank");
        phone.steps("type input_pin_et_pin 1234", "tap input_pin_btn_decide", "item tabs 0");
    }

    /**
     * Asks the library for the passcode of this serial and PIN at the moment of the call, so two
     * calls around a step bracket whatever the screen showed.
     */
    private String otp(String serial, String pin) throws Exception {
        return new AndroidSecurIDLib(app).getOtp(serial, pin.getBytes()).getOtp();
    }

    @Test
    public void changedPinMakesTheNextOtpAndAMismatchIsRefused() throws Exception {
        openSettings();
        // The new PIN and its confirmation differ (5678 against 5679), so sending must fail with
        // the mismatch message formatted with its code argument.
        String screen = phone.steps("tap S11_btn_change_pin", "type S12_et_current_pin 1234",
                "type S12_et_new_pin 5678", "type S12_et_new_conf_pin 5679", "tap S12_btn_send");
        assertTrue(screen, screen.contains(MessageFormat.format(app.getString(R.string.SEH_ET5_A001), "A912")));
        // After the dialog closes, only the confirmation field is retyped; the test relies on the
        // current and new PIN fields still holding 1234 and 5678.
        phone.step("button positive");
        phone.step("type S12_et_new_conf_pin 5678");
        screen = phone.step("tap S12_btn_send");
        assertTrue(screen, screen.contains(app.getString(R.string.FORMS15_MSG1)));

        phone.step("tap SMS_btn_main");
        String serial = ((MyApplication) app).getSelectedTokenInfo().getSerialNumber();
        // The interval can turn over during the tab switch, so the shown code is accepted if it
        // matches the code from just before or just after; a match with either proves the OTP now
        // uses 5678.
        String before = otp(serial, "5678");
        phone.step("item tabs 2");
        String shown = ((TextView) phone.top().findViewById(R.id.S10_tv_otp)).getText().toString();
        String after = otp(serial, "5678");
        assertTrue(shown, shown.equals(before) || shown.equals(after));
    }

    @Test
    public void timeSyncIsCheckedByTheServer() {
        openSettings();
        // Starts the sync; the done button then sends it, and the server's answer must produce the
        // FORMS55_MSG1 message.
        phone.step("tap S11_btn_syncro");
        String screen = phone.step("tap S50_btn_done");
        assertTrue(screen, screen.contains(app.getString(R.string.FORMS55_MSG1)));
    }

    @Test
    public void versionContactAndLicenceAreShown() throws Exception {
        openSettings();
        String screen = phone.step("tap S11_btn_version");
        // The installed versionName is put into the {0} slot of FORMS22_MSG1, so the screen must
        // show the same version the package manager reports.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(screen, screen.contains(MessageFormat.format(app.getString(R.string.FORMS22_MSG1), version)));
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(DATA), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        // Each contact value shown must equal the data file's service.10000001.<key> entry, where
        // key is inquiry, phone, mail and web in turn.
        for (String key : new String[] {"inquiry", "phone", "mail", "web"}) {
            String value = data.getProperty("service.10000001." + key);
            assertTrue(key, screen.contains(value));
        }
        screen = phone.step("tap S22_tv_open_license");
        ByteArrayOutputStream licence = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open("open-license.txt")) {
            in.transferTo(licence);
        }
        // Only the first line of the licence asset is compared; the screen must also show a
        // dialog, and the last assertion proves it opened over the tab screen instead of replacing
        // it.
        String firstLine = licence.toString(StandardCharsets.UTF_8).split("\n")[0];
        assertTrue(screen, screen.contains("dialog:") && screen.contains(firstLine));
        assertEquals(TabActivity.class, phone.top().getClass());
    }
}
