/*
 * Builds a <labelinf> element from a BiometricsLabelInfo. Each label is sent only as the
 * SecurityUtils.md5Hex value of its UTF-8 bytes. The five OTP-login, bio-login, short setting,
 * setting and unsetting labels are written in that fixed order, and the description label is added
 * only when present.
 */
package jp.co.renriza.bean.xmlrequest;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import jp.co.renriza.bean.BiometricsLabelInfo;

import app.security.util.SecurityUtils;

/**
 * ラベル設定JavaBean
 */
public class RequestLabelInf
{
    /**
     * コンストラクタ
     * @param bioLabelInfo バイオメトリクスラベル情報クラス
     */
    public RequestLabelInf(BiometricsLabelInfo bioLabelInfo)
    {
        // Keeps the reference only; the labels are read when toXml() runs.
        this.bioLabelInfo = bioLabelInfo;
    }

    /**
     * 送信用XML
     */
    public String toXml() throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // XML作成
        final StringBuilder rtnXml = new StringBuilder("<labelinf>");
        // One labelHash variable is reassigned before each element, so each element carries its
        // own label's hash. All five getters are dereferenced directly, so a null among them
        // throws NullPointerException.
        String labelHash = SecurityUtils.md5Hex(bioLabelInfo.getOtpLoginLabel().getBytes("UTF-8"));
        rtnXml.append("<otploginlabelhash>");
        rtnXml.append((labelHash == null ? "" : labelHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));//OTPログインラベルハッシュ値
        rtnXml.append("</otploginlabelhash>");
        labelHash = SecurityUtils.md5Hex(bioLabelInfo.getBioLoginLabel().getBytes("UTF-8"));
        rtnXml.append("<biologinlabelhash>");
        rtnXml.append((labelHash == null ? "" : labelHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));//バイオログインラベルハッシュ値
        rtnXml.append("</biologinlabelhash>");
        labelHash = SecurityUtils.md5Hex(bioLabelInfo.getSettingShortLabel().getBytes("UTF-8"));
        rtnXml.append("<settingshortlabelhash>");
        rtnXml.append((labelHash == null ? "" : labelHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));//設定SHORTラベルハッシュ値
        rtnXml.append("</settingshortlabelhash>");
        labelHash = SecurityUtils.md5Hex(bioLabelInfo.getSettingLabel().getBytes("UTF-8"));
        rtnXml.append("<settinglabelhash>");
        rtnXml.append((labelHash == null ? "" : labelHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));//設定ラベルハッシュ値
        rtnXml.append("</settinglabelhash>");
        labelHash = SecurityUtils.md5Hex(bioLabelInfo.getUnsettingLabel().getBytes("UTF-8"));
        rtnXml.append("<unsettinglabelhash>");
        rtnXml.append((labelHash == null ? "" : labelHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));//設定解除ラベルハッシュ値
        rtnXml.append("</unsettinglabelhash>");

        final String descriptionLabel = bioLabelInfo.getDescriptionLabel();
        // The description label is optional: when it is null or "", the <descriptionlabelhash>
        // element is left out entirely.
        if(!TextUtils.isEmpty(descriptionLabel)) {
            labelHash = SecurityUtils.md5Hex(descriptionLabel.getBytes("UTF-8"));
            rtnXml.append("<descriptionlabelhash>");
            rtnXml.append((labelHash == null ? "" : labelHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));//説明ラベルハッシュ値
            rtnXml.append("</descriptionlabelhash>");
        }
        rtnXml.append("</labelinf>");
        return rtnXml.toString();
    }

    /** バイオメトリクスラベル情報 */
    private final BiometricsLabelInfo bioLabelInfo;

}
