/*
 * Holds the details for one interface, identified by its required interfacecode: the input items
 * to show, the error extraction entries, conditions for login id and for success, and the messages
 * for success, connection errors and unknown outcomes. The condition and message values are plain
 * strings, and nothing in this class evaluates them.
 */
package jp.co.renriza.bean.xmlresponse;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 'interfacedetail'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "interfacedetail")
public class ResponseInterfaceDetail {
    @Element(name = "interfacecode")
    private String interfaceCode;
    /**
     * Both inline lists are optional; with no item or errorextraction children the getters return
     * null, not empty lists.
     */
    @ElementList(inline = true, name = "item", required = false)
    private List<ResponseItem> itemList;
    @ElementList(inline = true, name = "errorextraction", required = false)
    private List<ResponseErrorExtraction> errorExtractionList;
    /**
     * loginidcondition and successmessage may be missing and then read as null. successcondition,
     * connectionerrormessage and unknownmessage are required, so a detail lacking any of them
     * fails to deserialize.
     */
    @Element(name = "loginidcondition", required = false)
    private String loginIdCondition;
    @Element(name = "successcondition")
    private String successCondition;
    @Element(name = "successmessage", required = false)
    private String successMessage;
    @Element(name = "connectionerrormessage")
    private String connectionErrorMessage;
    @Element(name = "unknownmessage")
    private String unknownMessage;

    public String getConnectionErrorMessage() {
        return connectionErrorMessage;
    }

    public List<ResponseErrorExtraction> getErrorExtractionList() {
        return errorExtractionList;
    }

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public List<ResponseItem> getItemList() {
        return itemList;
    }

    public String getLoginIdCondition() {
        return loginIdCondition;
    }

    public String getSuccessCondition() {
        return successCondition;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public String getUnknownMessage() {
        return unknownMessage;
    }

    public void setConnectionErrorMessage(String connectionErrorMessage) {
        this.connectionErrorMessage = connectionErrorMessage;
    }

    public void setErrorExtractionList(
            List<ResponseErrorExtraction> errorExtractionList) {
        this.errorExtractionList = errorExtractionList;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public void setItemList(List<ResponseItem> itemList) {
        this.itemList = itemList;
    }

    public void setLoginIdCondition(String loginIdCondition) {
        this.loginIdCondition = loginIdCondition;
    }

    public void setSuccessCondition(String successCondition) {
        this.successCondition = successCondition;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }

    public void setUnknownMessage(String unknownMessage) {
        this.unknownMessage = unknownMessage;
    }
}
