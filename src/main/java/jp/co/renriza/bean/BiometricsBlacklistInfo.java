package jp.co.renriza.bean;

import java.io.Serializable;

/**
 * 生体ブラックリスト情報クラス。
 * 生体認証ブラックリスト情報を保持する。
 *
 */
public class BiometricsBlacklistInfo implements Serializable {

    /** 生体コード */
    private String biometricsCode;
    /** 端末機種名 */
    private String model;

    /**
     * 生体コードを取得する。
     * @return biometricsCode 生体コード
     */
    public String getBiometricsCode() {
        // Both fields are null until their setters run, since no defaults are assigned.
        return biometricsCode;
    }

    /**
     * 端末機種名を取得する。
     * @return model 端末機種名
     */
    public String getModel() {
        return model;
    }

    /**
     * 生体コードを設定する。
     * @param biometricsCode 生体コード
     */
    public void setBiometricsCode(String biometricsCode) {
        this.biometricsCode = biometricsCode;
    }

    /**
     * 端末機種名を設定する。
     * @param model 端末機種名
     */
    public void setModel(String model) {
        this.model = model;
    }
}
