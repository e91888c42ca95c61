package jp.co.renriza;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Properties;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The TS tab changes to the signing token, shows the server's transaction and signs or cancels it. */
@RunWith(RobolectricTestRunner.class)
public class TsTest extends PhoneFixture {

    private final Context app = RuntimeEnvironment.getApplication();
    /** the transaction the server queues for the user's signing token: text, hint, confirmation code */
    private String[] transaction;

    @Before
    public void readTransaction() throws Exception {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(DATA), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        transaction = data.getProperty("user.10000003.user01.transaction").split("\\|", -1);
    }

    /** Adds a token of the TS service, changes it to the signing token on the TS tab and fetches the transaction. */
    private String toTransaction() {
        phone.start();
        phone.addFirstToken("10000003", "user01", "pass0301", "Trust");
        phone.steps("type input_pin_et_pin 1234", "tap input_pin_btn_decide", "item tabs 3", "button negative");
        return phone.step("tap S63_btn_update");
    }

    /** Types the code, ticks the box (unless it is ticked) and approves. */
    private String approve(String code) {
        phone.step("type S60_et_manual_input " + code);
        if (!((CheckBox) phone.top().findViewById(R.id.S60_checkbox)).isChecked()) {
            phone.step("tap S60_checkbox");
        }
        phone.step("tap S60_btn_ok");
        return phone.step("button negative");
    }

    private String message(int id, String... args) {
        return MessageFormat.format(app.getString(id), (Object[]) args);
    }

    @Test
    public void approvedTransactionEndsOnTheCompletionScreen() {
        String screen = toTransaction();
        assertTrue(screen, screen.contains(transaction[0]) && screen.contains(transaction[1]));
        screen = approve(transaction[2]);
        assertTrue(screen, screen.contains(app.getString(R.string.TS_COMP_MSG)));
    }

    @Test
    public void wrongCodeAndBadSignatureAreRefused() {
        toTransaction();
        // the code the user types must be the one the transaction expects
        String screen = approve(transaction[2] + "9");
        assertTrue(screen, screen.contains(message(R.string.SEH_ET1_A001, app.getString(R.string.S60_CONFILM_NAME), "S7J1")));
        phone.step("button positive");
        // signed with a PIN other than the token's: the server's own signature differs
        ((MyApplication) app).setPin("9999".getBytes());
        screen = approve(transaction[2]);
        assertTrue(screen, screen.contains(message(R.string.SEH_ET1_B3, "S7B3")));
    }

    @Test
    public void cancelledTransactionLeavesTheWaitScreen() {
        toTransaction();
        phone.step("tap S60_btn_cancel");
        String screen = phone.step("button negative");
        assertTrue(screen, screen.contains(app.getString(R.string.FORMS63_MSG2)));
        // the server holds no transaction any more
        screen = phone.step("tap S63_btn_update");
        assertTrue(screen, screen.contains(app.getString(R.string.FORMS63_MSG2)) && !screen.contains(transaction[0]));
    }
}
