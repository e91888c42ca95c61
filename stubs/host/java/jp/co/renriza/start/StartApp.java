package jp.co.renriza.start;

// The start command (README): Robolectric, the app's host here, creates MyApplication from the
// manifest; Phone launches the launcher activity and prints each screen, then runs the user steps
// of the file named by -Dsteps (one step a line, '#' starts a comment; see Phone.step). The app's
// server, the RAS server stand-in, runs on this machine for the while (strings.xml RAS_URL).
// Its name matches none of Surefire's test patterns, so `mvn test` skips it; run it with
//   mvn -B -ntp test -Dtest=StartApp [-Dsteps=FILE]

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.ras.RasServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        RasServer.start(18080, "stubs/host/resources/ras/services.properties");
        try {
            Phone phone = new Phone(System.out);
            phone.start();
            String steps = System.getProperty("steps");
            if (steps == null || steps.isEmpty()) {
                return;
            }
            for (String line : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    phone.step(line);
                }
            }
        } finally {
            RasServer.stop();
        }
    }
}
