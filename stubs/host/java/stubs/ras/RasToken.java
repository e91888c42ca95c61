// Stand-in for the token records of the app's own server (the "RAS" server, which can't be had):
// one token the server issued, its seed and serial, and the codes it checks. The CTF handed to
// the app is made for the library's version-2 import (CtfTokenParser / TokenBuilder2 read it
// back); tokencodes come from the library's own OtpGenerator, the way
// AndroidSecurIDLib.computeOtp drives it.
package stubs.ras;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.mfasecuridlib.internal.AesEcbCipher2;
import com.rsa.mfasecuridlib.internal.CbcMacCalculator;

import java.security.SecureRandom;
import java.security.Security;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import stubs.ctkip.CtkipServer;

final class RasToken {

    static final SecureRandom RANDOM = new SecureRandom();
    /** signatures a signing token may make in an hour (MaxTxCounter of its file) */
    static final int MAX_TX = 10;

    static {
        // the library's ciphers ask for the toolkit's provider by name
        if (Security.getProvider("JsafeJCE") == null) {
            Security.addProvider(new JsafeJCE());
        }
    }

    /** 12 digits, no leading zero (the app sends the serial with its leading zeros stripped) */
    final String serial;
    final byte[] seed = new byte[16];
    final String serviceId;
    final String userId;
    final int digits;
    final int interval;
    final LocalDate expiry;
    /** "0": CTF token, "1": token file (signing token) */
    final String authMode;
    final String pinMode;
    String pin;
    /** clock offset of the phone, in intervals, found by time sync (type 4) */
    int drift;
    /** set when the token was updated (type 11) or changed (type 13) into another one */
    boolean replaced;

    RasToken(String serviceId, String userId, String authMode, String pinMode, String pin,
             int digits, int interval, LocalDate expiry) {
        this.serial = String.valueOf(100000000000L + (RANDOM.nextLong() >>> 1) % 900000000000L);
        RANDOM.nextBytes(seed);
        this.serviceId = serviceId;
        this.userId = userId;
        this.authMode = authMode;
        this.pinMode = pinMode;
        this.pin = pin;
        this.digits = digits;
        this.interval = interval;
        this.expiry = expiry;
    }

    /**
     * The tokencode of the interval that holds timeMillis: for a CTF token (AES, algorithm 1) as
     * computeOtp has OtpGenerator make it, for a signing token (algorithm 4) from its signer.
     */
    String tokencode(long timeMillis) {
        if ("1".equals(authMode)) {
            return RasTdp.tokencode(this, timeMillis);
        }
        return CtkipServer.tokencode(seed, serial, digits, interval, timeMillis);
    }

    /**
     * The passcode the app sends: the tokencode with the PIN in front (PIN style 31, as the CTF and
     * the token file set it); computeOtp puts a CTF token's PIN there only when it holds a digit
     * other than '0'.
     */
    String withPin(String tokencode) {
        if (pin == null || "0".equals(authMode) && !pin.matches(".*[1-9].*")) {
            return tokencode;
        }
        return pin + tokencode;
    }

    /**
     * Offset (in intervals, drift included) of the code among the intervals around now, or null.
     * The PIN is part of the code when the app adds it (see RasServer.pinIn).
     */
    Integer match(String code, boolean pinIncluded, long now, int window) {
        if (code == null) {
            return null;
        }
        for (int w = 0; w <= window; w++) {
            for (int k : new int[] {drift + w, drift - w}) {
                String tc = tokencode(now + k * interval * 1000L);
                if (code.equals(pinIncluded ? withPin(tc) : tc)) {
                    return k;
                }
            }
        }
        return null;
    }

    /**
     * The 81-character version-2 CTF of this token, not bound to a device and not protected by a
     * password: '2', the serial (12), 63 octal digits of settings bits and 5 of checksum. Bits
     * 0-127 hold the seed AES-encrypted under the CBC-MAC of the six fixed seed bytes
     * (SeedConstants), 129 the AES algorithm, 134 mode 0, 135-137 the length, 142-143 the
     * interval, 144-157 the death date (days from 2000-01-01), 159-173 the seed's checksum.
     */
    String ctf() {
        boolean[] bits = new boolean[189];
        byte[] key = new CbcMacCalculator().calculateMac(new byte[6]);
        AesEcbCipher2 aes = new AesEcbCipher2();
        aes.init(key, 0);
        byte[] encrypted = new byte[16];
        aes.encrypt(seed.clone(), encrypted);
        setBits(bits, 0, encrypted, 128);
        bits[129] = true;
        bits[134] = true;
        int rest = digits >= 5 ? digits - 5 : digits - 1;
        bits[135] = digits >= 5;
        bits[136] = rest >= 2;
        bits[137] = rest % 2 == 1;
        bits[142] = interval == 90;
        bits[143] = interval == 60;
        long days = ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 1), expiry);
        for (int i = 0; i < 14; i++) {
            bits[144 + i] = (days >> (13 - i) & 1) != 0;
        }
        setBits(bits, 159, new CbcMacCalculator().calculateMac(seed.clone()), 15);
        StringBuilder ctf = new StringBuilder("2").append(serial);
        ctf.append(octal(bits));
        byte[] mac = new CbcMacCalculator().calculateMac(ctf.toString().getBytes());
        boolean[] check = new boolean[15];
        setBits(check, 0, mac, 15);
        return ctf.append(octal(check)).toString();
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
}
