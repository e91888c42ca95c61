package jp.co.renriza.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import jp.co.renriza.common.OtpException;

/**
 * インターフェース画像情報クラス。
 * インターフェース画像情報を保持する。
 *
 */
public class BiometricsPictureInfo implements Serializable {

    /** ファイル名 */
    private String filename;
    /** バイト配列イメージデータ */
    private byte[] imageBytes;
    /** otp鍵作成フラグ */
    private String otpAddFlg;
    /** 画像ハッシュ値 */
    private String picHash;
    /** URL */
    private String url;

    /**
     * ファイル名を取得する。
     * @return filename ファイル名
     */
    public String getFilename() {
        return filename;
    }

    /**
     * 画像データを取得する。
     * @return 画像
     */
    public Bitmap getImageData() {
        // Image bytes must be set first, otherwise imageBytes.length throws NullPointerException.
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * バイト配列イメージデータを取得する。
     * @return imageBytes バイト配列イメージデータ
     */
    public byte[] getImageDataForBytes() {
        // Returns the stored array itself, so writes to it change the held image.
        return imageBytes;
    }

    /**
     * otp鍵作成フラグを取得する。
     * @return otpAddFlg otp鍵作成フラグ
     */
    public String getOtpAddFlg() {
        return otpAddFlg;
    }

    /**
     * 画像ハッシュ値を取得する。
     * @return picHash 画像ハッシュ値
     */
    public String getPicHash() {
        return picHash;
    }

    /**
     * URLを取得する。
     * @return url URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * ファイル名を設定する。
     * @param filename ファイル名
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * バイト配列イメージデータを設定する。
     * @param imageBytes バイト配列イメージデータ
     */
    public void setImageDataForBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    /**
     * 画像ファイルを設定する。
     * @param stream 画像ファイルのデータ
     * @throws OtpException 例外エラー
     */
    public void setImageDataFromStream(InputStream stream) throws OtpException {
        // A null stream leaves any earlier image bytes unchanged.
        if (stream == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Reads in chunks of up to 1024 bytes, so a 2500-byte stream needs at least three reads,
        // such as 1024, 1024 and 452.
        byte[] tmpData = new byte[1024];
        int len = 0;
        try {
            while ((len = stream.read(tmpData, 0, tmpData.length)) != -1) {
                os.write(tmpData, 0, len);
            }
            // Assigned only after the whole stream is read, so a read failure keeps the previous
            // bytes.
            imageBytes = os.toByteArray();
        } catch (IOException ex) {
            throw new OtpException(ex);
        } finally {
            // The stream is closed on success and on failure, and an IOException from closing is
            // discarded.
            try {
                stream.close();
                os.close();
            } catch (IOException ex1) {
            }
        }
    }

    /**
     * otp鍵作成フラグを設定する。
     * @param otpAddFlg otp鍵作成フラグ
     */
    public void setOtpAddFlg(String otpAddFlg) {
        this.otpAddFlg = otpAddFlg;
    }

    /**
     * 画像ハッシュ値を設定する。
     * @param picHash 画像ハッシュ値
     */
    public void setPicHash(String picHash) {
        this.picHash = picHash;
    }

    /**
     * URLを設定する。
     * @param url URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

}
