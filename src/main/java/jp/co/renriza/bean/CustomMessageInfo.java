package jp.co.renriza.bean;

import java.io.Serializable;

/**
 * カスタムメッセージ情報クラス。
 * サービスから受け取ったメッセージIDとメッセージを保持する。
 */
public class CustomMessageInfo implements Serializable {

    /** メッセージID */
    private String messageId;

    /** メッセージ */
    private String message;

    /**
     * メッセージIDを取得する。
     * @return メッセージID
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * メッセージIDを設定する。
     * @param messageId メッセージID
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * メッセージを取得する。
     * @return メッセージ
     */
    public String getMessage() {
        return message;
    }

    /**
     * メッセージを設定する。
     * @param message メッセージ
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
