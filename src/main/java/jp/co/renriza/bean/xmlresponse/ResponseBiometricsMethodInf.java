/*
 * Describes one biometric method entry: its code, an int validity value, optional minimum and
 * maximum OS version strings for Android and iOS, and zero or more blacklist entries. Simple XML
 * fills the fields from the element names, and only validity and biometricscode are required. The
 * blacklist entries are exposed in two ways, as the stored collection and as a freshly copied
 * list.
 */
package jp.co.renriza.bean.xmlresponse;

import java.util.ArrayList;
import java.util.Collection;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 'biometricsmethodinf'のXMLレスポンス情報を格納するクラス
 * 
 */
@Root(name = "biometricsmethodinf")
@Element(required = false)
public class ResponseBiometricsMethodInf {
    @Element
    private int validity;
    @Element(name = "biometricscode")
    private String biometricsCode;
    /**
     * The version bounds are kept as plain strings, and nothing in this class compares them.
     */
    @Element(name = "androidminversion", required = false)
    private String androidMinVersion;
    @Element(name = "iosminversion", required = false)
    private String iOSMinVersion;
    @Element(name = "androidmaxversion", required = false)
    private String androidMaxVersion;
    @Element(name = "iosmaxversion", required = false)
    private String iOSMaxVersion;
    /**
     * Bound to repeated inline blacklist elements even though the field is named model; it is
     * null, not empty, when no blacklist element appears.
     */
    @ElementList(inline = true, name = "blacklist", required = false)
    private Collection<ResponseModel> model;

    public String getAndroidMaxVersion() {
        return androidMaxVersion;
    }

    public String getAndroidMinVersion() {
        return androidMinVersion;
    }

    public String getBiometricsCode() {
        return biometricsCode;
    }

    /**
     * Returns the stored collection itself, which is null when no blacklist entries were read;
     * getModel gives a copy that is never null.
     */
    public Collection<ResponseModel> getBlacklist() {
        return model;
    }

    /**
     * Always returns a new ArrayList. It is empty when the collection is null; otherwise it copies
     * the entries in iteration order, so two blacklist entries give a two-element list. Changing
     * the returned list leaves the stored collection untouched.
     */
    public ArrayList<ResponseModel> getModel() {
        final ArrayList<ResponseModel> list = new ArrayList<>();

        if (model == null) {
            return list;
        }

        for (final ResponseModel m : model) {
            list.add(m);
        }

        return list;
    }

    public int getValidity() {
        return validity;
    }

    public String getiOSMaxVersion() {
        return iOSMaxVersion;
    }

    public String getiOSMinVersion() {
        return iOSMinVersion;
    }

    public void setAndroidMaxVersion(String androidMaxVersion) {
        this.androidMaxVersion = androidMaxVersion;
    }

    public void setAndroidMinVersion(String androidMinVersion) {
        this.androidMinVersion = androidMinVersion;
    }

    public void setBiometricsCode(String biometricsCode) {
        this.biometricsCode = biometricsCode;
    }

    public void setBlacklist(Collection<ResponseModel> model) {
        this.model = model;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public void setiOSMaxVersion(String iOSMaxVersion) {
        this.iOSMaxVersion = iOSMaxVersion;
    }

    public void setiOSMinVersion(String iOSMinVersion) {
        this.iOSMinVersion = iOSMinVersion;
    }
}
