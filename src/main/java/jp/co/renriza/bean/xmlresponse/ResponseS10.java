/*
 * Holds the s10 screen settings as two branches. unavailable must be present in the XML, while
 * available is optional and stays null when the response has no available element, so callers
 * check it before reading its interfaces, labels or pictures.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 's10'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "s10")
public class ResponseS10 {
    @Element(name = "available", required = false)
    private ResponseAvailable available;
    @Element(name = "unavailable")
    private ResponseUnavailable unavailable;

    public ResponseAvailable getAvailable() {
        return available;
    }

    public ResponseUnavailable getUnavailable() {
        return unavailable;
    }

    public void setAvailable(ResponseAvailable available) {
        this.available = available;
    }

    public void setUnavailable(ResponseUnavailable unavailable) {
        this.unavailable = unavailable;
    }
}
