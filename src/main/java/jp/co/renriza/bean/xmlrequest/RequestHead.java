package jp.co.renriza.bean.xmlrequest;

/**
 * リクエストヘッダJavaBean
 */
public class RequestHead
{

    /**
     * アプリケーション情報
     */
    private RequestApplication requestApplication;

    /**
     * 利用情報
     */
    private RequestUseInf requestUseInf;

    /**
     * アプリケーション情報をセットします。
     * @param requestApplication アプリケーション情報
     */
    public void setRequestApplication(RequestApplication requestApplication)
    {
        this.requestApplication = requestApplication;
    }

    /**
     * 利用情報をセットします。
     * @param requestUseInf 利用情報
     */
    public void setRequestUseInf(RequestUseInf requestUseInf)
    {
        this.requestUseInf = requestUseInf;
    }

    /**
     * 送信用XML
     */
    public String toXml()
    {
        // application comes before useinf. Both must be set, or a NullPointerException is thrown.
        StringBuilder rtnXml = new StringBuilder("<head>");
        rtnXml.append(requestApplication.toXml());
        rtnXml.append(requestUseInf.toXml());
        rtnXml.append("</head>");

        return rtnXml.toString();
    }

}
