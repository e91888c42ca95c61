package jp.co.renriza.bean.xmlrequest;

/**
 * アプリケーションモデルJavaBean
 */
public class RequestApplication
{

    /**
     * アプリケーションタイプ
     */
    private String type;

    /**
     * バージョン
     */
    private String version;

    /**
     * アプリケーションタイプを取得します。
     * @return アプリケーションタイプ
     */
    public String getType(){ return type; }

    /**
     * バージョンを取得します。
     * @return バージョン
     */
    public String getVersion(){ return version; }

    /**
     * アプリケーションタイプをセットします。
     * @param type アプリケーションタイプ
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * バージョンをセットします。
     * @param version バージョン
     */
    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * 送信用XML
     */
    public String toXml()
    {
        StringBuilder rtnXml = new StringBuilder("<application>");
        rtnXml.append("<type>");
        final String type = getType();
        // A null value becomes an empty element. Only < and > are replaced, e.g. "1<2" becomes
        // "1&lt;2"; other characters pass through as they are.
        rtnXml.append((type == null ? "" : type).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</type>");
        rtnXml.append("<version>");
        final String version = getVersion();
        // Same null and escaping rule as type.
        rtnXml.append((version == null ? "" : version).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</version>");
        rtnXml.append("</application>");

        return rtnXml.toString();
    }

}
