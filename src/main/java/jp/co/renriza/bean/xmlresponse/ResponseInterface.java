/*
 * Describes one interface entry read from interfaceinf: its code, method, optional post data and
 * added header, and a URL that arrives encoded in the url element. The URL is decoded on demand
 * through CipherUtils, and the result is cached in a field that is not read from the XML.
 */
package jp.co.renriza.bean.xmlresponse;

import android.text.TextUtils;

import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.CipherUtils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 'interfaceinf'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "interfaceinf")
public class ResponseInterface {
    @Element(name = "interfacecode")
    private String interfaceCode;
    @Element(name = "url")
    private String encodeUrl;
    @Element
    private String method;
    @Element(name = "postdata", required = false)
    private String postData;
    @Element(name = "addheader", required = false)
    private String addHeader;
    /**
     * Has no Simple XML annotation, so it is filled only by setUrl or by the decryption in getUrl,
     * never from the XML.
     */
    private String url;

    public String getAddHeader() {
        return addHeader;
    }

    public String getEncodeUrl() {
        return encodeUrl;
    }

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public String getMethod() {
        return method;
    }

    public String getPostData() {
        return postData;
    }

    /**
     * Decrypts encodeUrl on the first call while url is still empty, caches the result and returns
     * the cached value on later calls. If setUrl stored a nonempty value first, no decryption
     * happens, and changing encodeUrl after url is set does not refresh it. When both are empty,
     * url is returned as it stands. Any OtpException from the decryption reaches the caller.
     */
    public String getUrl() throws OtpException {
        if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(encodeUrl)) {
            url = CipherUtils.decryptXmlData(encodeUrl);
        }
        return url;
    }

    public void setAddHeader(String addHeader) {
        this.addHeader = addHeader;
    }

    public void setEncodeUrl(String encodeUrl) {
        this.encodeUrl = encodeUrl;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
