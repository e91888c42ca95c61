/*
 * Describes one input item of an interface detail: a numeric item code, a type code, a label, a
 * regex string and a mask flag. All five elements are required, and inputitemcode is read as an
 * int, so its text must parse as a whole number for deserialization to succeed.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 'item'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "item")
@Element(required = false)
public class ResponseItem {
    @Element(name = "inputitemcode")
    private int inputItemCode;
    @Element(name = "typecode")
    private String typeCode;
    @Element
    private String label;
    /**
     * Kept as text; no pattern is compiled here.
     */
    @Element
    private String regex;
    @Element(name = "maskflag")
    private String maskFlag;

    public int getInputItemCode() {
        return inputItemCode;
    }

    public String getLabel() {
        return label;
    }

    public String getMaskFlag() {
        return maskFlag;
    }

    public String getRegex() {
        return regex;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setInputItemCode(int inputItemCode) {
        this.inputItemCode = inputItemCode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMaskFlag(String maskFlag) {
        this.maskFlag = maskFlag;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }
}
