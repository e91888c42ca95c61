package com.rsa.securidlib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.mfasecuridlib.internal.AesEcbCipher2;
import com.rsa.mfasecuridlib.internal.CbcMacCalculator;
import com.rsa.mfasecuridlib.internal.DataStoreTest;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.security.Security;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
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
        AndroidKeyStoreProvider.install();
        if (Security.getProvider("JsafeJCE") == null) {
            Security.addProvider(new JsafeJCE());
        }
        // the library keeps its store in statics, from one test to the next: start on a new one
        DataStoreTest.newProcess();
        lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
    }

    // a version-2 CTF (8 digits, 60 s, no device binding, no password) made as the RAS stand-in makes it
    private static String ctf() {
        boolean[] bits = new boolean[189];
        AesEcbCipher2 aes = new AesEcbCipher2();
        aes.init(new CbcMacCalculator().calculateMac(new byte[6]), 0);
        byte[] encrypted = new byte[16];
        aes.encrypt(SEED.clone(), encrypted);
        setBits(bits, 0, encrypted, 128);
        bits[129] = bits[134] = bits[135] = bits[136] = bits[137] = bits[143] = true;
        long days = ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 1), LocalDate.now().plusYears(1));
        for (int i = 0; i < 14; i++) {
            bits[144 + i] = (days >> (13 - i) & 1) != 0;
        }
        setBits(bits, 159, new CbcMacCalculator().calculateMac(SEED.clone()), 15);
        StringBuilder s = new StringBuilder("2").append(SERIAL).append(octal(bits));
        boolean[] check = new boolean[15];
        setBits(check, 0, new CbcMacCalculator().calculateMac(s.toString().getBytes()), 15);
        return s.append(octal(check)).toString();
    }

    private static void setBits(boolean[] bits, int at, byte[] from, int count) {
        for (int i = 0; i < count; i++) {
            bits[at + i] = (from[i / 8] >> (7 - i % 8) & 1) != 0;
        }
    }

    private static String octal(boolean[] bits) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bits.length; i += 3) {
            s.append((char) ('0' + (bits[i] ? 4 : 0) + (bits[i + 1] ? 2 : 0) + (bits[i + 2] ? 1 : 0)));
        }
        return s.toString();
    }

    @Test
    public void ctfImportsOnceAndAChangedOneIsRefused() throws Exception {
        String ctf = ctf();
        assertEquals(81, ctf.length());
        assertEquals(SERIAL, lib.importTokenFromCtf(ctf, new byte[0]));
        try {
            lib.importTokenFromCtf(ctf, new byte[0]);
            fail();
        } catch (DuplicateTokenException expected) {
        }
        lib.deleteToken(SERIAL);
        char c = ctf.charAt(40);
        try {
            lib.importTokenFromCtf(ctf.substring(0, 40) + (c == '0' ? '1' : '0') + ctf.substring(41), new byte[0]);
            fail();
        } catch (SecurIDLibException expected) {
        }
    }

    @Test
    public void tokenIsListedRenamedAndDeleted() throws Exception {
        lib.importTokenFromCtf(ctf(), new byte[0]);
        List<TokenMetadata> list = Collections.list(lib.getTokenList());
        assertEquals(1, list.size());
        assertEquals(SERIAL, list.get(0).getSerialNumber());
        lib.setTokenNickname(SERIAL, " Work ");
        assertEquals("Work", lib.getTokenList().nextElement().getNickname());
        lib.deleteToken(SERIAL);
        assertFalse(lib.getTokenList().hasMoreElements());
    }
}
