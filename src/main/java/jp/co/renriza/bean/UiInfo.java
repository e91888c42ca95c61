package jp.co.renriza.bean;

import java.io.Serializable;

/**
 * UI情報クラス。
 * 画面の配色(6桁の16進カラーコード)を保持する。
 */
public class UiInfo implements Serializable {

    /** 枠・タイトルバー 背景色 */
    private String titleBgColor;

    /** タイトルバー 文字色 */
    private String titleFontColor;

    /** 認証機能名称 背景色 */
    private String captionBgColor;

    /** 認証機能名称 文字色 */
    private String captionFontColor;

    /** 各項目 文字色 */
    private String fontColor;

    /** トークン情報ID */
    private Long tokenInfoId;

    /**
     * 枠・タイトルバー 背景色を取得する。
     * @return 枠・タイトルバー 背景色
     */
    public String getTitleBgColor() {
        return titleBgColor;
    }

    /**
     * 枠・タイトルバー 背景色を設定する。
     * @param titleBgColor 枠・タイトルバー 背景色
     */
    public void setTitleBgColor(String titleBgColor) {
        this.titleBgColor = titleBgColor;
    }

    /**
     * タイトルバー 文字色を取得する。
     * @return タイトルバー 文字色
     */
    public String getTitleFontColor() {
        return titleFontColor;
    }

    /**
     * タイトルバー 文字色を設定する。
     * @param titleFontColor タイトルバー 文字色
     */
    public void setTitleFontColor(String titleFontColor) {
        this.titleFontColor = titleFontColor;
    }

    /**
     * 認証機能名称 背景色を取得する。
     * @return 認証機能名称 背景色
     */
    public String getCaptionBgColor() {
        return captionBgColor;
    }

    /**
     * 認証機能名称 背景色を設定する。
     * @param captionBgColor 認証機能名称 背景色
     */
    public void setCaptionBgColor(String captionBgColor) {
        this.captionBgColor = captionBgColor;
    }

    /**
     * 認証機能名称 文字色を取得する。
     * @return 認証機能名称 文字色
     */
    public String getCaptionFontColor() {
        return captionFontColor;
    }

    /**
     * 認証機能名称 文字色を設定する。
     * @param captionFontColor 認証機能名称 文字色
     */
    public void setCaptionFontColor(String captionFontColor) {
        this.captionFontColor = captionFontColor;
    }

    /**
     * 各項目 文字色を取得する。
     * @return 各項目 文字色
     */
    public String getFontColor() {
        return fontColor;
    }

    /**
     * 各項目 文字色を設定する。
     * @param fontColor 各項目 文字色
     */
    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * トークン情報IDを取得する。
     * @return トークン情報ID
     */
    public Long getTokenInfoId() {
        return tokenInfoId;
    }
}
