/*
 * Root object that Simple XML fills from an otpresponse document for the add-service call. The
 * head element must be present, while body may be absent and then stays null, so callers check it
 * before use.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * AddServiceInfoのXMLレスポンスを格納するクラス
 * 
 */
@Root(name = "otpresponse")
public class ResponseAddServiceInfo {
    @Element
    private ResponseHead head;
    @Element(required = false)
    private ResponseAddServiceInfoBody body;

    public ResponseHead getHead() {
        return head;
    }

    public void setHead(ResponseHead head) {
        this.head = head;
    }

    public ResponseAddServiceInfoBody getBody() {
        return body;
    }

    public void setBody(ResponseAddServiceInfoBody body) {
        this.body = body;
    }

}
