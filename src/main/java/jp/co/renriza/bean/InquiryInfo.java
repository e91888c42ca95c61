package jp.co.renriza.bean;

import java.io.Serializable;

/**
 * 問合せ情報クラス。
 * 問合せ情報を保持する。
 *
 */
public class InquiryInfo implements Serializable {

    /** お問い合わせ情報 */
    private String inquiry;

    /** メールアドレス */
    private String mailAddress;

    /** 電話番号 */
    private String phoneNumber;

    /** トークン情報ID */
    private Long tokenInfoId;

    /** WebサイトURL */
    private String webSiteUrl;


    /**
     * お問い合わせ情報を取得する。
     * @return inquiry お問い合わせ情報
     */
    public String getInquiry() {
        // All strings are stored as given, with no format check on the mail address, phone number
        // or URL.
        return inquiry;
    }

    /**
     * メールアドレスを取得する。
     * @return メールアドレス
     */
    public String getMailAddress() {
        return mailAddress;
    }

    /**
     * 電話番号を取得する。
     * @return phoneNumber 電話番号
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * トークンIDを取得する。
     * @return トークンID
     */
    public Long getTokenInfoId() {
        // A boxed Long that is null until set, so unboxing an unset value throws
        // NullPointerException.
        return tokenInfoId;
    }

    /**
     * WebサイトURLを取得する。
     * @return WebサイトURL
     */
    public String getWebSiteUrl() {
        return webSiteUrl;
    }

    /**
     * お問い合わせ情報を設定する。
     * @param inquiry お問い合わせ情報
     */
    public void setInquiry(String inquiry) {
        this.inquiry = inquiry;
    }

    /**
     * メールアドレスを設定する。
     * @param mailAddress メールアドレス
     */
    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    /**
     * 電話番号を設定する。
     * @param phoneNumber 電話番号
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * トークンIDを設定する。
     * @param tokenInfoId トークンID
     */
    public void setTokenInfoId(Long tokenInfoId) {
        this.tokenInfoId = tokenInfoId;
    }

    /**
     * WebサイトURLを設定する。
     * @param webSiteUrl WebサイトURL
     */
    public void setWebSiteUrl(String webSiteUrl) {
        this.webSiteUrl = webSiteUrl;
    }

}
