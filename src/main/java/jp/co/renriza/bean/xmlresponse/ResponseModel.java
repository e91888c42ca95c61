package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * 'blacklist'のXMLレスポンス情報(端末モデル名)を格納するクラス
 *
 */
@Root(name = "blacklist")
public class ResponseModel {
    /**
     * The model name is the element's text.
     */
    @Text(required = false)
    private String text;

    public String getText() {
        return text;
    }

}
