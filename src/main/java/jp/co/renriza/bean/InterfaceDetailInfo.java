package jp.co.renriza.bean;

import java.io.Serializable;

/**
 * インターフェース詳細情報クラス。
 * インターフェース詳細情報を保持する。
 */
public class InterfaceDetailInfo implements Serializable {

    /** 接続エラーメッセージ */
    private String connectionErrorMessage;
    /** ログインID条件 */
    private String loginIdCondition;
    /** 成功条件 */
    private String successCondition;
    /** 成功メッセージ */
    private String successMessage;
    /** 未定義メッセージ */
    private String unknownMessage;

    /**
     * 接続エラーメッセージを取得する。
     * @return connectionErrorMessage 接続エラーメッセージ
     */
    public String getConnectionErrorMessage() {
        // Messages and conditions are stored as given, with no default text, and each getter
        // returns null until its setter runs.
        return connectionErrorMessage;
    }

    /**
     * ログインID条件を取得する。
     * @return loginIdCondition ログインID条件
     */
    public String getLoginIdCondition() {
        // loginIdCondition and successCondition are plain strings, and nothing in this class
        // parses or checks them.
        return loginIdCondition;
    }

    /**
     * 成功条件を取得する。
     * @return successCondition 成功条件
     */
    public String getSuccessCondition() {
        return successCondition;
    }

    /**
     * 成功メッセージを取得する。
     * @return successMessage 成功メッセージ
     */
    public String getSuccessMessage() {
        return successMessage;
    }

    /**
     * 未定義メッセージを取得する。
     * @return unknownMessage 未定義メッセージ
     */
    public String getUnknownMessage() {
        return unknownMessage;
    }

    /**
     * 接続エラーメッセージを設定する。
     * @param connectionErrorMessage 接続エラーメッセージ
     */
    public void setConnectionErrorMessage(String connectionErrorMessage) {
        this.connectionErrorMessage = connectionErrorMessage;
    }

    /**
     * ログインID条件を設定する。
     * @param loginIdCondition ログインID条件
     */
    public void setLoginIdCondition(String loginIdCondition) {
        this.loginIdCondition = loginIdCondition;
    }

    /**
     * 成功条件を設定する。
     * @param successCondition 成功条件
     */
    public void setSuccessCondition(String successCondition) {
        this.successCondition = successCondition;
    }

    /**
     * 成功メッセージを設定する。
     * @param successMessage 成功メッセージ
     */
    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }

    /**
     * 未定義メッセージを設定する。
     * @param unknownMessage 未定義メッセージ
     */
    public void setUnknownMessage(String unknownMessage) {
        this.unknownMessage = unknownMessage;
    }

}
