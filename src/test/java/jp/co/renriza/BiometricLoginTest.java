/*
 * Checks biometric login on the OTP tab: it is set up through interface 01 after a successful
 * finger, used through interface 02 opened in the browser, and removed through interface 03. Every
 * test goes through otpTab or toPin, which enrol a finger, add user01's token and type its PIN,
 * and reads the stored state through useInfo. Messages and URLs are looked up with
 * BiometricLoginHelper.findInterfaceInfo rather than written in, so the checks follow the loaded
 * interface data. The @After method also stops the application's OTP timer.
 */
package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import java.util.Timer;
import jp.co.renriza.auth.BiometricLoginHelper;
import jp.co.renriza.bean.BiometricsUseInfo;
import jp.co.renriza.bean.InterfaceErrorInfo;
import jp.co.renriza.bean.InterfaceInfo;
import jp.co.renriza.biometric.dialog.FingerprintDialogFragment;
import jp.co.renriza.biometric.prompt.BiometricPromptManager;
import jp.co.renriza.common.TabActivity;
import jp.co.renriza.utils.TokenDataHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * On the OTP tab, biometric login is set up (interface 01 after the biometric prompt), used
 * (interface 02 in the browser) and turned off (interface 03), with the messages of the type-18 XML.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricLoginTest extends PhoneFixture {

    @After
    @Override
    public void stopServer() {
        // The fixture's server is stopped first, then the timer is cancelled; getOtpTimer can
        // return null when no OTP tab was opened.
        super.stopServer();
        // the OTP tab's timer would outlive the test and tick into the next one (BaseActivity.onPause stops it)
        Timer timer = ((MyApplication) RuntimeEnvironment.getApplication()).getOtpTimer();
        if (timer != null) {
            timer.cancel();
        }
    }

    /** Adds the token of user01 (with its type-18 info) and types its PIN. */
    private void toPin() {
        phone.start();
        // A finger is enrolled before the token is added, so the later finger steps have one to
        // match.
        phone.step("finger enrol");
        phone.addFirstToken("10000001", "user01", "pass0001", "Bank");
        phone.step("type input_pin_et_pin 1234");
    }

    /** Opens the OTP tab and types the user and PASSWORD for interface 01. */
    private TabActivity otpTab(String password) {
        toPin();
        phone.steps("tap input_pin_btn_decide", "type S10_et_interface_input_01 user01",
                "type S10_et_interface_input_02 " + password);
        return (TabActivity) phone.top();
    }

    /**
     * Takes the selected token's id from the tab's application and reads its stored detail, so
     * each call sees the state saved after the last step.
     */
    private static BiometricsUseInfo useInfo(TabActivity tab) throws Exception {
        long id = tab.getAppObj().getSelectedTokenInfo().getId();
        return TokenDataHelper.getTokenDetail(id).getBiometricsInfo().getBiometricsUseInfo();
    }

    @Test
    public void biometricLoginIsSetUsedAndTurnedOff() throws Exception {
        TabActivity tab = otpTab("pass0001");
        phone.step("tap S10_btn_bio_setting");
        String screen = phone.step("finger ok");
        InterfaceInfo setting = BiometricLoginHelper.findInterfaceInfo(tab, "01");
        assertTrue(screen, screen.contains(setting.getInterfaceDetailInfo().getSuccessMessage()));
        String loginId = useInfo(tab).getLoginId();
        // A successful setup stores a non-empty alphanumeric login id and selects login method 01.
        assertTrue(loginId.matches("[0-9A-Za-z]+"));
        assertEquals("01", useInfo(tab).getSelectLoginMethod());
        phone.step("button positive");

        // login: the browser opens interface 02 with the login id and the one-time password shown
        phone.step("tap S10_btn_bio_login");
        String serial = tab.getAppObj().getSelectedTokenInfo().getSerialNumber();
        // The OTP is read just before and just after the finger step, so a tokencode that rolls
        // over in between still matches one of the two.
        String before = new AndroidSecurIDLib(tab).getOtp(serial, "1234".getBytes()).getOtp();
        phone.step("finger ok");
        String after = new AndroidSecurIDLib(tab).getOtp(serial, "1234".getBytes()).getOtp();
        // The last intent sent outside the app is the browser's. Only its path is compared with
        // interface 02's URL, and the login id and OTP are read from its query.
        Uri uri = phone.outside.get(phone.outside.size() - 1).getData();
        assertEquals(Uri.parse(BiometricLoginHelper.findInterfaceInfo(tab, "02").getUrl()).getPath(), uri.getPath());
        assertEquals(loginId, uri.getQueryParameter("loginid"));
        String otp = uri.getQueryParameter("otp");
        assertTrue(otp, otp.equals(before) || otp.equals(after));

        // turning it off (interface 03, the server checks login id and one-time password)
        screen = phone.step("tap S10_btn_bio_unsetting");
        assertTrue(screen, screen.contains(
                BiometricLoginHelper.findInterfaceInfo(tab, "03").getInterfaceDetailInfo().getSuccessMessage()));
        // Turning it off clears the stored login id to an empty string and shows the setup button
        // again.
        assertEquals("", useInfo(tab).getLoginId());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.S10_btn_bio_setting).getVisibility());
    }

    @Test
    public void belowAndroid9TheFingerprintDialogSetsItUp() throws Exception {
        TabActivity tab = otpTab("pass0001");
        // the phone's OS is Android 8.1 from here: the app shows its own dialog over the fingerprint manager
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so the finally block puts the old value back for the tests
        // that run later in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            String screen = phone.step("tap S10_btn_bio_setting");
            // The screen dump names the shown fragment, so the app's own dialog is identified by
            // its class name and by its message with the app name filled in.
            assertTrue(screen, screen.contains(FingerprintDialogFragment.class.getSimpleName()));
            assertTrue(screen, screen.contains(tab.getString(R.string.FINGERPRINT_DIALOG_MESSAGE, tab.getString(R.string.app_name))));
            screen = phone.step("finger ok");
            assertTrue(screen, screen.contains(
                    BiometricLoginHelper.findInterfaceInfo(tab, "01").getInterfaceDetailInfo().getSuccessMessage()));
            assertTrue(useInfo(tab).getLoginId().matches("[0-9A-Za-z]+"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aPromptStillShownAfterAWrongFingerCanBeDismissed() throws Exception {
        TabActivity tab = otpTab("pass0001");
        phone.step("tap S10_btn_bio_setting");
        phone.step("finger no");
        // After a wrong finger the prompt is still current; dismissing it through the manager must
        // leave no current prompt.
        BiometricPromptManager.getInstance().dismissDialog(tab, tab.getSupportFragmentManager(), false);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void aReplyMatchingAnErrorConditionShowsItsMessage() throws Exception {
        TabActivity tab = otpTab("wrong001");
        phone.step("tap S10_btn_bio_setting");
        String screen = phone.step("finger ok");
        // the stand-in answers a wrong password with RESULT=NG&CODE=E01
        String expected = null;
        // Each error condition is a regular expression matched against the reply; when several
        // match, the last one's message is the one expected.
        for (InterfaceErrorInfo error : BiometricLoginHelper.findInterfaceInfo(tab, "01").getErrorInfoList()) {
            if ("RESULT=NG&CODE=E01".matches(error.getCondition())) {
                expected = error.getMessage();
            }
        }
        assertTrue(screen, screen.contains(expected));
        // A failed setup leaves the login id empty.
        assertEquals("", useInfo(tab).getLoginId());
    }

    @Test
    public void aBlacklistedModelIsNotOffered() {
        toPin();
        MyApplication app = (MyApplication) phone.top().getApplication();
        // The model is set to the first blacklisted entry before the PIN is confirmed, so the OTP
        // tab reads it as it opens and hides the biometric section.
        ShadowBuild.setModel(app.getBiometricsLimitInfo().getBioBlacklistInfoList().get(0).getModel());
        phone.step("tap input_pin_btn_decide");
        assertEquals(View.GONE, phone.top().findViewById(R.id.S10_layout_biometrics).getVisibility());
    }
}
