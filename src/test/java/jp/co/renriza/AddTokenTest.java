/*
 * Drives the app's first-token registration through PhoneFixture's phone and checks where each
 * outcome lands. A correct password reaches the completion screen, and a wrong or missing one
 * leaves the user on InitActivity with a server or input error.
 */
package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.text.MessageFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first token added from the registration screen through the RAS server. */
@RunWith(RobolectricTestRunner.class)
public class AddTokenTest extends PhoneFixture {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs the whole registration from a fresh start with fixed service and user ids, and returns
     * the screen text after the last step for the tests to search.
     */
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
        // The server error is expected with the code S0A2 formatted into its template.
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
