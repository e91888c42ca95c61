package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The OTP tab shows a code the server accepts, and a new one once the interval has passed. */
@RunWith(RobolectricTestRunner.class)
public class OtpIntervalTest extends PhoneFixture {

    private String shown() {
        return ((TextView) phone.top().findViewById(R.id.S10_tv_otp)).getText().toString();
    }

    @Test
    public void newCodeAfterTheIntervalAndTheServerAcceptsIt() throws Exception {
        phone.start();
        // service 99000001: no PIN, 30-second interval; the OTP tab follows the name
        phone.addFirstToken("99000001", "user01", "pass9901", "Sec");
        String first = shown();
        assertTrue(first, server.verify("99000001", "user01", first));

        AndroidSecurIDLib library = new AndroidSecurIDLib(phone.top());
        String serial = ((MyApplication) phone.top().getApplication()).getSelectedTokenInfo().getSerialNumber();
        // until two seconds into the next interval
        phone.step("wait " + (library.getOtp(serial, new byte[0]).getTimeRemaining() + 2) / 60.0);
        String next = shown();
        assertNotEquals(first, next);
        assertEquals(library.getOtp(serial, new byte[0]).getOtp(), next);
        assertTrue(next, server.verify("99000001", "user01", next));
    }
}
