/*
 * Holds the two lists that limit which devices may use biometric login: blacklist entries, each a
 * biometric code with a device model, and per-code minimum and maximum app versions for Android
 * and iOS. Both fields stay null until their setter is called.
 */
package jp.co.renriza.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 生体利用可能端末情報クラス。
 * 生体利用可能端末情報を保持する。
 *
 */
public class BiometricsLimitInfo implements Serializable {

    /** 生体ブラックリスト情報 */
    private List<BiometricsBlacklistInfo> bioBlacklistInfoList;
    /** 生体アプリバージョン情報 */
    private List<BiometricsVersionInfo> bioVersionInfoList;

    /**
     * 生体ブラックリスト情報リストを取得する。
     * @return bioBlacklistInfoList 生体ブラックリスト情報リスト
     */
    public List<BiometricsBlacklistInfo> getBioBlacklistInfoList() {
        return bioBlacklistInfoList;
    }

    /**
     * 生体アプリバージョン情報リストを取得する。
     * @return bioVersionInfoList 生体アプリバージョン情報リスト
     */
    public List<BiometricsVersionInfo> getBioVersionInfoList() {
        return bioVersionInfoList;
    }

    /**
     * 生体ブラックリスト情報リストを設定する。
     * @param bioBlacklistInfoList 生体ブラックリスト情報リスト
     */
    public void setBioBlacklistInfoList(List<BiometricsBlacklistInfo> bioBlacklistInfoList) {
        // Stores the caller's list itself, not a copy, so later changes to that list show through
        // the getter.
        this.bioBlacklistInfoList = bioBlacklistInfoList;
    }

    /**
     * 生体アプリバージョン情報リストを設定する。
     * @param bioVersionInfoList 生体アプリバージョン情報リスト
     */
    public void setBioVersionInfoList(List<BiometricsVersionInfo> bioVersionInfoList) {
        // Like the blacklist setter, this keeps the given list reference as it is.
        this.bioVersionInfoList = bioVersionInfoList;
    }

}
