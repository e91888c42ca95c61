/*
 * Groups what the s10 screen uses when the service is available: interface definitions, interface
 * details, labels and pictures. The three lists are inline, so Simple XML gathers repeated sibling
 * elements named interfaceinf, interfacedetail and picture directly under available, with no
 * wrapper element around each list.
 */
package jp.co.renriza.bean.xmlresponse;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 'Available'のXMLレスポンス情報を格納するクラス
 * 
 */
@Root(name = "available")
@Element(required = false)
public class ResponseAvailable {
    /**
     * These inline lists keep Simple XML's default required setting, unlike the lists in the other
     * classes of this package, which set required to false.
     */
    @ElementList(inline = true, name = "interfaceinf")
    private List<ResponseInterface> interfaceList;
    @ElementList(inline = true, name = "interfacedetail")
    private List<ResponseInterfaceDetail> interfaceDetailList;
    /**
     * labelinf is a single required element, so an available element without it fails to
     * deserialize.
     */
    @Element(name = "labelinf")
    private ResponseLabelInf labelInf;
    @ElementList(inline = true, name = "picture")
    private List<ResponsePicture> pictureList;

    public List<ResponseInterfaceDetail> getInterfaceDetailList() {
        return interfaceDetailList;
    }

    public List<ResponseInterface> getInterfaceList() {
        return interfaceList;
    }

    public ResponseLabelInf getLabelInf() {
        return labelInf;
    }

    public List<ResponsePicture> getPictureList() {
        return pictureList;
    }

    public void setInterfaceDetailList(
            List<ResponseInterfaceDetail> interfaceDetailList) {
        this.interfaceDetailList = interfaceDetailList;
    }

    public void setInterfaceList(List<ResponseInterface> interfaceList) {
        this.interfaceList = interfaceList;
    }

    public void setLabelInf(ResponseLabelInf labelInf) {
        this.labelInf = labelInf;
    }

    public void setPictureList(List<ResponsePicture> pictureList) {
        this.pictureList = pictureList;
    }
}
