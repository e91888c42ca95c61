/*
 * Builds an <errorextraction> element from the InterfaceErrorInfo given at construction. The
 * priority is written as is, while the condition and message are sent only as the strings
 * SecurityUtils.md5Hex returns for their UTF-8 bytes.
 */
package jp.co.renriza.bean.xmlrequest;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import jp.co.renriza.bean.InterfaceErrorInfo;

import app.security.util.SecurityUtils;

/**
 * 不審動作検出用JavaBean
 */
public class RequestErrorExtraction {

    /**
     * コンストラクタ
     */
    public RequestErrorExtraction(InterfaceErrorInfo interfaceErrorInfo){
        // Only the reference is kept, and toXml() reads it at call time, so later changes to the
        // InterfaceErrorInfo appear in the output.
        this.errorInfo = interfaceErrorInfo;
    }

    /**
     * 送信用XML
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    public String toXml() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        StringBuilder rtnXml = new StringBuilder("<errorextraction>");
        rtnXml.append("<priority>");
        // The priority goes through StringBuilder.append with no null mapping and no escaping,
        // unlike the hash elements below.
        rtnXml.append(errorInfo.getPriority());
        rtnXml.append("</priority>");
        // getCondition() and getMessage() are dereferenced directly, so a null value throws
        // NullPointerException. A null hash result, by contrast, becomes an empty element.
        final String conditionHash = SecurityUtils.md5Hex(errorInfo.getCondition().getBytes("UTF-8"));
        rtnXml.append("<conditionhash>");
        rtnXml.append((conditionHash == null ? "" : conditionHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</conditionhash>");
        final String messageHash = SecurityUtils.md5Hex(errorInfo.getMessage().getBytes("UTF-8"));
        rtnXml.append("<messagehash>");
        rtnXml.append((messageHash == null ? "" : messageHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</messagehash>");
        rtnXml.append("</errorextraction>");

        return rtnXml.toString();
    }

    /**
     * インターフェースエラー情報
     */
    private final InterfaceErrorInfo errorInfo;

}
