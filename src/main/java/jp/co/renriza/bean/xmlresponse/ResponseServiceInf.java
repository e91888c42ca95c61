/*
 * Holds one service's settings read from serviceinf: its serviceid, shortname, ctf, authmode,
 * pinmode and sync values. All six elements are required, so a serviceinf missing any of them
 * fails to deserialize. Every value is kept as the raw string from the XML, and nothing here
 * parses or checks it.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * serviceinfのXMLレスポンス情報を格納するクラス
 * 
 */
@Root(name = "serviceinf")
@Element(required = false)
public class ResponseServiceInf {
    @Element(name = "serviceid")
    private String serviceId;
    @Element(name = "shortname")
    private String shortName;
    @Element
    private String ctf;
    /**
     * Mode values stay strings, so an unexpected value is stored without error.
     */
    @Element(name = "authmode")
    private String authMode;
    @Element(name = "pinmode")
    private String pinMode;
    @Element
    private String sync;

    public String getAuthMode() {
        return authMode;
    }

    public String getCtf() {
        return ctf;
    }

    public String getPinMode() {
        return pinMode;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getSync() {
        return sync;
    }

    public void setAuthMode(String authMode) {
        this.authMode = authMode;
    }

    public void setCtf(String ctf) {
        this.ctf = ctf;
    }

    public void setPinMode(String pinMode) {
        this.pinMode = pinMode;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }
}
