/*
 * Imports tokens into AndroidSecurIDLib from inputs the test builds itself, then checks each
 * stored token by the passcode it gives. ctf2 packs a version-2 CTF bit by bit into octal digits.
 * ctf3 takes a version-3 CTF from CtfEncoder and, for a password or a device binding, edits its
 * header, reseals its payload and redoes its HMAC. tokenFile writes a signed XML batch of one
 * token. Every input wraps the one SEED, so assertOtp can compare the library's passcode with
 * TokenJobs2Test.tokencode for that seed. setUp empties the store before each test, so the token
 * counts asserted at the end start from zero.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.provider.Settings;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.mfasecuridlib.internal.AesCbcMacAccumulator;
import com.rsa.mfasecuridlib.internal.AesEcbCipher2;
import com.rsa.mfasecuridlib.internal.CbcMacCalculator;
import com.rsa.mfasecuridlib.internal.CryptoProvider2;
import com.rsa.mfasecuridlib.internal.CryptoUtils;
import com.rsa.mfasecuridlib.internal.CtfCryptoHelper;
import com.rsa.mfasecuridlib.internal.CtfEncoder;
import com.rsa.mfasecuridlib.internal.ImportConstants;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.keystore.AndroidKeyStoreProvider;

// A token comes in as a CTF string (versions 2 and 3) or as a token file, on the app's context
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenImportTest {

    /**
     * 16 bytes, one AES block; every token built here carries it, which is what lets assertOtp
     * predict passcodes.
     */
    private static final byte[] SEED = "fedcba9876543210".getBytes();
    /**
     * 24 upper-case hex characters, like this device's id, but a different value; it is used for
     * the binding refusals.
     */
    private static final String OTHER_DEVICE = "0123456789ABCDEF01234567";

    private AndroidSecurIDLib lib;

    @Before
    public void setUp() throws Exception {
        // A fixed ANDROID_ID gives a fixed device id, which ctf2 and ctf3 bind tokens to through
        // lib.getDeviceId().
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        // Both providers go in before the library is built; the JCE provider is added only when
        // not yet registered, since Security keeps it for the whole JVM.
        AndroidKeyStoreProvider.install();
        if (Security.getProvider("JsafeJCE") == null) {
            Security.addProvider(new JsafeJCE());
        }
        lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
        // the library keeps its store in a static, from one test to the next
        for (TokenMetadata token : Collections.list(lib.getTokenList())) {
            // Collections.list copies the enumeration first, so deleting tokens does not disturb
            // the walk.
            lib.deleteToken(token.getSerialNumber());
        }
    }

    @Test
    public void ctfV2WithPasswordBoundToThisDevice() throws Exception {
        // 1 version digit, 12 serial digits, 63 octal digits for 189 bits and 5 for the 15-bit
        // check: 1 + 12 + 63 + 5 = 81.
        String ctf = ctf2(SEED, "200000000001", "pass1", lib.getDeviceId());
        assertEquals(81, ctf.length());
        // the seed's checksum fails under a wrong password (CtfPasswordIncorrectException)
        assertThrows(TokenImportFailureException.class, () -> lib.importTokenFromCtf(ctf, "pass2".getBytes()));
        assertEquals("200000000001", lib.importTokenFromCtf(ctf, "pass1".getBytes()));
        assertOtp("200000000001");
        // InvalidDeviceBindingException 2121
        assertRefused("2121", () -> lib.importTokenFromCtf(ctf2(SEED, "200000000002", null, OTHER_DEVICE), new byte[0]));
    }

    @Test
    public void ctfV3ImportsOnlyWithItsPasswordAndDevice() throws Exception {
        String plain = ctf3("300000000001", null, null);
        // Unbound and without a password, ctf3 returns CtfEncoder's URL-encoded Base64 as is; it
        // is longer than a version-2 CTF and carries % escapes.
        assertTrue(plain.length() > 81 && plain.contains("%"));
        assertEquals("300000000001", lib.importTokenFromCtf(plain, new byte[0]));
        assertOtp("300000000001");
        // The same serial a second time is refused; the store keeps the first copy.
        assertThrows(DuplicateTokenException.class, () -> lib.importTokenFromCtf(plain, new byte[0]));
        String locked = ctf3("300000000002", "pass3", lib.getDeviceId());
        assertThrows(TokenImportFailureException.class, () -> lib.importTokenFromCtf(locked, "pass4".getBytes()));
        assertEquals("300000000002", lib.importTokenFromCtf(locked, "pass3".getBytes()));
        assertOtp("300000000002");
        String elsewhere = ctf3("300000000003", null, OTHER_DEVICE);
        // Bound to OTHER_DEVICE, so the binding check refuses it with status 2121.
        assertRefused("2121", () -> lib.importTokenFromCtf(elsewhere, new byte[0]));
        byte[] b = Base64.getDecoder().decode(URLDecoder.decode(ctf3("300000000004", null, null), "UTF-8"));
        // Byte 100 lies in the sealed payload (bytes 83..258), so flipping one bit keeps the
        // layout but breaks the HMAC at 259.
        b[100] ^= 1;
        // the MAC fails (CtfTypoChecksumException)
        String changed = URLEncoder.encode(Base64.getEncoder().encodeToString(b), "UTF-8");
        assertThrows(TokenImportFailureException.class, () -> lib.importTokenFromCtf(changed, new byte[0]));
        // Only 300000000001 and 300000000002 were stored; the duplicate, wrong-password,
        // other-device and changed imports added nothing.
        assertEquals(2, Collections.list(lib.getTokenList()).size());
    }

    @Test
    public void ctfLinksAreRecognised() throws Exception {
        String v2 = ctf2(SEED, "200000000003", null, null);
        String v3 = ctf3("300000000005", null, null);
        assertTrue(lib.isValidCtfFormat("com.rsa.securid://ctf?ctfData=" + v2));
        assertTrue(lib.isValidCtfFormat("com.rsa.securid://ctf?ctfData=" + v3));
        assertTrue(lib.isValidCtfFormat("http://127.0.0.1/securid/ctf?ctfData=" + v2));
        // Refused: a ctkip host, a CTF one character short, a trailing &, another parameter name,
        // and a bare CTF with no link.
        assertFalse(lib.isValidCtfFormat("com.rsa.securid://ctkip?ctfData=" + v2));
        assertFalse(lib.isValidCtfFormat("com.rsa.securid://ctf?ctfData=" + v2.substring(1)));
        assertFalse(lib.isValidCtfFormat("com.rsa.securid://ctf?ctfData=" + v2 + "&"));
        assertFalse(lib.isValidCtfFormat("com.rsa.securid://ctf?data=" + v2));
        assertFalse(lib.isValidCtfFormat(v2));
    }

    @Test
    public void tokenFilesImportAndAChangedOneIsRefused() throws Exception {
        // The same pair signs and is certified, so these files pass the signature check.
        KeyPair signer = rsa();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File sdtid = new File(dir, "token.sdtid");
        // An empty password makes tokenFile derive the batch key from Origin "Test-Origin", so
        // import takes an empty password.
        Files.write(sdtid.toPath(), tokenFile("400000000001", "", signer, signer, null));
        assertEquals("400000000001", lib.importTokenFromFile(sdtid.getPath(), new byte[0]));
        assertOtp("400000000001");
        File rsats = new File(dir, "token.rsats");
        // Here pass5 stands in for Origin in the batch key, so the same bytes must be given at
        // import.
        Files.write(rsats.toPath(), tokenFile("400000000002", "pass5", signer, signer, null));
        assertEquals("400000000002", lib.importTokenFromFile(rsats.getPath(), "pass5".getBytes()));
        assertEquals("400000000003",
                lib.importTokenFromData(tokenFile("400000000003", "", signer, signer, null), new byte[0]));
        assertOtp("400000000003");
        // a value changed after the MAC was made
        byte[] changed = tokenFile("400000000004", "", signer, signer, "7");
        // Digits reads 7 in the file while TokenMAC and the signature were made over 8; the
        // refusal carries status 2213.
        assertRefused("2213", () -> lib.importTokenFromData(changed, new byte[0]));
        // signed with a key other than the certificate's
        byte[] forged = tokenFile("400000000005", "", signer, rsa(), null);
        assertRefused("2217", () -> lib.importTokenFromData(forged, new byte[0]));
        // Three files imported; the two refused ones stored nothing.
        assertEquals(3, Collections.list(lib.getTokenList()).size());
    }

    @Test
    public void unusualButValidTokenFilesImport() throws Exception {
        KeyPair signer = rsa();
        // a batch Name past 16 characters keys the batch secret's MACs with its first 16
        assertEquals("400000000006", lib.importTokenFromData(
                tokenFile("Batch-0123456789AB", "400000000006", "", signer, signer, null), new byte[0]));
        // no encoding in the XML header, "encoding=" only after it
        String plain = new String(tokenFile("400000000007", "", signer, signer, null), StandardCharsets.UTF_8)
                .replace(" encoding=\"UTF-8\"?>", "?><!--encoding=x-->");
        // The XML declaration loses its encoding attribute and "encoding=x" turns up only inside a
        // comment after it; the import still succeeds.
        assertEquals("400000000007", lib.importTokenFromData(plain.getBytes(StandardCharsets.UTF_8), new byte[0]));
        // the extension in capitals, where the device's locale lower-cases I to a dotless i
        File upper = new File(RuntimeEnvironment.getApplication().getFilesDir(), "X.SDTID");
        Files.write(upper.toPath(), tokenFile("400000000008", "", signer, signer, null));
        Locale locale = Locale.getDefault();
        // The Turkish default is set only around this import and restored in finally, so it cannot
        // reach later tests in the same JVM.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("400000000008", lib.importTokenFromFile(upper.getPath(), new byte[0]));
        } finally {
            Locale.setDefault(locale);
        }
    }

    // refused with the library's status code as the message
    private static void assertRefused(String status, ThrowingRunnable importing) {
        // assertThrows returns the thrown exception so its message can be compared; any
        // SecurIDLibException subclass passes.
        assertEquals(status, assertThrows(SecurIDLibException.class, importing).getMessage());
    }

    // the token's code: with PIN style 31 the PIN goes in front of the tokencode
    private void assertOtp(String serial) throws Exception {
        long now = System.currentTimeMillis();
        // Read after now is taken, so the passcode belongs to now's interval or a later one.
        String otp = lib.getOtp(serial, "1234".getBytes()).getOtp();
        // Only right because each token here was imported with SEED, 8 digits and 60 s; the second
        // candidate is one interval, 60000 ms, later.
        String[] expected = {"1234" + TokenJobs2Test.tokencode(SEED, serial, now),
                "1234" + TokenJobs2Test.tokencode(SEED, serial, now + 60000L)};
        // the interval may turn between the two readings
        assertEquals(otp.equals(expected[1]) ? expected[1] : expected[0], otp);
    }

    // a version-2 CTF (8 digits, 60 s): the seed under the CBC-MAC of password | device id | 6 zero bytes,
    // the device id's checksum in bits 174..188; octal digits and a 15-bit CBC-MAC checksum
    public static String ctf2(byte[] seed, String serial, String password, String deviceId) {
        // Layout: encrypted seed at 0..127, flag bits from 129, expiry days at 144..157, seed
        // check at 159..173, device check at 174..188; bits 128 and 158 stay false.
        boolean[] bits = new boolean[189];
        // Only upper-case letters and digits are kept, e.g. "01-ab" becomes "01-AB" and then
        // "01AB"; a null device gives "" and adds nothing.
        String device = deviceId == null ? "" : deviceId.toUpperCase().replaceAll("[^A-Z0-9]", "");
        byte[] pw = password == null ? new byte[0] : password.getBytes();
        // E.g. "pass1" with no device gives 5 + 0 + 6 = 11 bytes, the last 6 left zero by the new
        // array.
        byte[] material = new byte[pw.length + device.length() + 6];
        System.arraycopy(pw, 0, material, 0, pw.length);
        // The kept characters are all ASCII, so device.length() equals its byte count.
        System.arraycopy(device.getBytes(), 0, material, pw.length, device.length());
        AesEcbCipher2 aes = new AesEcbCipher2();
        // The 16-byte CBC-MAC of the material becomes the AES key, and the seed is encrypted as
        // one ECB block.
        aes.init(new CbcMacCalculator().calculateMac(material), 0);
        byte[] encrypted = new byte[16];
        aes.encrypt(seed.clone(), encrypted);
        setBits(bits, 0, encrypted, 128);
        bits[129] = bits[134] = bits[135] = bits[136] = bits[137] = bits[143] = true;
        // The password and device bits follow null checks, so an empty but non-null password still
        // sets bit 130.
        bits[130] = password != null;
        bits[131] = deviceId != null;
        // Days from the fixed start date to one year from today, written most significant bit
        // first in 14 bits (up to 16383); e.g. days = 5 would set bits 155 and 157 only.
        long days = ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 1), LocalDate.now().plusYears(1));
        for (int i = 0; i < 14; i++) {
            bits[144 + i] = (days >> (13 - i) & 1) != 0;
        }
        // 15 bits of the plain seed's CBC-MAC, which the import compares with the seed it
        // decrypts.
        setBits(bits, 159, new CbcMacCalculator().calculateMac(seed.clone()), 15);
        // Zero-padded to 40 bytes before its CBC-MAC, so device ids up to 40 characters fit; with
        // no device the MAC covers 40 zero bytes.
        byte[] padded = new byte[40];
        System.arraycopy(device.getBytes(), 0, padded, 0, device.length());
        setBits(bits, 174, new CbcMacCalculator().calculateMac(padded), 15);
        StringBuilder s = new StringBuilder("2").append(serial).append(octal(bits));
        boolean[] check = new boolean[15];
        // The check covers the characters written so far, as bytes, and adds 5 octal digits.
        setBits(check, 0, new CbcMacCalculator().calculateMac(s.toString().getBytes()), 15);
        return s.append(octal(check)).toString();
    }

    /**
     * Copies count bits most significant first, starting at bit at of bits; e.g. from[0] = 0xA0
     * with count 3 gives true, false, true.
     */
    private static void setBits(boolean[] bits, int at, byte[] from, int count) {
        for (int i = 0; i < count; i++) {
            bits[at + i] = (from[i / 8] >> (7 - i % 8) & 1) != 0;
        }
    }

    /**
     * Every three bits, the first as the high bit, make one digit, e.g. true, false, true gives 4
     * + 0 + 1 = '5'; the length must be a multiple of 3, as 189 and 15 are.
     */
    private static String octal(boolean[] bits) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bits.length; i += 3) {
            s.append((char) ('0' + (bits[i] ? 4 : 0) + (bits[i + 1] ? 2 : 0) + (bits[i + 2] ? 1 : 0)));
        }
        return s.toString();
    }

    // a version-3 CTF from CtfEncoder (8 digits, 60 s, valid a year); for a password or a device the
    // header gets its flag and hash, the payload is sealed again under the password and the MAC made anew
    private static String ctf3(String serial, String password, String deviceId) throws Exception {
        long now = System.currentTimeMillis();
        String device = deviceId == null ? "" : deviceId;
        // Starts a day before now so the token's period has already begun at import, and ends 365
        // days ahead.
        String ctf = new CtfEncoder().encode(SEED.clone(), serial, now - 86400000L, now + 365 * 86400000L,
                8, 60, 0, 16, device, 1);
        if (password == null && deviceId == null) {
            return ctf;
        }
        CryptoProvider2 crypto = new CryptoProvider2();
        // Undo the URL and Base64 layers to reach the raw record bytes.
        byte[] b = Base64.getDecoder().decode(URLDecoder.decode(ctf, "UTF-8"));
        byte[] iv = new byte[16];
        // Offsets used below: flag bytes 1 and 2, device hash 3..34, password hash 35..66, IV
        // 67..82, payload 83..258, HMAC 259..290.
        System.arraycopy(b, 67, iv, 0, 16);
        // The padded device enters every keyed hash below, so a bound device is part of every key;
        // unbound, it comes from the empty string.
        byte[] pad = CtfCryptoHelper.padAlphanumeric(device);
        byte[] pw = password == null ? null : password.getBytes();
        if (pw != null) {
            byte[] payload = new byte[176];
            System.arraycopy(b, 83, payload, 0, 176);
            // Open the payload with the key made without a password, then reseal it with the key
            // that also takes pw.
            payload = new CryptoUtils().decryptAes(payload, iv.clone(),
                    CtfCryptoHelper.getKeyedHash(ImportConstants.KEY_SECONDARY, iv.clone(), null, pad, crypto));
            payload = new CryptoUtils().encryptAes(payload, iv.clone(),
                    CtfCryptoHelper.getKeyedHash(ImportConstants.KEY_SECONDARY, iv.clone(), pw, pad, crypto));
            System.arraycopy(payload, 0, b, 83, 176);
            b[1] = 1;
            // The password hash takes the padded device only when one is bound, else null.
            System.arraycopy(CtfCryptoHelper.getPasswordHash(iv.clone(), deviceId == null ? null : pad, pw.clone(), crypto),
                    0, b, 35, 32);
        }
        if (deviceId != null) {
            b[2] = 1;
            System.arraycopy(CtfCryptoHelper.getDeviceIdHash(iv.clone(), pad.clone(), crypto), 0, b, 3, 32);
        }
        // Computed last, after every header and payload edit, over bytes 0..258 under a key that
        // takes pw (null with no password); done earlier, the MAC would no longer match.
        byte[] mac = CtfCryptoHelper.computeHmac(b, 0, 259,
                CtfCryptoHelper.getKeyedHash(ImportConstants.KEY_PRIMARY, iv.clone(), pw, pad, crypto));
        System.arraycopy(mac, 0, b, 259, 32);
        return URLEncoder.encode(Base64.getEncoder().encodeToString(b), "UTF-8");
    }

    /**
     * A 2048-bit RSA pair, new on each call, so a forged file can be signed with a key unrelated
     * to the certificate's.
     */
    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    // a token file of one algorithm-1 token (8 digits, 60 s, PIN in front) as TokenFileValidator reads it:
    // the batch secret under the XOR of 1000 CBC-MACs (keyed by Name) of Origin or the password, Dest and
    // a counter; the seed under a key derived from the secret and the serial; header and token MACed;
    // the batch signed by signer, the certificate made for certified; changedDigits replaces Digits after the MAC
    private static byte[] tokenFile(String serial, String password, KeyPair certified, KeyPair signer,
            String changedDigits) throws Exception {
        return tokenFile("Batch1", serial, password, certified, signer, changedDigits);
    }

    // the same, of the batch called name
    private static byte[] tokenFile(String name, String serial, String password, KeyPair certified, KeyPair signer,
            String changedDigits) throws Exception {
        // The batch secret, fixed at 16 bytes; every token key and MAC below derives from it.
        byte[] secret = "0011223344556677".getBytes();
        // An 80-byte block: Origin or password from byte 0, Dest "user1" at 32..36, a big-endian
        // counter in bytes 78..79, zeros elsewhere; 11 is the length of "Test-Origin".
        byte[] id = new byte[80];
        System.arraycopy((password.isEmpty() ? "Test-Origin" : password).getBytes(), 0, id, 0,
                password.isEmpty() ? 11 : password.length());
        System.arraycopy("user1".getBytes(), 0, id, 32, 5);
        byte[] batchKey = new byte[16];
        byte[] macKey = new byte[16];
        // Name cut to 16 bytes or zero-padded: "Batch1" gives 6 name bytes and 10 zeros.
        System.arraycopy(name.getBytes(), 0, macKey, 0, Math.min(16, name.length()));
        for (int i = 0; i < 1000; i++) {
            // E.g. i = 300 gives id[78] = 1 and id[79] = 44, since 300 = 256 + 44.
            id[79] = (byte) i;
            id[78] = (byte) (i >> 8);
            // A new accumulator with zero IV each round; the 1000 MACs are XORed into batchKey.
            AesCbcMacAccumulator mac = new AesCbcMacAccumulator();
            mac.init(macKey, new byte[16]);
            mac.update(id);
            byte[] m = mac.finish();
            for (int j = 0; j < 16; j++) {
                batchKey[j] ^= m[j];
            }
        }
        // LinkedHashMap keeps insertion order, which fixes the order of the XML elements and of
        // the lines that are MACed and signed.
        Map<String, String> header = new LinkedHashMap<>();
        header.put("Version", "0");
        header.put("Origin", "Test-Origin");
        header.put("Dest", "user1");
        header.put("Name", name);
        // With Name "Batch1" the IV is "Secret", 2 zeros, "Batch1", 2 zeros.
        header.put("Secret", b64(aes("AES/CTR/NoPadding", batchKey, iv("Secret", name), secret)));
        Map<String, String> tkn = new LinkedHashMap<>();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        tkn.put("SN", serial);
        // The "=" is written ahead of the Base64 as part of the value; the key comes from
        // "TokenEncrypt" and the serial, the IV from the serial's first 8 characters and "Seed".
        tkn.put("Seed", "=" + b64(aes("AES/CTR/NoPadding", derive("TokenEncrypt", serial, secret), iv(serial, "Seed"), SEED)));
        // Birth yesterday and Death a year ahead keep the token within its dates today.
        tkn.put("Birth", LocalDate.now().minusDays(1).format(day));
        tkn.put("Death", LocalDate.now().plusYears(1).format(day));
        tkn.put("Digits", "8");
        tkn.put("Interval", "60");
        tkn.put("Alg", "1");
        tkn.put("Mode", "0");
        tkn.put("FormFactor", "20000001");
        tkn.put("AddPIN", "0");
        tkn.put("PinType", "0");
        // HeaderMAC goes in after the other header entries and mac() skips names ending in MAC, so
        // each MAC covers only the entries before it.
        header.put("HeaderMAC", mac(derive("BatchMAC", name, secret), "TKNHeader", header));
        tkn.put("TokenMAC", mac(derive("TokenMAC", serial, secret), "TKN", tkn));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        // The signature covers the header lines, then the token lines, each with its MAC entry,
        // since lines() gets the full maps here.
        signature.update(lines("TKNHeader", header));
        signature.update(lines("TKN", tkn));
        if (changedDigits != null) {
            // Changed after both the MAC and the signature, so the written file matches neither.
            tkn.put("Digits", changedDigits);
        }
        Map<String, String> trailer = new LinkedHashMap<>();
        trailer.put("BatchSignature", b64(signature.sign()));
        trailer.put("BatchCertificate", b64(certificate(certified)));
        // The declaration's encoding attribute is the text unusualButValidTokenFilesImport
        // replaces.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TKNBatch>\n");
        element(xml, "TKNHeader", header);
        element(xml, "TKN", tkn);
        element(xml, "TKNTrailer", trailer);
        return xml.append("</TKNBatch>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void element(StringBuilder xml, String table, Map<String, String> entries) {
        xml.append(" <").append(table).append(">\n");
        // Values go in without XML escaping; the Base64, digits and names used here need none.
        entries.forEach((k, v) -> xml.append("  <").append(k).append('>').append(v).append("</").append(k).append(">\n"));
        xml.append(" </").append(table).append(">\n");
    }

    // "Table.Name value\n" for each entry
    private static byte[] lines(String table, Map<String, String> entries) {
        StringBuilder s = new StringBuilder();
        // E.g. the entry SN with serial 400000000001 under table TKN gives "TKN.SN
        // 400000000001\n".
        entries.forEach((k, v) -> s.append(table).append('.').append(k).append(' ').append(v).append('\n'));
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    // AES-CBC-MAC (zero IV) of the lines of the entries not named ...MAC
    private static String mac(byte[] key, String table, Map<String, String> entries) throws Exception {
        // A copy, so removing the MAC entries leaves the caller's map, later written to XML,
        // intact.
        Map<String, String> covered = new LinkedHashMap<>(entries);
        covered.keySet().removeIf(k -> k.endsWith("MAC"));
        AesCbcMacAccumulator mac = new AesCbcMacAccumulator();
        mac.init(key, new byte[16]);
        mac.update(lines(table, covered));
        return b64(mac.finish());
    }

    // the last block of AES-CBC (zero IV) under secret over prefix and postfix, 32 bytes each
    private static byte[] derive(String prefix, String postfix, byte[] secret) throws Exception {
        // E.g. "TokenMAC" with serial 400000000001: bytes 0..7 hold "TokenMAC" and 32..43 the
        // serial, zeros elsewhere; 64 bytes are four blocks, so NoPadding fits and the last block
        // is out[48..63].
        byte[] b = new byte[64];
        System.arraycopy(prefix.getBytes(), 0, b, 0, prefix.length());
        System.arraycopy(postfix.getBytes(), 0, b, 32, postfix.length());
        byte[] out = aes("AES/CBC/NoPadding", secret, new byte[16], b);
        byte[] key = new byte[16];
        System.arraycopy(out, 48, key, 0, 16);
        return key;
    }

    /**
     * E.g. serial "400000000001" and "Seed" give "40000000", then "Seed" and 4 zero bytes.
     */
    private static byte[] iv(String first, String second) {
        byte[] iv = new byte[16];
        System.arraycopy(first.getBytes(), 0, iv, 0, Math.min(8, first.length()));
        System.arraycopy(second.getBytes(), 0, iv, 8, Math.min(8, second.length()));
        return iv;
    }

    /**
     * Always encrypts; CBC with NoPadding takes only input in whole 16-byte blocks, CTR takes any
     * length.
     */
    private static byte[] aes(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    // a self-signed X.509 v1 certificate of the key
    private static byte[] certificate(KeyPair pair) throws Exception {
        // The one identifier serves as the TBS signature field and as the outer algorithm, which
        // X.509 requires to be equal.
        AlgorithmIdentifier sha1Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
        V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setIssuer(new X500Name("CN=Test batch"));
        tbs.setSubject(new X500Name("CN=Test batch"));
        // Valid from a day before now to a day after, so it is in force while the test runs.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbs.setSignature(sha1Rsa);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(certificate.getEncoded());
        // An X.509 certificate is the sequence of TBS data, signature algorithm and signature bit
        // string, put together here by hand.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(certificate);
        v.add(sha1Rsa);
        v.add(new DERBitString(signature.sign()));
        return new DERSequence(v).getEncoded();
    }
}
