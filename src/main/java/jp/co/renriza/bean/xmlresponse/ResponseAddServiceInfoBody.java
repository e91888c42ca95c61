/*
 * Holds the body of the add-service response as three child objects that Simple XML binds by
 * element name. Each child is required, so a body missing screeninf, biometricsinf or
 * custommessageinf fails to deserialize instead of leaving a null field.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * AddServiceInfoのXMLレスポンスのボディ部分を格納するクラス
 * 
 */
@Root(name = "body")
public class ResponseAddServiceInfoBody {
    /**
     * Screen settings reach the caller through this chain: screeninf, then s10, then available or
     * unavailable.
     */
    @Element(name = "screeninf")
    private ResponseScreenInf screenInf;
    @Element(name = "biometricsinf")
    private ResponseBiometricsInf biometricsInf;
    @Element(name = "custommessageinf")
    private ResponseCustomMessageInf customMessageInf;

    public ResponseBiometricsInf getBiometricsInf() {
        return biometricsInf;
    }

    public ResponseCustomMessageInf getCustomMessageInf() {
        return customMessageInf;
    }

    public ResponseScreenInf getScreenInf() {
        return screenInf;
    }

    public void setBiometricsInf(ResponseBiometricsInf biometricsInf) {
        this.biometricsInf = biometricsInf;
    }

    public void setCustomMessageInf(ResponseCustomMessageInf customMessageInf) {
        this.customMessageInf = customMessageInf;
    }

    public void setScreenInf(ResponseScreenInf screenInf) {
        this.screenInf = screenInf;
    }
}
