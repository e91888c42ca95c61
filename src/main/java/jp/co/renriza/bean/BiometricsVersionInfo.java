package jp.co.renriza.bean;

import java.io.Serializable;

/**
 * 生体アプリバージョン情報クラス。
 * 生体認証アプリバージョン情報を保持する。
 *
 */
public class BiometricsVersionInfo implements Serializable {

    /** Androidバージョン情報(Max) */
    private String androidMaxVersion;
    /** Androidバージョン情報(Min) */
    private String androidMinVersion;
    /** 生体コード */
    private String biometricsCode;
    /** iOSバージョン情報(Max) */
    private String iosMaxVersion;
    /** iOSバージョン情報(Min) */
    private String iosMinVersion;

    /**
     * Androidバージョン情報(Max)を取得する。
     * @return androidMaxVersion Androidバージョン情報(Max)
     */
    public String getAndroidMaxVersion() {
        // Versions are kept as strings, so any comparison must parse them first. Compared as text,
        // "10" sorts before "9".
        return androidMaxVersion;
    }

    /**
     * Androidバージョン情報(Min)を取得する。
     * @return androidMinVersion Androidバージョン情報(Min)
     */

    public String getAndroidMinVersion() {
        return androidMinVersion;
    }
    /**
     * 生体コードを取得する。
     * @return biometricsCode 生体コード
     */

    public String getBiometricsCode() {
        return biometricsCode;
    }

    /**
     * iOSバージョン情報(Max)を取得する。
     * @return iosMaxVersion iOSバージョン情報(Max)
     */
    public String getIosMaxVersion() {
        return iosMaxVersion;
    }

    /**
     * iOSバージョン情報(Min)を取得する。
     * @return iosMinVersion iOSバージョン情報(Min)
     */
    public String getIosMinVersion() {
        return iosMinVersion;
    }

    /**
     * Androidバージョン情報(Max)を設定する。
     * @param androidMaxVersion Androidバージョン情報(Max)
     */
    public void setAndroidMaxVersion(String androidMaxVersion) {
        this.androidMaxVersion = androidMaxVersion;
    }

    /**
     * Androidバージョン情報(Min)を設定する。
     * @param androidMinVersion Androidバージョン情報(Min)
     */
    public void setAndroidMinVersion(String androidMinVersion) {
        this.androidMinVersion = androidMinVersion;
    }

    /**
     * 生体コードを設定する。
     * @param biometricsCode 生体コード
     */
    public void setBiometricsCode(String biometricsCode) {
        // Nothing here keeps the minimum at or below the maximum, and values are stored as given.
        this.biometricsCode = biometricsCode;
    }

    /**
     * iOSバージョン情報(Max)を設定する。
     * @param iosMaxVersion iOSバージョン情報(Max)
     */
    public void setIosMaxVersion(String iosMaxVersion) {
        this.iosMaxVersion = iosMaxVersion;
    }

    /**
     * iOSバージョン情報(Min)を設定する。
     * @param iosMinVersion iOSバージョン情報(Min)
     */
    public void setIosMinVersion(String iosMinVersion) {
        this.iosMinVersion = iosMinVersion;
    }

}
