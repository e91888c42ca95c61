/*
 * Holds one messageinf element read by Simple XML. Both messageid and message are required
 * children, mapped to read-only fields.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 'messageinf'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "messageinf")
public class ResponseMessageInf {
    @Element(name = "messageid")
    private String messageId;
    @Element(name = "message")
    private String message;

    public String getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

}
