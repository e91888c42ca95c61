/*
 * Writes the files of an older app version into the data directory, each value encrypted with its
 * own key and the telephony IMEI, then starts the app and checks what the first start does with
 * them. legacyFiles builds the version, count, token record, key, picture list and lock code files
 * from its arguments, and the tokens come from fresh CTFs made by ctf(). The first test follows
 * the migrated tokens into the app's data and the library's store and checks that the legacy files
 * are removed. The second test damages one record and expects the migration error screen.
 */
package jp.co.renriza;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.android.TokenImportTest;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.Security;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.ErrorActivity;
import jp.co.renriza.common.StoragePaths;
import jp.co.renriza.start.Phone;
import jp.co.renriza.utils.TokenDataHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.natives.ShadowDataMigrationUtils;

/** The data of an older version (its legacy files) comes over on the first start of this one. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private static final String IMEI = "356938035643809";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(System.getProperty("screens") == null ? null : System.out);

    @After
    public void closeScreens() {
        phone.exit();
    }
    private final File dataDir = new File(app.getApplicationInfo().dataDir);

    @Before
    public void setUp() {
        // the library's ciphers, which ctf() uses before the app starts, ask for the toolkit's provider by name
        if (Security.getProvider("JsafeJCE") == null) {
            Security.addProvider(new JsafeJCE());
        }
        // the legacy files are keyed with the IMEI
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    @Test
    public void tokensNamesAndLockCodeComeOverAndTheLegacyFilesGo() throws Exception {
        // Two distinct CTFs, so each migrated token can be matched to its own serial.
        String[] ctf = {ctf(), ctf()};
        // One name is non-ASCII, so the check shows that UTF-8 names written into the records come
        // back whole.
        String[] names = {"テスト銀行", "Second bank"};
        byte[] picture = png();
        legacyFiles("2.3.0", "2580", ctf, names, picture);
        // 2.3.0 kept the users' own names for its tokens in its database, by CTF
        new File(dataDir, StoragePaths.databasesDir).mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(dataDir, StoragePaths.otpDbPath), null)) {
            old.execSQL("CREATE TABLE custom_name_management (ctf TEXT, custom_name TEXT)");
            old.execSQL("INSERT INTO custom_name_management VALUES (?, ?)", new Object[] {ctf[1], "My card"});
        }
        // Extra files of the kinds the migration clears: a .txt here, a .dat under files, and a
        // _temporary directory holding a .png. All are checked as gone at the end.
        new File(dataDir, "note.txt").createNewFile();
        new File(app.getFilesDir(), "7.dat").createNewFile();
        new File(dataDir, "1_temporary").mkdirs();
        new File(dataDir, "1_temporary/1.png").createNewFile();

        phone.start();
        // Two grants are answered before the consent screen appears.
        phone.step("grant");
        phone.step("grant");
        phone.step("tap agreeButton");
        // the old app lock code locks the app
        assertEquals(AppLockActivity.class, phone.top().getClass());
        phone.step("type app_lock_et_code 2580");
        phone.step("tap app_lock_btn_unlock");
        assertEquals(SelectTokenActivity.class, phone.top().getClass());

        List<TokenInfo> tokens = TokenDataHelper.getTokenDetailList();
        assertEquals(2, tokens.size());
        List<String> serials = new ArrayList<>();
        for (TokenMetadata m : Collections.list(new AndroidSecurIDLib(app).getTokenList())) {
            serials.add(m.getSerialNumber());
        }
        for (int i = 0; i < 2; i++) {
            TokenInfo t = tokens.get(i);
            assertEquals(names[i], t.getName());
            // The serial is the twelve characters after the CTF's first one, and the library must
            // list the same value.
            assertEquals(ctf[i].substring(1, 13), t.getSerialNumber());
            assertTrue(serials.contains(t.getSerialNumber()));
            // Service ids are the values legacyFiles encrypted: 31000001 for the first token and
            // 31000002 for the second.
            assertEquals(String.format("%08d", 31000001 + i), new String(t.getServiceId()));
            assertFalse(t.getBrokenDataFlg());
            assertArrayEquals(picture, t.getPicList().get(0).getImageDataForBytes());
        }
        // Only the second CTF has a row in the old custom name table.
        assertNull(tokens.get(0).getCustomName());
        assertEquals("My card", tokens.get(1).getCustomName());
        String[] left = dataDir.list((d, n) -> n.endsWith(".dat") || n.endsWith(".png") || n.endsWith(".txt")
                || n.contains("_temporary"));
        // Compared as lists, so a failure shows the names of the files left over.
        assertEquals(Arrays.asList(), Arrays.asList(left));
        assertFalse(new File(app.getFilesDir(), "7.dat").exists());
    }

    @Test
    public void damagedTokenFileShowsTheMigrationError() throws Exception {
        legacyFiles("2.1.0", "", new String[] {ctf()}, new String[] {"Bank"}, png());
        // one byte of the token's encrypted CTF in 5.dat changes
        File file5 = new File(dataDir, "5.dat");
        byte[] records = Files.readAllBytes(file5.toPath());
        // Offset 100 of the first record lies inside the encrypted CTF written from offset 94, so
        // only that field is damaged.
        records[100] ^= 0x01;
        Files.write(file5.toPath(), records);

        phone.start();
        phone.step("grant");
        // The screen after the second grant is the one that shows the error.
        String screen = phone.step("grant");
        assertEquals(ErrorActivity.class, phone.top().getClass());
        assertTrue(screen, screen.contains(app.getString(R.string.SEH_ET1_A001)
                .replace("{0}", app.getString(R.string.DATA_MIGRATION)).replace("{1}", "A920")));
    }

    /**
     * The legacy files as DataMigrationUtils.doMigration reads them, encrypted as the native stand-in
     * decrypts them: 8.dat the version, 4.dat the token count (one char), 5.dat a 148-byte record a
     * token, 6.dat its 47-byte keys, n_l.dat the picture list of import number n, 2.dat and 3.dat the
     * app lock code (the second half of the decrypted digits) and its key.
     */
    private void legacyFiles(String version, String lockCode, String[] ctf, String[] names, byte[] picture)
            throws Exception {
        // The expiry is a year from today in yyyyMMdd form, so the migrated tokens are never
        // already expired.
        String expiry = LocalDate.now().plusYears(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        byte[] records = new byte[148 * ctf.length];
        byte[] keys = new byte[47 * ctf.length];
        // Unused bytes of every record and key slot stay spaces.
        Arrays.fill(records, (byte) ' ');
        Arrays.fill(keys, (byte) ' ');
        for (int i = 0; i < ctf.length; i++) {
            int r = i * 148;
            int k = i * 47;
            // The import number is a character counting from '1'. It is the record's first byte
            // and names the picture files, such as 1_l.dat and 1_0.png.
            char n = (char) ('1' + i);
            records[r] = (byte) n;
            records[r + 2] = '0';
            byte[] serviceKey = random(4);
            byte[] ctfKey = random(41);
            // Each field is encrypted with its own random key and the IMEI; the 4-byte service key
            // goes to the token's key slot at offset 0 and the 41-byte CTF key at offset 5.
            put(records, r + 4, ShadowDataMigrationUtils.encrypt(String.format("%08d", 31000001 + i), serviceKey, IMEI));
            put(records, r + 9, names[i].getBytes(UTF_8));
            put(records, r + 94, ShadowDataMigrationUtils.encrypt(ctf[i], ctfKey, IMEI));
            put(records, r + 135, expiry.getBytes(US_ASCII));
            records[r + 144] = '1';
            records[r + 146] = '1';
            put(keys, k, serviceKey);
            put(keys, k + 5, ctfKey);
            byte[] pictures = new byte[781];
            Arrays.fill(pictures, (byte) ' ');
            pictures[0] = 1;
            put(pictures, 2, (n + "_0.png").getBytes(US_ASCII));
            put(pictures, 11, "NONE".getBytes(US_ASCII));
            put(pictures, 20, "NONE".getBytes(US_ASCII));
            pictures[776] = pictures[778] = pictures[780] = '0';
            write(n + "_l.dat", pictures);
            write(n + "_0.png", picture);
        }
        write("8.dat", version.getBytes(US_ASCII));
        // The count is written as a byte value, not as a digit character.
        write("4.dat", new byte[] {(byte) ctf.length});
        write("5.dat", records);
        write("6.dat", keys);
        // The lock code is prefixed with as many random digits as it has, so "2580" becomes for
        // example "71642580" and its second half is the code. An empty code gives an empty 2.dat
        // and an empty key.
        byte[] lockKey = random(lockCode.length());
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < lockCode.length(); i++) {
            digits.append(RANDOM.nextInt(10));
        }
        write("2.dat", lockCode.isEmpty() ? new byte[0]
                : ShadowDataMigrationUtils.encrypt(digits + lockCode, lockKey, IMEI));
        write("3.dat", lockKey);
    }

    private void write(String name, byte[] data) throws Exception {
        Files.write(new File(dataDir, name).toPath(), data);
    }

    /**
     * System.arraycopy throws if from runs past the end of to.
     */
    private static void put(byte[] to, int at, byte[] from) {
        System.arraycopy(from, 0, to, at, from.length);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /**
     * A 2x2 RGB image encoded as PNG, giving valid picture bytes for the byte-for-byte check after
     * migration.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    // a version-2 CTF of a fresh token (8 digits, 60 s, no device binding, no password)
    private static String ctf() {
        // The serial is 100000000000 plus a non-negative value below 900000000000, so it always
        // has 12 digits; for example 100000000000 + 234 gives 100000000234.
        return TokenImportTest.ctf2(random(16),
                String.valueOf(100000000000L + (RANDOM.nextLong() >>> 1) % 900000000000L), null, null);
    }
}
