package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 'head'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "head", strict = false)
public class ResponseHead {
    /**
     * Required result code of the request, e.g. "OK" or an error code.
     */
    @Element(name = "result")
    private String result;

    public String getResult() {
        return result;
    }

}
