/*
 * Holds the display label strings read from labelinf: the setting and unsetting labels, a short
 * setting label, the otploginlabel and biologinlabel values, and a description. Five of the six
 * elements are required, so a labelinf missing any of them fails to deserialize. Only
 * descriptionlabel may be absent, and then its getter returns null.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * labelinfのXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "labelinf")
public class ResponseLabelInf {
    @Element(name = "settinglabel")
    private String settingLabel;
    @Element(name = "unsettinglabel")
    private String unsettingLabel;
    /**
     * settingshortlabel is its own required element and is not derived from settinglabel.
     */
    @Element(name = "settingshortlabel")
    private String settingShortLabel;
    @Element(name = "otploginlabel")
    private String otpLoginLabel;
    @Element(name = "biologinlabel")
    private String bioLoginLabel;
    /**
     * This is the only optional label, so callers should expect null here.
     */
    @Element(name = "descriptionlabel", required = false)
    private String descriptionLabel;

    public String getBioLoginLabel() {
        return bioLoginLabel;
    }

    public String getDescriptionLabel() {
        return descriptionLabel;
    }

    public String getOtpLoginLabel() {
        return otpLoginLabel;
    }

    public String getSettingLabel() {
        return settingLabel;
    }

    public String getSettingShortLabel() {
        return settingShortLabel;
    }

    public String getUnsettingLabel() {
        return unsettingLabel;
    }

    public void setBioLoginLabel(String bioLoginLabel) {
        this.bioLoginLabel = bioLoginLabel;
    }

    public void setDescriptionLabel(String descriptionLabel) {
        this.descriptionLabel = descriptionLabel;
    }

    public void setOtpLoginLabel(String otpLoginLabel) {
        this.otpLoginLabel = otpLoginLabel;
    }

    public void setSettingLabel(String settingLabel) {
        this.settingLabel = settingLabel;
    }

    public void setSettingShortLabel(String settingShortLabel) {
        this.settingShortLabel = settingShortLabel;
    }

    public void setUnsettingLabel(String unsettingLabel) {
        this.unsettingLabel = unsettingLabel;
    }

}
