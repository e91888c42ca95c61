/*
 * Lists the pictures for the unavailable branch. The inline picture list is optional, so
 * getPictureList returns null, not an empty list, when no picture elements are present.
 */
package jp.co.renriza.bean.xmlresponse;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 'unavailable'のXMLレスポンス情報を格納するクラス
 * 
 */
@Root(name = "unavailable")
public class ResponseUnavailable {
    @ElementList(inline = true, name = "picture", required = false)
    private List<ResponsePicture> pictureList;

    public List<ResponsePicture> getPictureList() {
        return pictureList;
    }

    public void setPictureList(List<ResponsePicture> pictureList) {
        this.pictureList = pictureList;
    }
}
