/*
 * Builds an <interfaceinf> element from the InterfaceInfo given at construction. The interface
 * code and method are written as escaped text, and the URL is sent as the SecurityUtils.md5Hex
 * value of its UTF-8 bytes. Header and post data are also hashed, but each is included only when
 * present.
 */
package jp.co.renriza.bean.xmlrequest;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import jp.co.renriza.bean.InterfaceInfo;

import app.security.util.SecurityUtils;

/**
 * 不審動作検出用JavaBean
 */
public class RequestInterface
{

    /**
     * コンストラクタ
     */
    public RequestInterface(InterfaceInfo interfaceInfo){
        this.info = interfaceInfo;
    }

    /**
     * 送信用XML
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    public String toXml() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        StringBuilder rtnXml = new StringBuilder("<interfaceinf>");
        rtnXml.append("<interfacecode>");
        // A null interface code or method becomes an empty element, and only < and > are escaped.
        final String interfaceCode = info.getInterfaceCode();
        rtnXml.append((interfaceCode == null ? "" : interfaceCode).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</interfacecode>");
        rtnXml.append("<method>");
        final String method = info.getMethod();
        rtnXml.append((method == null ? "" : method).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</method>");
        // getUrl() is dereferenced directly, so the URL must be non-null; the UTF-8 encoding is
        // why this method declares UnsupportedEncodingException.
        final String urlHash = SecurityUtils.md5Hex(info.getUrl().getBytes("UTF-8"));
        rtnXml.append("<urlhash>");
        rtnXml.append((urlHash == null ? "" : urlHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</urlhash>");
        final String addHeader = info.getAddHeader();
        // TextUtils.isEmpty is true for null or "", so in those cases the whole <addheaderhash>
        // element is omitted rather than written empty.
        if(!TextUtils.isEmpty(addHeader)) {
            final String addHeaderHash = SecurityUtils.md5Hex(addHeader.getBytes("UTF-8"));
            rtnXml.append("<addheaderhash>");
            rtnXml.append((addHeaderHash == null ? "" : addHeaderHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
            rtnXml.append("</addheaderhash>");
        }
        final String postData = info.getPostData();
        // <postdatahash> follows the same rule: it is absent when the post data is null or empty,
        // and never appears as an empty tag.
        if(!TextUtils.isEmpty(postData)) {
            final String postDataHash = SecurityUtils.md5Hex(postData.getBytes("UTF-8"));
            rtnXml.append("<postdatahash>");
            rtnXml.append((postDataHash == null ? "" : postDataHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
            rtnXml.append("</postdatahash>");
        }
        rtnXml.append("</interfaceinf>");

        return rtnXml.toString();
    }

    /**
     * インターフェース情報
     */
    private final InterfaceInfo info;

}
