package jp.co.renriza.bean;

import java.io.Serializable;

/**
 * 生体認証ラベル情報クラス。
 * 生体認証ラベル情報を保持する。
 *
 */
public class BiometricsLabelInfo implements Serializable {

    /** 生体ログインラベル */
    private String bioLoginLabel;
    /** 説明ラベル */
    private String descriptionLabel;
    /** OTPログインラベル */
    private String otpLoginLabel;
    /** 生体設定ラベル */
    private String settingLabel;
    /** 生体設定ボタンラベル */
    private String settingShortLabel;
    /** 生体解除ラベル */
    private String unsettingLabel;

    /**
     * 生体ログインラベルを取得する。
     * @return bioLoginLabel 生体ログインラベル
     */
    public String getBioLoginLabel() {
        // All six labels are plain strings with no defaults, and each getter returns null until
        // its setter runs.
        return bioLoginLabel;
    }

    /**
     * 説明ラベルを取得する。
     * @return descriptionLabel 説明ラベル
     */
    public String getDescriptionLabel() {
        return descriptionLabel;
    }

    /**
     * OTPログインラベルを取得する。
     * @return otpLoginLabel OTPログインラベル
     */
    public String getOtpLoginLabel() {
        return otpLoginLabel;
    }

    /**
     * 生体設定ラベルを取得する。
     * @return settingLabel 生体設定ラベル
     */
    public String getSettingLabel() {
        return settingLabel;
    }

    /**
     * 生体設定ボタンラベルを取得する。
     * @return settingShortLabel 生体設定ボタンラベル
     */
    public String getSettingShortLabel() {
        // Kept separately from settingLabel, and setting one never fills the other.
        return settingShortLabel;
    }

    /**
     * 生体解除ラベルを取得する。
     * @return unsettingLabel 生体解除ラベル
     */
    public String getUnsettingLabel() {
        return unsettingLabel;
    }

    /**
     * 生体ログインラベルを設定する。
     * @param bioLoginLabel 生体ログインラベル
     */
    public void setBioLoginLabel(String bioLoginLabel) {
        this.bioLoginLabel = bioLoginLabel;
    }

    /**
     * 説明ラベルを設定する。
     * @param descriptionLabel 説明ラベル
     */
    public void setDescriptionLabel(String descriptionLabel) {
        this.descriptionLabel = descriptionLabel;
    }

    /**
     * OTPログインラベルを設定する。
     * @param otpLoginLabel OTPログインラベル
     */
    public void setOtpLoginLabel(String otpLoginLabel) {
        this.otpLoginLabel = otpLoginLabel;
    }

    /**
     * 生体設定ラベルを設定する。
     * @param settingLabel 生体設定ラベル
     */
    public void setSettingLabel(String settingLabel) {
        this.settingLabel = settingLabel;
    }

    /**
     * 生体設定ボタンラベルを設定する。
     * @param settingShortLabel 生体設定ボタンラベル
     */
    public void setSettingShortLabel(String settingShortLabel) {
        this.settingShortLabel = settingShortLabel;
    }

    /**
     * 生体解除ラベルを設定する。
     * @param unsettingLabel 生体解除ラベル
     */
    public void setUnsettingLabel(String unsettingLabel) {
        this.unsettingLabel = unsettingLabel;
    }
}
