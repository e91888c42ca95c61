/*
 * Wraps one RequestHead and serializes it as the only child of an <otprequest> root element.
 */
package jp.co.renriza.bean.xmlrequest;

/**
 * 追加サービス要求JavaBean
 */
public class RequestAddServiceInfo
{

    /**
     * リクエストヘッダ
     */
    private RequestHead head;

    /**
     * リクエストヘッダを取得します。
     * @return リクエストヘッダ
     */
    public RequestHead getRequestHead()
    {
        return head;
    }

    /**
     * リクエストヘッダをセットします。
     * @param head リクエストヘッダ
     */
    public void setRequestHead(RequestHead head)
    {
        this.head = head;
    }

    /**
     * 送信用XML
     */
    public String toXml()
    {
        // setRequestHead() must be called first; a null head throws NullPointerException here.
        StringBuilder rtnXml = new StringBuilder("<otprequest>");
        rtnXml.append(getRequestHead().toXml());
        rtnXml.append("</otprequest>");

        return rtnXml.toString();
    }

}
