package jp.co.renriza.bean;

import java.io.Serializable;

/**
 * 生体利用状況情報クラス。
 * 生体利用状況情報を保持する。
 *
 */
public class BiometricsUseInfo implements Serializable {

    /** ログインID */
    private String loginId;
    /** 選択ログイン方法 */
    private String selectLoginMethod;

    /**
     * ログインIDを取得する。
     * @return loginId ログインID
     */
    public String getLoginId() {
        // Both values are plain strings, stored without checks or defaults, and are null until
        // set.
        return loginId;
    }

    /**
     * 選択ログイン方法を取得する。
     * @return selectLoginMethod 選択ログイン方法
     */
    public String getSelectLoginMethod() {
        return selectLoginMethod;
    }

    /**
     * ログインIDを設定する。
     * @param loginId ログインID
     */
    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    /**
     * 選択ログイン方法を設定する。
     * @param selectLoginMethod 選択ログイン方法
     */
    public void setSelectLoginMethod(String selectLoginMethod) {
        this.selectLoginMethod = selectLoginMethod;
    }
}
