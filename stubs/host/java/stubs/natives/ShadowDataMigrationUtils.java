package stubs.natives;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native decrypts of jp.co.renriza.utils.DataMigrationUtils (the app's
 * libCommonDao.so, which can't be had). The legacy files of a real older build can't be read;
 * this is the replacement's own scheme, and {@link #encrypt} makes files it reads:
 * <ol>
 * <li>AES key = first 16 bytes of SHA-256(key, 0, UTF-8 deviceId), where key is the key field
 * of the legacy file (6.dat, 3.dat) and deviceId is the IMEI or Build.DEVICE the caller passes
 * (null counts as "");</li>
 * <li>AES/CTR/NoPadding with a zero IV over the data: an unsigned big-endian number;</li>
 * <li>the result is that number as ASCII decimal digits, left-padded with '0' to
 * data.length + key.length digits (the legacy record layout: 4 + 4 = 8 for the service ID,
 * 40 + 41 = 81 for the CTF).</li>
 * </ol>
 * decryptAppLockCode (no caller yet) uses the same scheme.
 */
@Implements(className = "jp.co.renriza.utils.DataMigrationUtils")
public class ShadowDataMigrationUtils {

    @Implementation
    protected static byte[] decrypt(byte[] data, byte[] key, String deviceId) {
        return digits(data, key, deviceId);
    }

    @Implementation
    protected static byte[] decryptAppLockCode(byte[] data, byte[] key, String deviceId) {
        return digits(data, key, deviceId);
    }

    /**
     * Inverse of decrypt: the data field for the given decimal digits (digits.length() - key.length bytes).
     */
    public static byte[] encrypt(String digits, byte[] key, String deviceId) {
        int n = digits.length() - key.length;
        byte[] num = new BigInteger(digits).toByteArray();
        int skip = num.length > 1 && num[0] == 0 ? 1 : 0;
        if (n < 1 || num.length - skip > n) {
            throw new IllegalArgumentException("digits do not fit " + n + " bytes");
        }
        byte[] plain = new byte[n];
        System.arraycopy(num, skip, plain, n - (num.length - skip), num.length - skip);
        return ctr(plain, key, deviceId);
    }

    private static byte[] digits(byte[] data, byte[] key, String deviceId) {
        String dec = new BigInteger(1, ctr(data, key, deviceId)).toString();
        StringBuilder sb = new StringBuilder();
        for (int i = dec.length(); i < data.length + key.length; i++) {
            sb.append('0');
        }
        return sb.append(dec).toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] ctr(byte[] data, byte[] key, String deviceId) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(key);
            sha.update((byte) 0);
            sha.update((deviceId == null ? "" : deviceId).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha.digest(), 16), "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
