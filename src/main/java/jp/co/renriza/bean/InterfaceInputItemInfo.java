package jp.co.renriza.bean;

import java.io.Serializable;

/**
 * インターフェース入力項目情報クラス。
 * インターフェース入力項目情報を保持する。
 */
public class InterfaceInputItemInfo implements Serializable {

    /** インターフェース入力項目コード */
    private int inputItemCode;
    /** インターフェースラベル */
    private String label;
    /** マスクフラグ */
    private String maskFlag;
    /** 正規表現 */
    private String regex;
    /** タイプコード */
    private String typeCode;

    /**
     * インターフェース入力項目コードを取得する。
     * @return inputItemCode インターフェース入力項目コード
     */
    public int getInputItemCode() {
        // A primitive int, so an unset code reads as 0, not null as the Long IDs in the other
        // beans do.
        return inputItemCode;
    }

    /**
     * インターフェース入力項目ラベルを取得する。
     * @return label インターフェースラベル
     */
    public String getLabel() {
        return label;
    }

    /**
     * マスクフラグを取得する。
     * @return maskFlag マスクフラグ
     */
    public String getMaskFlag() {
        return maskFlag;
    }

    /**
     * 正規表現を取得する。
     * @return regex 正規表現
     */
    public String getRegex() {
        // Kept as a pattern string and not compiled here, so an invalid pattern fails only where
        // it is used.
        return regex;
    }

    /**
     * タイプコードを取得する。
     * @return typeCode タイプコード
     */
    public String getTypeCode() {
        return typeCode;
    }

    /**
     * インターフェース入力項目コードを設定する。
     * @param inputItemCode インターフェース入力項目コード
     */
    public void setInputItemCode(int inputItemCode) {
        this.inputItemCode = inputItemCode;
    }

    /**
     * インターフェース入力項目ラベルを設定する。
     * @param label インターフェースラベル
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * マスクフラグを設定する。
     * @param maskFlag マスクフラグ
     */
    public void setMaskFlag(String maskFlag) {
        this.maskFlag = maskFlag;
    }

    /**
     * 正規表現を設定する。
     * @param regex 正規表現
     */
    public void setRegex(String regex) {
        this.regex = regex;
    }

    /**
     * タイプコードを設定する。
     * @param typeCode タイプコード
     */
    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

}
