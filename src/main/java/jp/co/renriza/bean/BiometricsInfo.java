package jp.co.renriza.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 生体認証情報クラス。
 * 生体認証情報を保持する。
 *
 */
public class BiometricsInfo implements Serializable {

    /**
     * Holds whatever list the setter was given, not a copy, so later changes by the caller show
     * here.
     */
    private List<String> biometricsCodeList;

    private BiometricsUseInfo biometricsUseInfo;

    /**
     * A boxed Long, so an unset ID reads as null, and unboxing it to long throws
     * NullPointerException.
     */
    private Long tokenInfoId;

    /**
     * 生体コードリストを取得する。
     * @return biometricsCodeList 生体コードリスト
     */
    public List<String> getBiometricsCodeList() {
        return biometricsCodeList;
    }

    /**
     * 生体認証利用状況情報を取得する。
     * @return biometricsUseInfo 生体認証利用状況情報
     */
    public BiometricsUseInfo getBiometricsUseInfo() {
        return biometricsUseInfo;
    }

    /**
     * トークン情報IDを取得する。
     * @return tokenInfoId トークン情報ID
     */
    public Long getTokenInfoId() {
        return tokenInfoId;
    }

    /**
     * 生体コードリストを設定する。
     * @param biometricsCodeList 生体コードリスト
     */
    public void setBiometricsCodeList(List<String> biometricsCodeList) {
        this.biometricsCodeList = biometricsCodeList;
    }

    /**
     * 生体認証利用状況情報を設定する。
     * @param biometricsUseInfo 生体認証利用状況情報
     */
    public void setBiometricsUseInfo(BiometricsUseInfo biometricsUseInfo) {
        this.biometricsUseInfo = biometricsUseInfo;
    }

    /**
     * トークン情報IDを設定する。
     * @param tokenInfoId トークン情報ID
     */
    public void setTokenInfoId(Long tokenInfoId) {
        this.tokenInfoId = tokenInfoId;
    }
}
