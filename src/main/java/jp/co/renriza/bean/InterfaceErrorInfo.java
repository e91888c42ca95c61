package jp.co.renriza.bean;

import java.io.Serializable;

/**
 * インターフェースエラー情報クラス。
 * 応答からエラーを抽出する条件(正規表現)と、その優先順位・メッセージを保持する。
 */
public class InterfaceErrorInfo implements Serializable {

    /** 優先順位 */
    private Integer priority;

    /** 抽出条件 */
    private String condition;

    /** メッセージ */
    private String message;

    /**
     * 優先順位を取得する。
     * @return 優先順位
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * 優先順位を設定する。
     * @param priority 優先順位
     */
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * 抽出条件を取得する。
     * @return 抽出条件
     */
    public String getCondition() {
        return condition;
    }

    /**
     * 抽出条件を設定する。
     * @param condition 抽出条件
     */
    public void setCondition(String condition) {
        this.condition = condition;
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
