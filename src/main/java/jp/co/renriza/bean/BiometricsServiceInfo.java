package jp.co.renriza.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 生体対応サービス情報クラス。
 * 生体対応サービス情報を保持する。
 *
 */
public class BiometricsServiceInfo implements Serializable {

    /** 生体コードリスト */
    private List<String> bioCodeList;
    /** 生体ラベル情報 */
    private BiometricsLabelInfo bioLabelInfo;
    /** 生体画像情報リスト */
    private List<BiometricsPictureInfo> bioPicList;
    /** 生体インタフェース情報リスト */
    private List<InterfaceInfo> interfaceInfo;
    /** トークン情報ID */
    private Long tokenInfoId;

    /**
     * 生体コードリストを取得する。
     * @return bioCodeList 生体コードリスト
     */
    public List<String> getBioCodeList() {
        // Returns the stored list itself, not a copy, and returns null until setBioCodeList runs.
        return bioCodeList;
    }

    /**
     * 生体ラベル情報を取得する。
     * @return bioLabelInfo 生体ラベル情報
     */
    public BiometricsLabelInfo getBioLabelInfo() {
        return bioLabelInfo;
    }

    /**
     * 生体画像情報リストを取得する。
     * @return bioPicList 生体画像情報リスト
     */
    public List<BiometricsPictureInfo> getBioPicList() {
        // Each picture element decodes its own bytes on demand through getImageData.
        return bioPicList;
    }

    /**
     * 生体インタフェース情報リストを取得する。
     * @return interfaceInfo 生体インタフェース情報リスト
     */
    public List<InterfaceInfo> getInterfaceInfo() {
        // Holds a list of InterfaceInfo and returns null until set.
        return interfaceInfo;
    }

    /**
     * トークン情報IDを取得する。
     * @return tokenInfoId トークン情報ID
     */
    public Long getTokenInfoId() {
        // A boxed Long, so it is null when no ID was set.
        return tokenInfoId;
    }

    /**
     * 生体コードリストを設定する。
     * @param bioCodeList 生体コードリスト
     */
    public void setBioCodeList(List<String> bioCodeList) {
        this.bioCodeList = bioCodeList;
    }

    /**
     * 生体ラベル情報を設定する。
     * @param bioLabelInfo 生体ラベル情報
     */
    public void setBioLabelInfo(BiometricsLabelInfo bioLabelInfo) {
        this.bioLabelInfo = bioLabelInfo;
    }

    /**
     * 生体画像情報リストを設定する。
     * @param bioPicList 生体画像情報リスト
     */
    public void setBioPicList(List<BiometricsPictureInfo> bioPicList) {
        this.bioPicList = bioPicList;
    }

    /**
     * 生体インタフェース情報リストを設定する。
     * @param interfaceInfo 生体インタフェース情報リスト
     */
    public void setInterfaceInfo(List<InterfaceInfo> interfaceInfo) {
        this.interfaceInfo = interfaceInfo;
    }

    /**
     * トークン情報IDを設定する。
     * @param tokenInfoId トークン情報ID
     */
    public void setTokenInfoId(Long tokenInfoId) {
        this.tokenInfoId = tokenInfoId;
    }
}
