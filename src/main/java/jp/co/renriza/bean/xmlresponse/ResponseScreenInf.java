/*
 * Wraps the required s10 element, the only entry read from screeninf, so a screeninf without s10
 * fails to deserialize.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 'screeninf'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "screeninf")
public class ResponseScreenInf {
    @Element
    private ResponseS10 s10;

    public ResponseS10 getS10() {
        return s10;
    }

    public void setS10(ResponseS10 s10) {
        this.s10 = s10;
    }

}
