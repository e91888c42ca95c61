/*
 * Adapts BiometricPrompt results to the app's BiometricAuthCallback and tidies up once the prompt
 * ends. On success or on any error it clears the shared BiometricPromptManager instance and
 * removes the touch block that the manager set on the activity window, so the next getInstance
 * call creates a fresh manager. The context is cast to FragmentActivity to reach its window, so it
 * must be one.
 */
package jp.co.renriza.biometric.prompt;

import android.content.Context;
import android.view.WindowManager;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import jp.co.renriza.biometric.BiometricAuthCallback;

/**
 * BiometricPromptの認証結果を呼び出し側へ通知するコールバック
 * @see BiometricAuthCallback
 */
class BiometricPromptCallback extends BiometricPrompt.AuthenticationCallback {
    final BiometricAuthCallback listener;
    final BiometricPromptManager owner;
    final Context context;

    /** コンストラクタ */
    BiometricPromptCallback(BiometricPromptManager owner, final BiometricAuthCallback listener, Context context) {
        super();
        this.owner = owner;
        this.listener = listener;
        this.context = context;
    }

    /**
     * 認証エラー時の処理
     * @param errCode エラーコード
     * @param errString エラー文
     */
    @Override
    public void onAuthenticationError(int errCode, CharSequence errString) {
        super.onAuthenticationError(errCode, errString);
        // ネガティブボタンが押されたコード
        final int cancelCode = 13;
        // 中断処理の場合
        if (errCode == cancelCode) {
            if (listener != null) {
                listener.onNegativeButton();
            }
        } else {  // 中断以外
            // For other errors, the listener's cancel runs and the prompt is cancelled only while
            // the owner still holds a prompt. Both lockout kinds then also report onAuthError(2),
            // after cancel has run.
            if(owner.prompt != null) {
                if (listener != null) {
                    listener.cancel();
                }
                owner.prompt.cancelAuthentication();
            }
            switch (errCode) {
                case BiometricPrompt.ERROR_CANCELED:
                    break;
                case BiometricPrompt.ERROR_LOCKOUT:  // ロックアウト
                case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:  // 永続的なロックアウト
                    if (listener != null) {
                        listener.onAuthError(2);
                    }
                    break;
                default:  // その他の失敗
                    break;
            }
        }

        // Runs for every error code, including 13, so the next getInstance call builds a new
        // manager.
        BiometricPromptManager.currentInstance = null;
        ((FragmentActivity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();

        // A single failed attempt keeps the shared instance and the touch block while the prompt
        // remains shown, so getInstance().dismissDialog can still cancel it.
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        if (listener != null) {
            listener.onAuthSuccess();
        }
        // Success is delivered to the listener before the shared instance and the touch block are
        // cleared.
        BiometricPromptManager.currentInstance = null;
        ((FragmentActivity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
