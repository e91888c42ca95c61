/*
 * Holds one errorextraction element read by Simple XML. All three child elements are required by
 * default and the root is strict, so a missing or unknown child fails parsing.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 'errorextraction'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "errorextraction")
public class ResponseErrorExtraction {
    /**
     * Parsed as an Integer: a non-numeric priority fails deserialization.
     */
    @Element(name = "priority")
    private Integer priority;
    @Element(name = "condition")
    private String condition;
    @Element(name = "message")
    private String message;

    public Integer getPriority() {
        return priority;
    }

    public String getCondition() {
        return condition;
    }

    public String getMessage() {
        return message;
    }

}
