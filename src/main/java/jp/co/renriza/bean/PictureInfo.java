/*
 * Holds one image with its file name, hash, URL, flag and token info ID, and keeps the picture as
 * raw bytes. The bytes come either directly through setImageDataForBytes or by draining an
 * InputStream in setImageDataFromStream. getImageData turns them into an Android Bitmap on each
 * call. So at least one of the two setters must run first, or getImageData fails.
 */
package jp.co.renriza.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import jp.co.renriza.common.OtpException;

/**
 * 画像情報クラス。
 * イメージファイル情報を保持する。
 *
 */
public class PictureInfo implements Serializable {

    /** ファイル名 */
    private String filename;

    /** バイト配列イメージデータ */
    private byte[] imageBytes;

    /** OTP鍵追加フラグ */
    private String otpAddFlg;

    /** 画像ハッシュ値 */
    private String picHash;

    /** トークンIDキー */
    private Long tokenInfoId;

    /** URL */
    private String url;

    /**
     * ファイル名を取得する。
     *
     * @return ファイル名
     */
    public String getFilename() {
        return filename;
    }

    /**
     * 画像データを取得する。
     *
     * @return 画像
     */
    public Bitmap getImageData() {
        // Decodes again on every call. If imageBytes is still null this throws
        // NullPointerException, and bytes that BitmapFactory cannot decode give null.
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * イメージデータ(バイト配列)を取得する。
     *
     * @return イメージデータ
     */
    public byte[] getImageDataForBytes() {
        // Returns the internal array itself, so changes by the caller alter this object's image.
        return imageBytes;
    }

    /**
     * OTP鍵追加フラグを取得する。
     *
     * @return OTP鍵追加フラグ
     */
    public String getOtpAddFlg() {
        return otpAddFlg;
    }

    /**
     * 画像ハッシュ値を取得する。
     *
     * @return 画像ハッシュ値
     */
    public String getPicHash() {
        return picHash;
    }

    /**
     * トークンIDキーを取得する。
     *
     * @return トークンIDキー
     */
    public Long getTokenInfoId() {
        return tokenInfoId;
    }

    /**
     * URLを取得する。
     *
     * @return URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * ファイル名を設定する。
     *
     * @param filename ファイル名
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * イメージデータ(バイト配列)を設定する。
     *
     * @param imageBytes イメージデータ
     */
    public void setImageDataForBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    /**
     * イメージデータ(バイト配列)を設定する。
     *
     * @param stream 画像データ
     * @throws OtpException OTPアプリケーションの例外。
     */
    public void setImageDataFromStream(InputStream stream) throws OtpException {
        // A null stream is ignored and leaves any earlier bytes in place.
        if (stream == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int len;
        byte[] tmpData = new byte[1024];
        try {
            // Copies in chunks of up to 1024 bytes until read returns -1. For example, a 2500-byte
            // stream can arrive as 1024, 1024 and 452 bytes, giving a 2500-byte array.
            while ((len = stream.read(tmpData, 0, tmpData.length)) != -1) {
                os.write(tmpData, 0, len);
            }
            // Assigned only after the whole stream is read, so an IOException part way through
            // keeps the previous bytes.
            this.imageBytes = os.toByteArray();
        } catch (IOException e) {
            // Wraps the read error so callers deal only with OtpException.
            throw new OtpException(e);
        } finally {
            // The stream is closed after both success and failure, and any error from closing is
            // dropped.
            try {
                stream.close();
                os.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * OTP鍵追加フラグを設定する。
     *
     * @param otpAddFlg OTP鍵追加フラグ
     */
    public void setOtpAddFlg(String otpAddFlg) {
        this.otpAddFlg = otpAddFlg;
    }

    /**
     * 画像ハッシュ値を設定する。
     *
     * @param picHash 画像ハッシュ値
     */
    public void setPicHash(String picHash) {
        this.picHash = picHash;
    }

    /**
     * トークンIDキーを設定する。
     *
     * @param tokenInfoId トークンIDキー
     */
    public void setTokenInfoId(Long tokenInfoId) {
        this.tokenInfoId = tokenInfoId;
    }

    /**
     * URLを設定する。
     *
     * @param url URL
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
