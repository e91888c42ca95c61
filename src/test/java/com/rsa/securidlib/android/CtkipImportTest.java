/*
 * Runs a full CT-KIP import against a CtkipServer the test starts. A deep link is validated and
 * split into server URL and activation code, then importTokenFromCtkip provisions a token whose
 * OTP must match the server's. Before gives Robolectric an ANDROID_ID and the host key store, and
 * starts a server with code 12345678 and serial 000987654321. After stops it, so each test gets a
 * server of its own. The second test expects a wrong code to fail with 2318 and leave the server
 * with no token key, and expects non-https URLs to be refused.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.mfasecuridlib.internal.SecurIdHelper;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.keystore.AndroidKeyStoreProvider;
import stubs.ctkip.CtkipServer;

// the library alone, without the app's start-up (MyApplication)
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CtkipImportTest {

    private CtkipServer server;

    @Before
    public void startServer() throws Exception {
        // what a phone gives the library: its ANDROID_ID and key store
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        AndroidKeyStoreProvider.install();
        server = new CtkipServer("12345678", "000987654321");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // the server's certificate is a self-signed test one: the SSL check is off.
    // importTokenFromCtkip waits for Volley, which delivers on the main looper: run it aside
    private static String importAside(AndroidSecurIDLib lib, String url, String code) throws Exception {
        // The import blocks until Volley delivers its response on the main looper. Running it on
        // another thread lets this thread keep draining that looper.
        FutureTask<String> task = new FutureTask<>((Callable<String>) () -> lib.importTokenFromCtkip(url, code, true));
        new Thread(task).start();
        while (!task.isDone()) {
            // idle runs whatever Volley posted to the main looper. The 10 ms sleep stops the loop
            // from spinning while the import works.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The task is already done by this point, so the 1-second limit only bounds get. A failure
        // inside the import surfaces here as ExecutionException.
        return task.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void provisionedTokenGivesTheServersOtp() throws Exception {
        String link = "com.rsa.securid://ctkip?scheme=https&url=" + server.url().substring("https://".length())
                + "&activationCode=" + server.activationCode;
        AndroidSecurIDLib lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
        assertTrue(lib.isValidCtkipFormat(link));
        String query = link.substring(link.indexOf('?') + 1);

        // The base URL is rebuilt from the query's scheme and url fields, and field 2 of the query
        // supplies the activation code.
        String serial = importAside(lib, SecurIdHelper.buildCtkipBaseUrl(query), SecurIdHelper.extractCtkipField(query, 2));

        assertEquals(server.serial, serial);
        long now = System.currentTimeMillis();
        // The code is read right after now is taken.
        String otp = lib.getOtp(serial, new byte[0]).getOtp();
        // the interval may turn between the two readings
        assertTrue(otp.equals(server.tokencode(now)) || otp.equals(server.tokencode(now + 60000)));
    }

    @Test
    public void wrongActivationCodeAndMalformedUrlAreRefused() throws Exception {
        AndroidSecurIDLib lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
        try {
            // The server expects 12345678, so 87654321 must be refused.
            importAside(lib, server.url(), "87654321");
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            // the server's refusal carries no Response (2318), the library reads it as a bad code
            assertTrue(e.getCause() instanceof SecurIDLibException);
            // The status arrives as the exception's message, written as a decimal string.
            assertEquals("2318", e.getCause().getMessage());
            assertNull(server.tokenKey);
        }
        // Only https passes the format check. importTokenFromCtkip throws CtkipInvalidUrlException
        // for an ftp URL even with the right activation code.
        assertFalse(lib.isValidCtkipFormat("com.rsa.securid://ctkip?scheme=ftp&url=127.0.0.1/x&activationCode=1"));
        try {
            lib.importTokenFromCtkip("ftp://127.0.0.1/ctkip", server.activationCode, false);
            fail();
        } catch (CtkipInvalidUrlException expected) {
        }
    }
}
