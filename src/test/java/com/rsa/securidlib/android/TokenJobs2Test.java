/*
 * Exercises passcodes with fob and pin-pad PINs, expiry, disabling, the ten-token store limit,
 * transaction signing with its hourly count and signed TDP payloads, and the password key that
 * guards the store. Most tokens come from CtfEncoder through ctf(); the signing token goes
 * straight through tokenManager.importToken. Expected passcodes come from tokencode, which defers
 * to the CTKIP server stub and serves TokenImportTest too. setUp and tearDown both call
 * DataStoreTest.newProcess, and setUp fixes ANDROID_ID so the device id is known.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.mfasecuridlib.internal.ApplicationKeyGenerator;
import com.rsa.mfasecuridlib.internal.CryptoProvider2;
import com.rsa.mfasecuridlib.internal.CryptoUtils;
import com.rsa.mfasecuridlib.internal.CtfEncoder;
import com.rsa.mfasecuridlib.internal.DataStoreTest;
import com.rsa.mfasecuridlib.internal.IsoTime;
import com.rsa.mfasecuridlib.internal.PinBlockFormatter;
import com.rsa.mfasecuridlib.internal.SecretHolder;
import com.rsa.mfasecuridlib.internal.SecurityLevel;
import com.rsa.mfasecuridlib.internal.TdpParser;
import com.rsa.mfasecuridlib.internal.TokenMetadataHolder;
import com.rsa.mfasecuridlib.internal.TokenSigner2;
import com.rsa.mfasecuridlib.internal.TypeFlag;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DisabledTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidPasswordException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.MaxSignaturesExceededException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.keystore.AndroidKeyStoreProvider;
import stubs.ctkip.CtkipServer;

// more soft-token jobs of the library, each on a new store, through AndroidSecurIDLib as the app calls it
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenJobs2Test {

    /**
     * Fixed, so getDeviceId is the hex of the first 12 bytes of its SHA-256, as the last test
     * checks.
     */
    private static final String ANDROID_ID = "5a1b2c3d4e5f6071";
    private static final byte[] SEED = "0123456789abcdef".getBytes();
    /**
     * 365L makes the product long: 31,536,000,000 ms would overflow int.
     */
    private static final long YEAR = 365L * 86400000L;

    private Context context;
    private AndroidSecurIDLib lib;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        AndroidKeyStoreProvider.install();
        if (Security.getProvider("JsafeJCE") == null) {
            Security.addProvider(new JsafeJCE());
        }
        DataStoreTest.newProcess();
        lib = new AndroidSecurIDLib(context);
    }

    @After
    public void tearDown() {
        // the next test class finds no store of these (the database full one holds 10 tokens)
        DataStoreTest.newProcess();
    }

    /** A version-3 CTF of an 8-digit, 60 s AES token (algorithm 1), not bound to a device, no password */
    private static String ctf(String serial, boolean pinPad, long expiry) throws Exception {
        // The token starts now; pinPad passes 1 as the seventh argument, which the first test
        // shows gives pin-pad passcodes.
        return new CtfEncoder().encode(SEED.clone(), serial, System.currentTimeMillis(), expiry, 8, 60,
                pinPad ? 1 : 0, 16, "", 1);
    }

    /** The tokencode OtpGenerator defines for the seed at that time (8 digits, 60 s, AES) */
    static String tokencode(byte[] seed, String serial, long time) {
        return CtkipServer.tokencode(seed, serial, 8, 60, time);
    }

    /** A pin-pad PIN is added to the last digits of the tokencode, digit by digit modulo 10 */
    private static String pinPad(String tokencode, String pin) {
        // E.g. tokencode "12345678" with PIN "1234": 8+4, 7+3, 6+2 and 5+1, each modulo 10, give
        // "12346802", with no carry between digits.
        char[] code = tokencode.toCharArray();
        for (int i = 1; i <= pin.length(); i++) {
            int at = code.length - i;
            code[at] = (char) ('0' + (code[at] - '0' + pin.charAt(pin.length() - i) - '0') % 10);
        }
        return new String(code);
    }

    /** The passcode read between start and now: that of start's interval, or of the next if it turned */
    private static void assertPasscode(String atStart, String atEnd, String passcode) {
        // A passcode equal to the end code passes; anything else must equal the start code, so a
        // code from neither interval fails.
        assertEquals(passcode.equals(atEnd) ? atEnd : atStart, passcode);
    }

    @Test
    public void otpAndNextOtpWithAFobAndAPinPadPin() throws Exception {
        long expiry = System.currentTimeMillis() + YEAR;
        assertEquals("000000000031", lib.importTokenFromCtf(ctf("000000000031", false, expiry), new byte[0]));
        assertEquals("000000000033", lib.importTokenFromCtf(ctf("000000000033", true, expiry), new byte[0]));

        long start = System.currentTimeMillis();
        // All four readings fall between start and end, so each must be the code of start's
        // interval or of end's.
        String fob = lib.getOtp("000000000031", "1234".getBytes()).getOtp();
        String fobNext = lib.getNextOtp("000000000031", "1234".getBytes()).getOtp();
        String pad = lib.getOtp("000000000033", "1234".getBytes()).getOtp();
        String padNext = lib.getNextOtp("000000000033", "1234".getBytes()).getOtp();
        long end = System.currentTimeMillis();

        assertPasscode("1234" + tokencode(SEED, "000000000031", start),
                "1234" + tokencode(SEED, "000000000031", end), fob);
        // getNextOtp is one interval ahead, hence both times shifted by 60000 ms.
        assertPasscode("1234" + tokencode(SEED, "000000000031", start + 60000L),
                "1234" + tokencode(SEED, "000000000031", end + 60000L), fobNext);
        // A pin-pad passcode has no PIN in front; the PIN is added into the last four digits.
        assertPasscode(pinPad(tokencode(SEED, "000000000033", start), "1234"),
                pinPad(tokencode(SEED, "000000000033", end), "1234"), pad);
        assertPasscode(pinPad(tokencode(SEED, "000000000033", start + 60000L), "1234"),
                pinPad(tokencode(SEED, "000000000033", end + 60000L), "1234"), padNext);
        // the pin-pad takes digits only, and no more than the tokencode has
        try {
            lib.getOtp("000000000033", "12a4".getBytes());
            fail();
        } catch (InvalidPinException expected) {
        }
        try {
            // 9 digits against an 8-digit tokencode.
            lib.getOtp("000000000033", "123456789".getBytes());
            fail();
        } catch (InvalidPinLengthException expected) {
        }
        // a fob PIN shorter than the shortest PIN
        try {
            lib.getOtp("000000000031", "12".getBytes());
            fail();
        } catch (InvalidPinLengthException expected) {
        }
    }

    @Test
    public void expiredAndDisabledTokensAreRefused() throws Exception {
        // expires within this interval: now it gives a code, one interval on it has expired
        lib.importTokenFromCtf(ctf("000000000041", false, System.currentTimeMillis() + 30000L), new byte[0]);
        lib.getOtp("000000000041", new byte[0]);
        try {
            // One interval ahead is past the 30 s expiry.
            lib.getNextOtp("000000000041", new byte[0]);
            fail();
        } catch (ExpiredTokenException expected) {
        }

        lib.importTokenFromCtf(ctf("000000000042", false, System.currentTimeMillis() + YEAR), new byte[0]);
        lib.disableToken("000000000042");
        for (TokenMetadata token : Collections.list(lib.getTokenList())) {
            // Token 000000000041 must still read 0, so disabling touches only the named token.
            assertEquals(token.getSerialNumber().equals("000000000042") ? 1 : 0, token.getDisabled());
        }
        try {
            lib.getOtp("000000000042", new byte[0]);
            fail();
        } catch (DisabledTokenException expected) {
        }
    }

    @Test
    public void theDatabaseIsFullAtTenTokens() throws Exception {
        long expiry = System.currentTimeMillis() + YEAR;
        for (int i = 0; i < 10; i++) {
            assertFalse(lib.isDatabaseFull());
            // Serials 000000000100 to 000000000109, all 12 digits.
            lib.importTokenFromCtf(ctf("00000000010" + i, false, expiry), new byte[0]);
        }
        assertTrue(lib.isDatabaseFull());
        try {
            lib.importTokenFromCtf(ctf("000000000110", false, expiry), new byte[0]);
            fail();
        } catch (DatabaseFullException expected) {
        }
        // Deleting one token frees a slot.
        lib.deleteToken("000000000100");
        assertFalse(lib.isDatabaseFull());
    }

    private static String b64(byte[] b) {
        // NO_WRAP keeps the Base64 on one line with no trailing newline inside the XML elements.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * An empty mac gives an empty MAC element, used once to let TdpParser build the package text
     * before the real MAC exists.
     */
    private static String tdp(String serial, String keyTime, byte[] iv, byte[] data, String mac) {
        return "<p:TransactionDataPayload xmlns:p=\"urn:tdp\" version=\"1.0\"><p:TransactionPackage>"
                + "<p:KeyTime>" + keyTime + "</p:KeyTime><p:InitializationVector>" + b64(iv) + "</p:InitializationVector>"
                + "<p:SerialNumber>" + serial + "</p:SerialNumber><p:PayloadName>tx-42</p:PayloadName>"
                + "<p:EncryptedTransactionData>" + b64(data) + "</p:EncryptedTransactionData></p:TransactionPackage>"
                + "<p:MAC>" + mac + "</p:MAC></p:TransactionDataPayload>";
    }

    @Test
    public void signingTokenSignsDataAndTdpsAndCountsItsSignatures() throws Exception {
        String serial = "000123456789";
        // an algorithm-4 token as the token file import stores it: PIN in front, two signatures an hour
        SecretHolder secret = new SecretHolder(lib.keyStore);
        // The secret is held under the library's keyStore, so the library can read it back; the
        // reference signer below holds the same seed under CryptoProvider2.
        secret.setSecret(SEED.clone());
        TokenMetadataHolder token = new TokenMetadataHolder(secret, "", serial, 0L, System.currentTimeMillis() + YEAR,
                8, 60, 0, 31, "", 4, 2, 0, 0L, 0, 0);
        lib.tokenManager.importToken(token, lib.passwordKeyStore, lib.tokenStorage);
        assertTrue(lib.supportsTransactionSigning(serial));
        assertEquals(2, lib.getTokenMaxTxCount(serial));
        assertEquals(0, lib.getTokenSignatureCount(serial));

        // the signer of the definition, on the seed
        SecretHolder seed = new SecretHolder(new CryptoProvider2());
        seed.setSecret(SEED.clone());
        // Built on the same positions as the stored token, with an expiry of Long.MAX_VALUE.
        TokenSigner2 signer = new TokenSigner2(new TokenMetadataHolder(seed, "", serial, 0L, Long.MAX_VALUE,
                8, 60, 0, 31, "", 4, 2, 0, 0L, 0, 0));
        byte[] data = "pay 100 to 42".getBytes(StandardCharsets.UTF_8);
        // the count starts again each clock hour: sign within one
        long toNextHour = 3600000L - System.currentTimeMillis() % 3600000L;
        // With under 10 s left, wait into the next hour so both signatures and the refusal fall in
        // one hour's count; e.g. 5 s before the hour toNextHour is 5000.
        if (toNextHour < 10000L) {
            Thread.sleep(toNextHour);
        }
        for (int count = 0; count < 2; count++) {
            long before = System.currentTimeMillis();
            byte[] signature = lib.generateSignature(serial, "1234".getBytes(), data.clone()).getLongSignature();
            long signedAt = lib.getTokenLastSignatureDate(serial);
            assertTrue(before <= signedAt && signedAt <= System.currentTimeMillis());
            // Each date lies between the time read before signing and the time read after.
            assertEquals(count + 1, lib.getTokenSignatureCount(serial));
            // each signature of the hour counts on from 0x8000
            assertArrayEquals(signer.computeSignature(true, new Date(signedAt), 0x8000 + count, "1234", null, 0, 0, data),
                    signature);
        }
        try {
            // A third signature within the hour passes the maximum of 2.
            lib.generateSignature(serial, "1234".getBytes(), data.clone());
            fail();
        } catch (MaxSignaturesExceededException expected) {
        }

        // a TDP from the server: its data encrypted under the key of its key time, MAC'd with that time's code
        String keyTime = "2026-12-16T10:00:00Z";
        // Parsed in UTC, so keyDate is the same instant on any host.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(IsoTime.UTC_ZONE);
        Date keyDate = iso.parse(keyTime);
        // The application key of the key time, from SEED, the serial and keyDate.
        byte[] key = new ApplicationKeyGenerator(SEED.clone(), serial, TypeFlag.ONE).deriveApplicationKey(keyDate, SecurityLevel.TWO);
        byte[] iv = new byte[16];
        byte[] encrypted = new CryptoUtils().encryptAes(data, iv, key);
        TdpParser unsigned = new TdpParser(tdp(serial, keyTime, iv, encrypted, "").getBytes(StandardCharsets.UTF_8));
        // This first pass only has TdpParser build the package text that the MAC and the signature
        // cover.
        unsigned.process();
        byte[] transactionPackage = unsigned.packageBuilder.toString().getBytes(StandardCharsets.UTF_8);
        // The MAC of that text, padded and chunked, under the reference signer's code for keyDate.
        byte[] mac = new PinBlockFormatter(serial, null).generateSidCResult(TdpParser.padAndChunk(transactionPackage),
                signer.computeDateOtp(keyDate));
        byte[] payload = tdp(serial, keyTime, iv, encrypted, b64(mac)).getBytes(StandardCharsets.UTF_8);

        // getDataFromTdp decrypts back to the original data under the key of the key time.
        assertArrayEquals(data, lib.getDataFromTdp(payload.clone()).get("tdpTransactionData"));
        // It succeeds though the hourly count is at its maximum, signing the package text at
        // keyDate with counter 0x8000.
        assertArrayEquals(signer.computeSignature(true, keyDate, 0x8000, "1234", null, 0, 0, transactionPackage),
                lib.generateSignatureForTdp("1234".getBytes(), payload.clone()).getLongSignature());
        // a TDP whose MAC does not match is not signed
        payload[payload.length - 40] ^= 1;
        // The flipped byte lies five characters before the 35 bytes of closing tags, in the MAC
        // element's text.
        try {
            lib.generateSignatureForTdp("1234".getBytes(), payload);
            fail();
        } catch (InvalidTokenOperationException expected) {
        }
    }

    @Test
    public void passwordKeyGuardsTheStoreAndTheDeviceIdComesFromTheAndroidId() throws Exception {
        lib.importTokenFromCtf(ctf("000000000051", false, System.currentTimeMillis() + YEAR), new byte[0]);
        // from none to a key given as bytes, then from that to one given as text
        lib.updatePasswordKey(new byte[0], "k1".getBytes());
        // The store still opens after the key change.
        lib.getOtp("000000000051", new byte[0]);
        try {
            // The text "wrong" does not match k1.
            lib.updatePasswordKey("wrong", "secret");
            fail();
        } catch (InvalidPasswordException expected) {
        }
        // nor an empty one while a key is set
        try {
            lib.updatePasswordKey("", "secret");
            fail();
        } catch (InvalidPasswordException expected) {
        }
        // The old key given as text is the Base64 of its bytes, so b64("k1") matches the key set
        // as bytes.
        lib.updatePasswordKey(b64("k1".getBytes()), "secret");
        lib.getOtp("000000000051", new byte[0]);

        // without its password key the library reads no token
        lib.clearPasswordKey();
        try {
            lib.getOtp("000000000051", new byte[0]);
            fail();
        } catch (DecryptFailException expected) {
        }

        // the next start: the right key opens the store, a wrong one is refused
        DataStoreTest.newProcess();
        // The constructor taking the key as text opens the store kept from before the new process.
        lib = new AndroidSecurIDLib(context, "secret");
        long start = System.currentTimeMillis();
        String otp = lib.getOtp("000000000051", new byte[0]).getOtp();
        assertPasscode(tokencode(SEED, "000000000051", start),
                tokencode(SEED, "000000000051", System.currentTimeMillis()), otp);
        // the device id, kept from the first start: the first 12 bytes of the SHA-256 of ANDROID_ID, in hex
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(ANDROID_ID.getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder();
        // 12 bytes give 24 upper-case hex characters.
        for (int i = 0; i < 12; i++) {
            id.append(String.format("%02X", hash[i]));
        }
        assertEquals(id.toString(), lib.getDeviceId());
        // MAJOR, MINOR and PATCH joined with dots.
        assertEquals(AndroidSecurIDLib.MAJOR_VERSION + "." + AndroidSecurIDLib.MINOR_VERSION + "."
                + AndroidSecurIDLib.PATCH_VERSION, lib.getLibraryInfo());
        DataStoreTest.newProcess();
        try {
            // A wrong key: the constructor or the first getOtp throws a SecurIDLibException; the
            // test accepts either.
            new AndroidSecurIDLib(context, "wrong").getOtp("000000000051", new byte[0]);
            fail();
        } catch (SecurIDLibException expected) {
        }
    }
}
