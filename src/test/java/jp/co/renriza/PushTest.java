package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import jp.co.renriza.utils.TokenDataHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push for the signing token opens the app on the TS tab with the transaction the server holds. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends PhoneFixture {

    @Test
    public void notificationOpensTheTransaction() throws Exception {
        phone.start();
        phone.addFirstToken("10000003", "user01", "pass0301", "Trust");
        phone.steps("type input_pin_et_pin 1234", "tap input_pin_btn_decide", "item tabs 3", "button negative");
        // the start gave the instance id token to the app as its device id
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), TokenDataHelper.getDeviceId());
        // the server pushes the service id and the signing token's serial (no leading zeros)
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        String serial = app.getSelectedTokenInfo().getSerialNumber().replaceFirst("^0+", "");
        phone.step("push " + app.getString(R.string.TAB_NAME_TS) + " 10000003\t" + serial);
        String screen = phone.step("notification");
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(DATA), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        String text = data.getProperty("user.10000003.user01.transaction").split("\\|")[0];
        assertTrue(screen, screen.contains(text) && phone.top().findViewById(R.id.S60_btn_ok) != null);
    }
}
