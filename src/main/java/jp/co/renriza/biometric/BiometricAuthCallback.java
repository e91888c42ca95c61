package jp.co.renriza.biometric;

/**
 * 生体認証機能の呼び出し側の処理を記述する用のインターフェースクラス<br>
 * 呼び出し側の生体認証機能への反映を行う
 */
public interface BiometricAuthCallback {

    /**
     * 認証成功時に呼び出し
     */
    void onAuthSuccess();

    /**
     * 認証がロックアウトされた場合に呼び出し
     *
     * @param errCode エラー種別
     */
    void onAuthError(int errCode);

    /** 認証エラーにより生体認証を中断する際に呼び出し */
    void cancel();

    /** ネガティブボタン押下時に呼び出し */
    void onNegativeButton();
}
