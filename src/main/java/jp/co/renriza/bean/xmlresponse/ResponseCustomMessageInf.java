/*
 * Holds the messageinf entries found directly under custommessageinf. The inline list is optional,
 * so the getter returns null rather than an empty list when the response carries no messages.
 */
package jp.co.renriza.bean.xmlresponse;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 'custommessageinf'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "custommessageinf")
public class ResponseCustomMessageInf {
    @ElementList(inline = true, name = "messageinf", required = false)
    private List<ResponseMessageInf> messageInfList;

    public List<ResponseMessageInf> getMessageInfList() {
        return messageInfList;
    }

    public void setMessageInfList(List<ResponseMessageInf> messageInfList) {
        this.messageInfList = messageInfList;
    }

}
