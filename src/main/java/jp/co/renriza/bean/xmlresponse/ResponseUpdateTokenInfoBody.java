/*
 * Holds the body of the update-token response: service settings, screen settings, biometric method
 * data, inquiry contacts and custom messages. Compared with the add-service body, it adds
 * serviceinf and inquiryinf. All five child elements are required, so a body lacking any of them
 * fails to deserialize.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * UpdateTokenInfoのXMLレスポンスのボディ部分を格納するクラス
 *
 */
@Element(required = false)
@Root(name = "body")
public class ResponseUpdateTokenInfoBody {
    @Element(name = "serviceinf")
    private ResponseServiceInf serviceInf;
    @Element(name = "screeninf")
    private ResponseScreenInf screenInf;
    @Element(name = "biometricsinf")
    private ResponseBiometricsInf biometricsInf;
    /**
     * inquiryinf must be present, but each of its own fields is optional, so an empty inquiryinf
     * element is enough.
     */
    @Element(name = "inquiryinf")
    private ResponseInquiryInf inquiryInf;
    @Element(name = "custommessageinf")
    private ResponseCustomMessageInf customMessageInf;

    public ResponseBiometricsInf getBiometricsInf() {
        return biometricsInf;
    }

    public ResponseCustomMessageInf getCustomMessageInf() {
        return customMessageInf;
    }

    public ResponseInquiryInf getInquiryInf() {
        return inquiryInf;
    }

    public ResponseScreenInf getScreenInf() {
        return screenInf;
    }

    public ResponseServiceInf getServiceInf() {
        return serviceInf;
    }

    public void setBiometricsInf(ResponseBiometricsInf biometricsInf) {
        this.biometricsInf = biometricsInf;
    }

    public void setCustomMessageInf(ResponseCustomMessageInf customMessageInf) {
        this.customMessageInf = customMessageInf;
    }

    public void setInquiryInf(ResponseInquiryInf inquiryInf) {
        this.inquiryInf = inquiryInf;
    }

    public void setScreenInf(ResponseScreenInf screenInf) {
        this.screenInf = screenInf;
    }

    public void setServiceInf(ResponseServiceInf serviceInf) {
        this.serviceInf = serviceInf;
    }

}
