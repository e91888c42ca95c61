/*
 * Builds path strings by plain concatenation; no separator is added or checked, so the caller
 * supplies it.
 */
package app.text.builder.util;

/**
 * パス文字列組み立てのユーティリティ。
 */
public final class StringBuilderUtils {

    private StringBuilderUtils() {
    }

    /**
     * ディレクトリ(区切り文字で終わるもの)とファイル名をつなぐ。
     */
    public static String concatPath(String dir, String name) {
        return new StringBuilder(dir).append(name).toString();
    }

    /**
     * builder に区切り文字とファイル名を足した文字列を返す。
     */
    public static String appendPath(StringBuilder builder, String separator, String name) {
        // Appends into the caller's builder, which keeps the text: "a" with "/" and "b" returns
        // "a/b", and a later "c" returns "a/b/c".
        return builder.append(separator).append(name).toString();
    }

    /**
     * path で始まる StringBuilder を返す。
     */
    public static StringBuilder getStringBuilder(String path) {
        return new StringBuilder(path);
    }
}
