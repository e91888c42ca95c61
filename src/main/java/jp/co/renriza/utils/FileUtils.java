/*
 * Static helpers that get, write or remove a file by path; each first rejects a null or empty
 * path, then getFile and deleteFile report problems as OtpException with a short message, while
 * saveFile reports them by returning false.
 */
package jp.co.renriza.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.security.util.SecurityUtils;
import jp.co.renriza.common.OtpException;

/**
 * <PRE>
 * ファイル操作ユーティリティ
 *
 * </PRE>
 *
 */
public class FileUtils {

    /**
     * コンストラクタ
     */
    protected FileUtils() {
        // 処理なし
    }

    /**
     * ファイルの取得
     *
     * @param filePath
     *            ファイルパス
     * @throws OtpException OtpException
     * @return file 保存ファイル
     */
    public static File getFile(final String filePath) throws OtpException {
        if (SecurityUtils.isNullOrEmpty(filePath)) {
            throw new OtpException("filePath is empty.");
        }
        // The path is made absolute against the process working directory; a path that does not
        // exist throws OtpException instead of returning a File.
        File file = new File(filePath).getAbsoluteFile();
        if (!file.exists()) {
            throw new OtpException("file not found.");
        }
        return file;
    }

    /**
     * ファイルの保存
     *
     * @param filePath
     *            ファイルのパス
     * @param data
     *            ファイルに保存データ
     * @return Boolean
     */
    public static Boolean saveFile(final String filePath, final byte[] data) {
        // An empty path returns false instead of throwing, unlike the other two helpers.
        if (SecurityUtils.isNullOrEmpty(filePath)) {
            return false;
        }
        // An existing file is truncated and overwritten; a null data array makes write throw
        // NullPointerException, which the IOException catch does not handle.
        try (FileOutputStream fout = new FileOutputStream(filePath)) {
            fout.write(data);
            fout.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * ファイルを削除する
     *
     * @param filePath ファイルパス
     * @throws OtpException ファイルの削除ができない
     */
    public static void deleteFile(final String filePath) throws OtpException {
        if (SecurityUtils.isNullOrEmpty(filePath)) {
            throw new OtpException("filePath is empty.");
        }
        File file = new File(filePath).getAbsoluteFile();
        // A path that does not exist counts as already deleted and returns quietly.
        if (!file.exists()) {
            return;
        }
        // Directories are refused even when empty; only regular files are deleted.
        if (file.isDirectory()) {
            throw new OtpException("directory.");
        }
        // File.delete reports failure only through its return value, which this turns into an
        // exception.
        if (!file.delete()) {
            throw new OtpException("cannot delete.");
        }
    }

}
