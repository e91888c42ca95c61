/*
 * Checks the library's CTF import, listing, renaming and deletion against a Robolectric
 * application. setUp fixes the device's ANDROID_ID, installs the key store and JsafeJCE providers,
 * resets the library's static store and builds a new AndroidSecurIDLib, so each test starts with
 * no tokens. The tests then call the library in the order an app would.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.mfasecuridlib.internal.DataStoreTest;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.security.Security;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.keystore.AndroidKeyStoreProvider;

// soft-token jobs of the library, on the app's context as the app calls it
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenJobsTest {

    private static final String SERIAL = "123456789012";
    private static final byte[] SEED = "0123456789abcdef".getBytes();

    private AndroidSecurIDLib lib;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        // Providers are registered before the library is built, and the JsafeJCE check keeps
        // repeated setUp calls in one JVM from adding it twice.
        AndroidKeyStoreProvider.install();
        if (Security.getProvider("JsafeJCE") == null) {
            Security.addProvider(new JsafeJCE());
        }
        // the library keeps its store in statics, from one test to the next: start on a new one
        DataStoreTest.newProcess();
        // Built only after newProcess, so this instance sees the emptied store.
        lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
    }

    @Test
    public void ctfImportsOnceAndAChangedOneIsRefused() throws Exception {
        String ctf = TokenImportTest.ctf2(SEED, SERIAL, null, null);
        // Pins the length of the generated CTF string, so a change in TokenImportTest.ctf2 shows
        // up here before any import is tried.
        assertEquals(81, ctf.length());
        assertEquals(SERIAL, lib.importTokenFromCtf(ctf, new byte[0]));
        try {
            lib.importTokenFromCtf(ctf, new byte[0]);
            fail();
        } catch (DuplicateTokenException expected) {
        }
        // Deleting first leaves the store without this serial, so the import below differs from
        // the accepted one only in the changed character.
        lib.deleteToken(SERIAL);
        char c = ctf.charAt(40);
        try {
            // Index 40 becomes '1' if it was '0' and '0' otherwise, so the string always differs
            // from the accepted one in exactly that character.
            lib.importTokenFromCtf(ctf.substring(0, 40) + (c == '0' ? '1' : '0') + ctf.substring(41), new byte[0]);
            fail();
        } catch (SecurIDLibException expected) {
        }
    }

    @Test
    public void tokenIsListedRenamedAndDeleted() throws Exception {
        lib.importTokenFromCtf(TokenImportTest.ctf2(SEED, SERIAL, null, null), new byte[0]);
        List<TokenMetadata> list = Collections.list(lib.getTokenList());
        assertEquals(1, list.size());
        assertEquals(SERIAL, list.get(0).getSerialNumber());
        // The nickname is set with surrounding spaces and read back as "Work", so the library
        // hands it back trimmed.
        lib.setTokenNickname(SERIAL, " Work ");
        assertEquals("Work", lib.getTokenList().nextElement().getNickname());
        lib.deleteToken(SERIAL);
        assertFalse(lib.getTokenList().hasMoreElements());
    }
}
