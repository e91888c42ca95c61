/*
 * Converts data between plaintext and AES/ECB/PKCS5Padding ciphertext held as hex or Base64
 * strings, using keys either cached on a static application context or fetched from native
 * methods. initContext must run first with a Context that is a MyApplication, because the db, Ts
 * and xml paths read and store their keys through casts of that context. When no key is cached,
 * encrypt, decrypt, decryptTsInfo and decryptXmlData generate one, use it and clear it again in
 * finally. The db key is derived from a 32-character token string by an MD5 hash and a fixed byte
 * reordering, while initParamDecrypt, encryptTsInfo and encryptBioLoginData use a native key
 * directly and zero the returned array after use. Failures surface as OtpException, except in
 * checkCipherKey, which maps OtpException to false.
 */
package jp.co.renriza.utils;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import app.security.util.SecurityUtils;
import jp.co.renriza.MyApplication;
import jp.co.renriza.common.OtpException;

/**
 * <PRE>
 * 暗号化ユーティリティ
 *
 * </PRE>
 * 
 */
public class CipherUtils {

    /**
     * コンストラクタ
     */
    protected CipherUtils() {
        // 処理なし
    }

    /** 取得 Application Context */
    private static Context appContext;

    /**
     * Context設定
     *
     * @param context
     *            アプリケーションのContext
     */
    public static void initContext(final Context context) {
        // Every key-cache method later casts this value to MyApplication, so passing any other
        // Context type makes those calls throw ClassCastException.
        appContext = context;
    }

    /**
     * Contextクリア
     *
     */
    public static void deleteContext() {
        // After this runs, any method that reaches the key cache dereferences null and throws
        // NullPointerException, so it belongs after the last cipher call.
        appContext = null;
    }

    /**
     * 初期化情報を復号化する<br>
     * 
     * @param decryptData
     *            復号対象文字列
     * @throws OtpException
     *             OtpException 復号エラー
     * @return 復号した文字列
     */
    public static char[] initParamDecrypt(final String decryptData) throws OtpException {
        // Hex input needs two characters per byte, so an empty string or an odd length such as
        // "0a1" is rejected here, before any key is fetched.
        if (SecurityUtils.isNullOrEmpty(decryptData) || (decryptData.length() % 2) != 0) {
            throw new OtpException();
        }
        byte[] decryptByte = null;
        byte[] cipherKey = null;
        try {
            // Each character pair is parsed in base 16 and narrowed to a byte, so "ff" gives 255
            // and then (byte) -1; 32 hex characters give 16 bytes.
            decryptByte = new byte[decryptData.length() / 2];
            for (int i = 0; i < decryptByte.length; i++) {
                decryptByte[i] = (byte) Integer.parseInt(decryptData.substring(2 * i, 2 * (i + 1)),
                        16);
            }
            // This key comes straight from the native method and is not cached, which is why the
            // finally block zeroes it.
            cipherKey = getInitParamCipherKey();
            SecretKeySpec key = new SecretKeySpec(cipherKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The plaintext is decoded as UTF-8 and then has its filler characters stripped by
            // clearNoise before being handed back as a char array.
            String result = clearNoise(new String(cipher.doFinal(decryptByte), "UTF-8"));
            return result.toCharArray();
        } catch (NumberFormatException e) {
            throw new OtpException(e);
        } catch (IllegalArgumentException e) {
            throw new OtpException(e);
        } catch (UnsupportedEncodingException e) {
            throw new OtpException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new OtpException(e);
        } catch (NoSuchPaddingException e) {
            throw new OtpException(e);
        } catch (InvalidKeyException e) {
            throw new OtpException(e);
        } catch (IllegalBlockSizeException e) {
            throw new OtpException(e);
        } catch (BadPaddingException e) {
            throw new OtpException(e);
        } catch (OtpException e) {
            throw e;
        } finally {
            // Runs on success and failure alike; if the native method returned null, SecretKeySpec
            // throws IllegalArgumentException first and there is nothing here to zero.
            if (null != cipherKey) {
                for (int i = 0; i < cipherKey.length; i++) {
                    cipherKey[i] = 0;
                }
            }
        }

    }

    /**
     * Removes the noise from decrypted data:
     * of every 12-character block only the first 8 characters are kept,
     * a remainder shorter than 12 characters is kept as it is.
     * A remainder longer than 8 characters is an error.
     *
     * @param decryptData is decrypted data
     * @return clear data
     * @throws OtpException an exception
     */
    private static String clearNoise(final String decryptData) throws OtpException {
        // A null or empty input is treated as "", which passes the check below and yields "".
        String input = SecurityUtils.isNullOrEmpty(decryptData)
                ? "" : decryptData;
        // Only a tail of at most 8 characters is allowed: 20 characters (20 % 12 = 8) keep the
        // first 8, drop 4 and append the last 8, giving 16, while 21 characters (remainder 9)
        // throw OtpException.
        if (input.length() % 12 <= 8) {
            String tmpChar = "";
            StringBuilder result = new StringBuilder();
            // Each pass keeps characters 0 to 7 of the current 12-character block and discards
            // characters 8 to 11.
            while (input.length() >= 12) {
                tmpChar = input.substring(0, 8);
                result.append(tmpChar);
                input = input.substring(12);
            }
            result.append(input);
            return result.toString();
        }
        throw new OtpException();
    }

    /**
     * 暗号鍵生成処理
     *
     * @return 暗号鍵
     */
    public static byte[] generateCipherKey() {
        // If the token is null, StringBuilder appends the four characters "null", so the length
        // check below rejects it.
        StringBuilder cipherKeyInput = new StringBuilder();
        cipherKeyInput.append(TokenDataHelper.getString01());

        // Only a token of exactly 32 characters is accepted; any other length makes the caller see
        // null.
        if (cipherKeyInput.length() != 32) {
            return null;
        }

        // An MD5 digest is always 16 bytes; the null check covers the case where hash caught an
        // exception.
        byte[] hashedKey = hash(cipherKeyInput.toString());

        if (hashedKey == null || hashedKey.length != 16) {
            return null;
        }

        // The even-indexed digest bytes 0, 2, ... 14 fill slots 0 to 7 in ascending order and the
        // odd-indexed bytes 15, 13, ... 1 fill slots 8 to 15 in descending order, so every digest
        // byte is used exactly once.
        byte[] generateKey = new byte[hashedKey.length];
        generateKey[0] = hashedKey[0];
        generateKey[1] = hashedKey[2];
        generateKey[2] = hashedKey[4];
        generateKey[3] = hashedKey[6];
        generateKey[4] = hashedKey[8];
        generateKey[5] = hashedKey[10];
        generateKey[6] = hashedKey[12];
        generateKey[7] = hashedKey[14];
        generateKey[8] = hashedKey[15];
        generateKey[9] = hashedKey[13];
        generateKey[10] = hashedKey[11];
        generateKey[11] = hashedKey[9];
        generateKey[12] = hashedKey[7];
        generateKey[13] = hashedKey[5];
        generateKey[14] = hashedKey[3];
        generateKey[15] = hashedKey[1];

        return generateKey;
    }

    /**
     * 文字列ハッシュ化処理
     *
     * @param str
     *            ハッシュ化文字列
     * @return ハッシュ値
     */
    private static byte[] hash(final String str) {
        try {
            // Any exception from digest lookup or UTF-8 encoding becomes a null return, which
            // generateCipherKey turns into a null key.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(str.getBytes("UTF-8"));
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * 暗号鍵の生成
     *
     * @throws OtpException 暗号鍵が取得できない場合
     */
    public static void preGenerateCipherKey() throws OtpException {
        // A null key, from a wrong token length or a hash failure, becomes OtpException; otherwise
        // the array is cached on the application for encrypt and decrypt.
        byte[] cipherKey = generateCipherKey();
        if (null == cipherKey) {
            throw new OtpException();
        }
        ((MyApplication) appContext).setDbCipherKey(cipherKey);
    }

    /**
     * 暗号鍵の生成(その他用途)
     *
     * @throws OtpException 暗号鍵が取得できない場合
     */
    public static void preGenerateTsInfoCipherKey() throws OtpException {
        // Caches the array returned by the native method so that decryptTsInfo can reuse it.
        byte[] cipherKey = getTsInfoCipherKey();
        if (null == cipherKey) {
            throw new OtpException();
        }
        ((MyApplication) appContext).setTsCipherKey(cipherKey);
    }

    /**
     * 暗号鍵の生成(xml用途)
     *
     * @throws OtpException 暗号鍵が取得できない場合
     */
    public static void preGenerateXmlInfoCipherKey() throws OtpException {
        // Caches the native xml key for decryptXmlData.
        byte[] cipherKey = getXmlCipherKey();
        if (null == cipherKey) {
            throw new OtpException();
        }
        ((MyApplication) appContext).setXmlCipherKey(cipherKey);
    }

    /**
     * 暗号鍵の削除
     *
     */
    public static void clearCipherKey() {
        ((MyApplication) appContext).clearDbCipherKey();
    }

    /**
     * 暗号鍵の削除(その他用途)
     *
     */
    public static void clearTsInfoCipherKey() {
        ((MyApplication) appContext).clearTsCipherKey();
    }

    /**
     * 暗号鍵の削除(xml用途)
     *
     */
    public static void clearXmlCipherKey() {
        ((MyApplication) appContext).clearXmlCipherKey();
    }

    /**
     * 暗号化する(db)
     *
     * @param encryptData
     *            暗号化対象文字列
     * @throws OtpException
     *             OtpException 暗号化エラー
     * @return 暗号化した文字列
     */
    public static String encrypt(final byte[] encryptData) throws OtpException {
        byte[] encryptByte = null;
        boolean localCipherKey = false;
        try {
            // A key cached by an earlier preGenerateCipherKey call is reused and left in place
            // after this call.
            byte[] cipherKey = ((MyApplication) appContext).getDbCipherKey();
            if (cipherKey == null || cipherKey.length == 0) {
                // 暗号鍵が未設定の場合のみ暗号鍵を生成
                preGenerateCipherKey();
                // Marks the key as created by this call so that the finally block removes only a
                // key generated here.
                localCipherKey = true;
            }
            // The key is read from the cache again because preGenerateCipherKey stored it there
            // rather than returning it.
            SecretKeySpec key = new SecretKeySpec(((MyApplication) appContext)
                    .getDbCipherKey(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // バイトデータを暗号化
            encryptByte = cipher.doFinal(encryptData);

            // Each ciphertext byte becomes two lowercase hex digits, for example -1 becomes "ff";
            // 5 plaintext bytes pad to 16 cipher bytes and so give 32 characters, the form decrypt
            // parses.
            StringBuilder sb = new StringBuilder();
            sb.append("");
            for (byte b : encryptByte) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IllegalArgumentException e) {
            throw new OtpException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new OtpException(e);
        } catch (NoSuchPaddingException e) {
            throw new OtpException(e);
        } catch (InvalidKeyException e) {
            throw new OtpException(e);
        } catch (IllegalBlockSizeException e) {
            throw new OtpException(e);
        } catch (BadPaddingException e) {
            throw new OtpException(e);
        } catch (OtpException e) {
            throw e;
        } finally {
            // Clears the cached db key only if this call generated it, even when encryption
            // failed.
            if (localCipherKey) {
                // ここで生成した暗号鍵は削除
                clearCipherKey();
            }
        }
    }

    /**
     * 暗号化する(その他用途)
     *
     * @param encryptData
     *            暗号化対象データ
     * @throws OtpException
     *             OtpException 暗号化エラー
     * @return 暗号化した文字列
     */
    public static String encryptTsInfo(final byte[] encryptData) throws OtpException {
        byte[] cipherKey = null;
        try {
            // The native key is fetched on every call instead of using the cached Ts key, and it
            // is zeroed in finally.
            cipherKey = getTsInfoCipherKey();
            if (cipherKey == null) {
                throw new OtpException();
            }
            SecretKeySpec key = new SecretKeySpec(cipherKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Encrypts with the native Ts key; the bytes are then hex-encoded exactly as in
            // encrypt.
            byte[] mb = cipher.doFinal(encryptData);
            StringBuilder sb = new StringBuilder();
            sb.append("");
            for (byte b : mb) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IllegalArgumentException e) {
            throw new OtpException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new OtpException(e);
        } catch (NoSuchPaddingException e) {
            throw new OtpException(e);
        } catch (InvalidKeyException e) {
            throw new OtpException(e);
        } catch (IllegalBlockSizeException e) {
            throw new OtpException(e);
        } catch (BadPaddingException e) {
            throw new OtpException(e);
        } catch (OtpException e) {
            throw e;
        } finally {
            // The native array is zeroed whether encryption succeeded or threw.
            if (cipherKey != null) {
                // native seed key clear
                for (int i = 0; i < cipherKey.length; i++) {
                    cipherKey[i] = 0;
                }
            }
        }
    }

    /**
     * ネイティブ暗号鍵取得 取得鍵は初期化情報用
     *
     * @return 暗号鍵
     */
    public static native byte[] getInitParamCipherKey();

    /**
     * ネイティブ暗号鍵取得 取得鍵はその他用途
     *
     * @return 暗号鍵
     */
    public static native byte[] getTsInfoCipherKey();

    /**
     * ネイティブ暗号鍵取得 取得鍵はxml用
     *
     * @return 暗号鍵
     */
    public static native byte[] getXmlCipherKey();

    /**
     * 暗号鍵チェックとなるデータを取得
     *
     * @return データ
     */
    public static native byte[] getByteDataForCheckCipherKey();

    /**
     * 暗号鍵チェック<br>
     * ネイティブ暗号鍵の変更が無いかチェックする
     *
     * @return true：チェックOK false：チェックNG
     */
    public static boolean checkCipherKey() {

        // A missing or empty stored token fails the check without touching any key.
        String token00 = TokenDataHelper.getString00();
        if (null == token00 || 0 == token00.length()) {
            return false;
        }
        try {
            // Decrypts the stored token with the db key and compares the result with reference
            // bytes from the native side.
            byte[] decryptedData = decrypt(token00);
            byte[] checkData = getByteDataForCheckCipherKey();
            if (null == decryptedData || null == checkData) {
                return false;
            }
            // Arrays of different lengths cannot match, so this returns false before the
            // element-wise comparison.
            if (decryptedData.length != checkData.length) {
                return false;
            }
            return Arrays.equals(decryptedData, checkData);
        } catch (OtpException oe) {
            return false;
        }
    }

    /**
     * 暗号文字列を復号化する
     *
     * @param decryptData
     *            復号対象文字列
     * @throws OtpException
     *             OtpException 復号エラー
     * @return 復号したバイト配列
     */
    public static byte[] decrypt(final String decryptData) throws OtpException {
        byte[] decryptByte = null;
        boolean localCipherKey = false;
        // Validation happens before the try block, so malformed input never causes a key to be
        // generated.
        if (SecurityUtils.isNullOrEmpty(decryptData) || (decryptData.length() % 2) != 0) {
            throw new OtpException();
        }
        try {
            decryptByte = new byte[decryptData.length() / 2];
            for (int i = 0; i < decryptByte.length; i++) {
                decryptByte[i] = (byte) Integer.parseInt(decryptData.substring(2 * i, 2 * (i + 1)),
                        16);
            }
            byte[] cipherKey = ((MyApplication) appContext).getDbCipherKey();
            if (cipherKey == null || cipherKey.length == 0) {
                // 暗号鍵が未設定の場合のみ暗号鍵を生成
                preGenerateCipherKey();
                // As in encrypt, the flag makes the finally block remove only a key this call
                // created.
                localCipherKey = true;
            }
            SecretKeySpec key = new SecretKeySpec(((MyApplication) appContext)
                    .getDbCipherKey(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Returns the raw plaintext bytes without any character decoding, which is the form
            // checkCipherKey compares.
            return cipher.doFinal(decryptByte);
        } catch (NumberFormatException e) {
            throw new OtpException(e);
        } catch (IllegalArgumentException e) {
            throw new OtpException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new OtpException(e);
        } catch (NoSuchPaddingException e) {
            throw new OtpException(e);
        } catch (InvalidKeyException e) {
            throw new OtpException(e);
        } catch (IllegalBlockSizeException e) {
            throw new OtpException(e);
        } catch (BadPaddingException e) {
            throw new OtpException(e);
        } catch (OtpException e) {
            throw e;
        } finally {
            if (localCipherKey) {
                // ここで生成した暗号鍵は削除
                clearCipherKey();
            }
        }
    }

    /**
     * その他用途の情報を復号化する<br>
     *
     * @param decryptData 復号対象文字列
     * @throws OtpException
     *             OtpException 復号エラー
     * @return 復号した文字列
     */
    public static char[] decryptTsInfo(final String decryptData) throws OtpException {
        // This path takes Base64 rather than hex, so there is no even-length check.
        if (SecurityUtils.isNullOrEmpty(decryptData)) {
            throw new OtpException();
        }
        byte[] cipherKey = null;
        boolean localCipherKey = false;
        try {
            // Invalid Base64 makes Base64.decode throw IllegalArgumentException, which is wrapped
            // as OtpException below.
            byte[] decryptByte = Base64.decode(decryptData, Base64.DEFAULT);
            // Reads the Ts key that preGenerateTsInfoCipherKey cached, fetching it from native
            // code only when none is set.
            cipherKey = ((MyApplication) appContext).getTsCipherKey();
            if (cipherKey == null || cipherKey.length == 0) {
                // 暗号鍵が未設定の場合のみ暗号鍵を生成
                preGenerateTsInfoCipherKey();
                // Because there is no OtpException catch here, a failure from
                // preGenerateTsInfoCipherKey propagates directly as declared.
                localCipherKey = true;
            }
            SecretKeySpec key = new SecretKeySpec(((MyApplication) appContext)
                    .getTsCipherKey(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The plaintext is decoded as UTF-8 and returned as a char array, with no noise
            // removal.
            return new String(cipher.doFinal(decryptByte), "UTF-8").toCharArray();
        } catch (NumberFormatException e) {
            throw new OtpException(e);
        } catch (IllegalArgumentException e) {
            throw new OtpException(e);
        } catch (UnsupportedEncodingException e) {
            throw new OtpException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new OtpException(e);
        } catch (NoSuchPaddingException e) {
            throw new OtpException(e);
        } catch (InvalidKeyException e) {
            throw new OtpException(e);
        } catch (IllegalBlockSizeException e) {
            throw new OtpException(e);
        } catch (BadPaddingException e) {
            throw new OtpException(e);
        } finally {
            // Clears the cached Ts key only if this call loaded it.
            if (localCipherKey) {
                // ここで生成した暗号鍵は削除
                clearTsInfoCipherKey();
            }
        }
    }

    /**
     * xml情報を復号化する
     *
     * @param decryptData
     *              復号対象データ
     * @throws OtpException
     *              OtpException 復号エラー
     * @return 復号した文字列
     */
    public static String decryptXmlData(final String decryptData) throws OtpException {
        // Unlike decrypt, the length is not checked for evenness; for an odd length such as "abc",
        // length / 2 is 1, so only "ab" is parsed and the trailing character is never read.
        if (SecurityUtils.isNullOrEmpty(decryptData)) {
            throw new OtpException();
        }
        byte[] cipherKey = null;
        boolean localCipherKey = false;
        try {
            byte[] decryptByte = new byte[decryptData.length() / 2];
            for (int i = 0; i < decryptByte.length; i++) {
                decryptByte[i] = (byte) Integer.parseInt(decryptData.substring(2 * i, 2 * (i + 1)),
                        16);
            }
            // Uses the cached xml key, loading it from native code only when none is set.
            cipherKey = ((MyApplication) appContext).getXmlCipherKey();
            if (cipherKey == null || cipherKey.length == 0) {
                // 暗号鍵が未設定の場合のみ暗号鍵を生成
                preGenerateXmlInfoCipherKey();
                localCipherKey = true;
            }
            SecretKeySpec key = new SecretKeySpec(((MyApplication) appContext)
                    .getXmlCipherKey(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The plaintext is decoded as UTF-8 and returned as a String.
            return new String(cipher.doFinal(decryptByte), "UTF-8");
        } catch (NumberFormatException e) {
            throw new OtpException(e);
        } catch (IllegalArgumentException e) {
            throw new OtpException(e);
        } catch (UnsupportedEncodingException e) {
            throw new OtpException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new OtpException(e);
        } catch (NoSuchPaddingException e) {
            throw new OtpException(e);
        } catch (InvalidKeyException e) {
            throw new OtpException(e);
        } catch (IllegalBlockSizeException e) {
            throw new OtpException(e);
        } catch (BadPaddingException e) {
            throw new OtpException(e);
        } finally {
            // Clears the cached xml key only if this call loaded it.
            if (localCipherKey) {
                // ここで生成した暗号鍵は削除
                clearXmlCipherKey();
            }
        }
    }

    /**
     * 生体認証　暗号化処理
     * @param data
     *            暗号化対象データ
     * @throws OtpException
     *             OtpException 暗号化エラー
     * @return 暗号化データ（string型）
     */
    public static String encryptBioLoginData(final byte[] data) throws OtpException {

        byte[] cipherKey = null;
        try {
            // Uses the same native key as encryptTsInfo, so the Base64 output is in the form
            // decryptTsInfo decodes with the key from that same native method.
            cipherKey = getTsInfoCipherKey();
            if (cipherKey == null) {
                throw new OtpException();
            }
            // 暗号化
            SecretKeySpec key = new SecretKeySpec(cipherKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // NO_WRAP yields a single line with no line breaks.
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new OtpException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new OtpException(e);
        } catch (NoSuchPaddingException e) {
            throw new OtpException(e);
        } catch (InvalidKeyException e) {
            throw new OtpException(e);
        } catch (IllegalBlockSizeException e) {
            throw new OtpException(e);
        } catch (BadPaddingException e) {
            throw new OtpException(e);
        } catch (OtpException e) {
            throw e;
        } finally {
            // The native array is zeroed whether encryption succeeded or threw.
            if (null != cipherKey) {
                // native seed key clear
                for (int i = 0; i < cipherKey.length; i++) {
                    cipherKey[i] = 0;
                }
            }
        }
    }
}
