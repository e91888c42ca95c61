package jp.co.renriza;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import jp.co.renriza.common.TabActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After the token is added and named, the PIN opens the OTP tab with the library's passcode. */
@RunWith(RobolectricTestRunner.class)
public class OtpTest extends PhoneFixture {

    @Test
    public void otpTabShowsTheLibraryPasscode() throws Exception {
        phone.start();
        phone.addFirstToken("10000001", "user01", "pass0001", "Bank");
        phone.step("type input_pin_et_pin 1234");
        // the code shown is the one of the interval at some moment of the last step
        String serial = ((MyApplication) phone.top().getApplication()).getSelectedTokenInfo().getSerialNumber();
        String before = new AndroidSecurIDLib(phone.top()).getOtp(serial, "1234".getBytes()).getOtp();
        phone.step("tap input_pin_btn_decide");
        TabActivity tab = (TabActivity) phone.top();
        String shown = ((TextView) tab.findViewById(R.id.S10_tv_otp)).getText().toString();
        String after = new AndroidSecurIDLib(tab).getOtp(serial, "1234".getBytes()).getOtp();
        assertTrue(shown, shown.equals(before) || shown.equals(after));
    }
}
