/*
 * Root object for the update-token response, which uses the same otpresponse root name as the
 * add-service response. head is required, while body may be missing and then stays null.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * UpdateTokenInfoのXMLレスポンスを格納するクラス
 *
 */
@Root(name = "otpresponse")
public class ResponseUpdateTokenInfo {
    @Element
    private ResponseHead head;
    @Element(required = false)
    private ResponseUpdateTokenInfoBody body;

    public ResponseUpdateTokenInfoBody getBody() {
        return body;
    }

    public ResponseHead getHead() {
        return head;
    }

    public void setBody(ResponseUpdateTokenInfoBody body) {
        this.body = body;
    }

    public void setHead(ResponseHead head) {
        this.head = head;
    }

}
