package jp.co.renriza.utils;

import java.nio.charset.Charset;

/**
 * 文字列ユーティリティクラス。
 * 文字数・バイト数の計測と使用不可文字の判定を行う。
 * サーバとの電文は Shift-JIS のため、バイト数と使用可否は Shift-JIS で判定する。
 */
public final class StringUtils {

    /** サーバとの電文の文字コード */
    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");

    private StringUtils() {
    }

    /**
     * 文字数を取得する(サロゲートペアは1文字と数える)。
     *
     * @param str 対象文字列
     * @return 文字数
     */
    public static int getLength(String str) {
        return str.codePointCount(0, str.length());
    }

    /**
     * Shift-JIS でのバイト数を取得する。
     *
     * @param str 対象文字列
     * @return バイト数
     */
    public static int getByteLength(String str) {
        return str.getBytes(SHIFT_JIS).length;
    }

    /**
     * Shift-JIS で表せない文字(絵文字、機種依存文字など)を含むか判定する。
     *
     * @param str 対象文字列
     * @return true:使用不可文字を含む
     */
    public static boolean containsInvalidChar(String str) {
        return !SHIFT_JIS.newEncoder().canEncode(str);
    }
}
