package jp.co.renriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import jp.co.renriza.utils.TokenDataHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The new token is named on the screen after the completion screen. */
@RunWith(RobolectricTestRunner.class)
public class TokenNameTest extends PhoneFixture {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Adds user01's token and names it; the screen after the name is returned. */
    private String name(String name) {
        phone.start();
        return phone.addFirstToken("10000001", "user01", "pass0001", name);
    }

    @Test
    public void nameIsKept() throws Exception {
        name("Main");
        assertEquals("Main", TokenDataHelper.getTokenDetailList().get(0).getCustomName());
    }

    @Test
    public void invalidCharacterShowsItsError() {
        String screen = name("A<B");
        assertTrue(screen, screen.contains(app.getString(R.string.SEH_ET5_A921)));
        assertEquals(ChangeTokenNameActivity.class, phone.top().getClass());
    }
}
