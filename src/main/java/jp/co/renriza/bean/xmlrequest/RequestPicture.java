/*
 * Serializes one image into a <picture> element holding file name, image-data hash, optional URL
 * and OTP flag. Each constructor fills one of two source fields, and toXml() picks the matching
 * builder. The two builders emit the same elements in the same order and differ only in which
 * object they read.
 */
package jp.co.renriza.bean.xmlrequest;

import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;

import jp.co.renriza.bean.BiometricsPictureInfo;
import jp.co.renriza.bean.PictureInfo;
import jp.co.renriza.common.OtpException;

import app.security.util.SecurityUtils;

/**
 * 送信画像の情報保持及びXML生成するJavaBeanクラス
 */
public class RequestPicture
{
    /**
     * コンストラクタ
     * @param pictureInfo 画像情報
     */
    public RequestPicture(PictureInfo pictureInfo)
    {
        // Only pictureInfo is set, and biometricsPictureInfo stays null; toXml() relies on this to
        // pick the branch.
        this.pictureInfo = pictureInfo;
    }

    /**
     * コンストラクタ
     * @param biometricsPictureInfo Biometrics用画像情報
     */
    public RequestPicture(BiometricsPictureInfo biometricsPictureInfo)
    {
        // Only biometricsPictureInfo is set, and pictureInfo stays null, so toXml() takes the
        // biometrics branch.
        this.biometricsPictureInfo = biometricsPictureInfo;
    }
    
    /**
     * PictureをXML形式に変換する。Biometrics用の画像情報の変換を行う。
     * @return XML形式のBiometrics画像情報
     * @throws NoSuchAlgorithmException
     */
    private String createBiometricsPictureInfo() throws NoSuchAlgorithmException
    {
        // 変換用ビルダを作成する
        final StringBuilder rtnXml = new StringBuilder("<picname>");
        // タグを追加する
        final String filename = biometricsPictureInfo.getFilename();
        // & is escaped before < and > so the new entities are not escaped twice, and a null file
        // name becomes an empty element.
        rtnXml.append((filename == null ? "" : filename).replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</picname>");
        rtnXml.append("<pichash>");
        // The hash is taken over the raw image bytes, not over a string.
        final String picHash = SecurityUtils.md5Hex(biometricsPictureInfo.getImageDataForBytes());
        rtnXml.append((picHash == null ? "" : picHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</pichash>");
        final String url = biometricsPictureInfo.getUrl();
        // <url> is written only when the URL is non-empty; it is escaped the same way as the file
        // name.
        if(!TextUtils.isEmpty(url)) {
            rtnXml.append("<url>");
            rtnXml.append(url.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
            rtnXml.append("</url>");
        }
        rtnXml.append("<otpflag>");
        final String otpAddFlg = biometricsPictureInfo.getOtpAddFlg();
        rtnXml.append((otpAddFlg == null ? "" : otpAddFlg).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</otpflag>");
        // XML文字列を返す
        return rtnXml.toString();
    }
    

    /**
     * PictureをXML形式に変換する
     * @return XML形式の画像情報
     * @throws NoSuchAlgorithmException
     */
    private String createPictureInfo() throws NoSuchAlgorithmException
    {
        // 変換用ビルダを作成する
        final StringBuilder rtnXml = new StringBuilder("<picname>");
        // タグを追加する
        final String filename = pictureInfo.getFilename();
        // Same escaping as the biometrics variant: & first, then < and >, with null giving an
        // empty <picname>.
        rtnXml.append((filename == null ? "" : filename).replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</picname>");
        rtnXml.append("<pichash>");
        final String picHash = SecurityUtils.md5Hex(pictureInfo.getImageDataForBytes());
        rtnXml.append((picHash == null ? "" : picHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</pichash>");
        final String url = pictureInfo.getUrl();
        // The URL element is optional here too: null or "" leaves it out.
        if(!TextUtils.isEmpty(url)) {
            rtnXml.append("<url>");
            rtnXml.append(url.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
            rtnXml.append("</url>");
        }
        rtnXml.append("<otpflag>");
        final String otpAddFlg = pictureInfo.getOtpAddFlg();
        rtnXml.append((otpAddFlg == null ? "" : otpAddFlg).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</otpflag>");
        // XML文字列を返す
        return rtnXml.toString();
    }

    /**
     * PictureをXML形式に変換する
     * @return XML形式の画像情報
     * @throws OtpException
     */
    public String toXml() throws OtpException
    {
        // 変換用ビルダを作成する
        final StringBuilder rtnXml = new StringBuilder("<picture>");

        // Any exception from the builders, including a NullPointerException, is replaced by a new
        // OtpException that does not carry the original as its cause.
        try
        {
            // pictureInfo is checked first. If neither source is set, the result is just
            // "<picture></picture>".
            if(pictureInfo != null) {
                rtnXml.append(createPictureInfo());
            } else if (biometricsPictureInfo != null) {
                rtnXml.append(createBiometricsPictureInfo());
            }
        }
        catch(Exception e)
        {
            throw new OtpException();
        }
        // 終了タグを追加する
        rtnXml.append("</picture>");
        // XML文字列を返す
        return rtnXml.toString();
    }

    /** 画像の情報 */
    private PictureInfo pictureInfo;
    /**
     * Set only by the BiometricsPictureInfo constructor; null when the object is built from a
     * PictureInfo.
     */
    private BiometricsPictureInfo biometricsPictureInfo;
}
