/*
 * Serializes one InterfaceInputItemInfo into an <item> element with a fixed child order: item
 * code, label hash, type code, mask flag, regex hash. The label and regex are sent only as
 * SecurityUtils.md5Hex values of their UTF-8 bytes. Type code and mask flag are sent as escaped
 * text.
 */
package jp.co.renriza.bean.xmlrequest;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import jp.co.renriza.bean.InterfaceInputItemInfo;

import app.security.util.SecurityUtils;

/**
 * ユーザIDや、パスワード URL などの個別入力項目情報を保持するJavaBeanクラス
 */
public class RequestItem {
    /**
     * コンストラクタ
     * @param itemInfo
     */
    public RequestItem(InterfaceInputItemInfo itemInfo) {
        this.itemInfo = itemInfo;
    }

    /**
     * XMLを生成する
     * @return RequestItemのXML
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    public String toXml() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final StringBuilder rtnXml = new StringBuilder("<item>");
        rtnXml.append("<itemcode>");
        // The item code is appended as is, with no null mapping or escaping.
        rtnXml.append(itemInfo.getInputItemCode());
        rtnXml.append("</itemcode>");
        // getLabel() is dereferenced directly, so a null label throws NullPointerException.
        final String labelHash = SecurityUtils.md5Hex(itemInfo.getLabel().getBytes("UTF-8"));
        rtnXml.append("<labelhash>");
        rtnXml.append((labelHash == null ? "" : labelHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</labelhash>");
        rtnXml.append("<typecode>");
        // A null type code or mask flag becomes an empty element rather than failing.
        final String typeCode = itemInfo.getTypeCode();
        rtnXml.append((typeCode == null ? "" : typeCode).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</typecode>");
        rtnXml.append("<maskflag>");
        final String maskFlag = itemInfo.getMaskFlag();
        rtnXml.append((maskFlag == null ? "" : maskFlag).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</maskflag>");
        // getRegex() is dereferenced directly like the label, so both must be non-null before
        // toXml().
        final String regexHash = SecurityUtils.md5Hex(itemInfo.getRegex().getBytes("UTF-8"));
        rtnXml.append("<regexhash>");
        rtnXml.append((regexHash == null ? "" : regexHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</regexhash>");
        rtnXml.append("</item>");
        return rtnXml.toString();
    }

    /**
     * インターフェース入力項目情報
     */
    private final InterfaceInputItemInfo itemInfo;
}
