/*
 * Describes one picture entry, used both in the available picture list and in the unavailable
 * picture list. picname and otpflag are required, while url and pichash are optional and read as
 * null when omitted.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 画像情報を格納する為のXMLレスポンス情報を格納するクラス
 * 
 */
@Root(name = "picture")
@Element(required = false)
public class ResponsePicture {

    @Element(name = "picname")
    private String picName;
    /**
     * otpflag stays a string; this class does not interpret its values.
     */
    @Element(name = "otpflag")
    private String otpFlag;
    @Element(required = false)
    private String url;
    @Element(name = "pichash", required = false)
    private String picHash;

    public String getOtpFlag() {
        return otpFlag;
    }

    public String getPicHash() {
        return picHash;
    }

    public String getPicName() {
        return picName;
    }

    public String getUrl() {
        return url;
    }

    public void setOtpFlag(String otpFlag) {
        this.otpFlag = otpFlag;
    }

    public void setPicHash(String picHash) {
        this.picHash = picHash;
    }

    public void setPicName(String picName) {
        this.picName = picName;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
