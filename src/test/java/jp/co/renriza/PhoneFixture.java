package jp.co.renriza;

import jp.co.renriza.start.Phone;
import org.junit.After;
import org.junit.Before;
import stubs.ras.RasServer;

/** The app tests' fixture: the RAS stand-in on 127.0.0.1:18080 with its data file, and the phone, left after each test. */
public abstract class PhoneFixture {

    static final String DATA = "stubs/host/resources/ras/services.properties";

    final Phone phone = new Phone(System.getProperty("screens") == null ? null : System.out);
    RasServer server;

    @Before
    public void startServer() throws Exception {
        server = RasServer.start(18080, DATA);
    }

    @After
    public void stopServer() {
        phone.exit();
        RasServer.stop();
    }
}
