package jp.co.renriza.bean.xmlrequest;

/**
 * 利用情報JavaBean
 */
public class RequestUseInf
{

    /**
     * 現在時刻(yyyyMMddHHmmss、東京時間)
     */
    private String curtime;

    /**
     * シリアル番号
     */
    private String serial;

    /**
     * 現在時刻をセットします。
     * @param curtime 現在時刻
     */
    public void setCurtime(String curtime)
    {
        this.curtime = curtime;
    }

    /**
     * シリアル番号をセットします。
     * @param serial シリアル番号
     */
    public void setSerial(String serial)
    {
        this.serial = serial;
    }

    /**
     * 送信用XML
     */
    public String toXml()
    {
        // Same null and escaping rule as RequestApplication: null gives an empty element and only
        // < and > are replaced.
        StringBuilder rtnXml = new StringBuilder("<useinf>");
        rtnXml.append("<curtime>");
        rtnXml.append((curtime == null ? "" : curtime).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</curtime>");
        rtnXml.append("<serial>");
        rtnXml.append((serial == null ? "" : serial).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</serial>");
        rtnXml.append("</useinf>");

        return rtnXml.toString();
    }

}
