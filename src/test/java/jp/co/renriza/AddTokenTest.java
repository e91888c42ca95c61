package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.IOException;
import java.text.MessageFormat;
import jp.co.renriza.start.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ras.RasServer;

/** J3: the first token added from the registration screen through the RAS server. */
@RunWith(RobolectricTestRunner.class)
public class AddTokenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(System.getProperty("screens") == null ? null : System.out);

    @Before
    public void startServer() throws IOException {
        RasServer.start(18080, "stubs/host/resources/ras/services.properties");
    }

    @After
    public void stopServer() {
        phone.exit();
        RasServer.stop();
    }

    private String send(String password) {
        phone.start();
        return phone.steps("grant", "tap agreeButton", "type S24_et_service_id 10000001",
                "type S24_et_user_id user01", "type S24_et_use_password " + password, "tap S24_checkbox",
                "tap S24_btn_send");
    }

    @Test
    public void tokenIsAddedAndTheCompletionScreenShows() {
        send("pass0001");
        assertEquals(AddTokenActivity.AddTokenCompActivity.class, phone.top().getClass());
    }

    @Test
    public void wrongPasswordShowsTheServerError() {
        String screen = send("wrong0001");
        assertTrue(screen, screen.contains(MessageFormat.format(app.getString(R.string.SEH_ET1_A002), "S0A2")));
        assertEquals(InitActivity.class, phone.top().getClass());
    }

    @Test
    public void emptyFieldsShowTheInputError() {
        String screen = send("");
        assertTrue(screen, screen.contains(MessageFormat.format(app.getString(R.string.SEH_ET5_A001), "A911")));
        assertEquals(InitActivity.class, phone.top().getClass());
    }
}
