/*
 * Implements the biometric manager on top of the AndroidX BiometricPrompt, with a custom
 * fingerprint dialog fragment below Android 9. One instance is shared through the package-visible
 * currentInstance field. getInstance creates it lazily, and dismissDialog and
 * BiometricPromptCallback clear it when a prompt ends. authenticate keeps the created prompt in
 * the prompt field so that dismissDialog and the callback can cancel it, and it blocks touches on
 * the activity window until one of those paths clears the flag.
 */
package jp.co.renriza.biometric.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.Executor;

import app.security.util.SecurityUtils;
import jp.co.renriza.R;
import jp.co.renriza.biometric.BiometricAuthCallback;
import jp.co.renriza.biometric.BiometricManager;
import jp.co.renriza.biometric.dialog.FingerprintDialogFragment;

/**
 * 生体認証機能の認証実行のクラスファイル
 */
public class BiometricPromptManager extends BiometricManager {
    static BiometricPromptManager currentInstance = null;
    BiometricPrompt prompt = null;

    /**
     * 生体認証機能の認証実行<br>
     *
     * @param context          {@link Context}
     * @param authCallBack     {@link BiometricAuthCallback} 生体認証機能の成否を格納するインターフェース
     * @paraFragmentManager fragmentManager {@link FragmentManager}
     */
    @Override
    public void authenticate(Context context,
                             BiometricAuthCallback authCallBack,
                             FragmentManager fragmentManager) {

        // Below API 28 the dialog fragment is added under the tag "dialog", the same tag
        // dismissDialog looks up. No touch block is set on this path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Android 9未満は独自のダイアログで認証する
            FingerprintDialogFragment fragment = new FingerprintDialogFragment();
            fragment.setListener(authCallBack);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fragment, "dialog");
            transaction.commit();
        } else {
            String title = context.getString(
                    R.string.BIOMETRIC_DIALOG_MESSAGE, context.getString(R.string.app_name));
            BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
            // Display dialog with message we want
            builder.setTitle(title);
            // キャンセルボタンの文言
            builder.setNegativeButtonText(context.getString(R.string.CANCEL_BUTTON));

            BiometricPrompt.PromptInfo promptInfo = builder.build();
            BiometricPromptCallback biometricPromptCallback = new BiometricPromptCallback(this,
                    authCallBack, context);

            // Results are delivered on the main thread through MainThreadExecutor. The context is
            // cast to FragmentActivity, so it must be one.
            prompt = new BiometricPrompt((FragmentActivity) context,
                    new MainThreadExecutor(),
                    biometricPromptCallback);

            // The touch block is added right after the prompt starts and stays until the callback
            // or dismissDialog clears it.
            prompt.authenticate(promptInfo);
            // 認証中は画面へのタッチを無効化する
            ((FragmentActivity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * 生体認証機能の利用可否検証<br>
     * @param context {@link Context}
     * @param minimumVersion 対応する最低のOSバージョン
     * @param maximumVersion 対応する最大のOSバージョン
     * @return 2：利用可能 1：未登録等で現在は利用不可 0：非対応
     */
    @Override
    public int checkAvailability(Context context, String minimumVersion, String maximumVersion) {
        String osVersion = Build.VERSION.RELEASE;
        // An empty or null bound is skipped. Otherwise isVersionNotNewer(minimum, release) and
        // isVersionNotNewer(release, maximum) must both hold. Failing either bound gives 0 without
        // asking the system.
        if ((TextUtils.isEmpty(minimumVersion) || SecurityUtils.isVersionNotNewer(minimumVersion, osVersion))
                && (TextUtils.isEmpty(maximumVersion) || SecurityUtils.isVersionNotNewer(osVersion, maximumVersion))) {
            androidx.biometric.BiometricManager biometricManager = androidx.biometric.BiometricManager.from(context);
            // Weak biometrics are accepted. Ready gives 2, hardware unavailable or nothing
            // enrolled gives 1, and any other status gives 0.
            switch (biometricManager.canAuthenticate(
                    androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                case androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS:
                    //利用可能
                    return 2;

                case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    //一時的に利用不可か登録無し
                    return 1;

                default:
                    //非対応
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns the held instance until something clears the field, so a caller obtaining it during
     * an active prompt gets the same object and its prompt.
     */
    public static BiometricManager getInstance() {
        if (currentInstance == null) {
            currentInstance = new BiometricPromptManager();
        }
        return currentInstance;
    }

    /**
     * {@inheritDoc}
     *
     * @param activity                  {@link Activity} Activity
     * @param message                   the message shown in the dialog
     * @param positiveBtnMsg            the message show on positive button
     * @param negativeBtnMsg            the message show on negative button
     * @param onClickListenerOnNegative negative button listener
     * @param onClickListenerOnPositive positive button listener
     * @return 表示したダイアログ
     */
    @Override
    public AlertDialog showConfirmDialog(Activity activity
            , String message
            , String positiveBtnMsg
            , String negativeBtnMsg
            , DialogInterface.OnClickListener onClickListenerOnNegative
            , DialogInterface.OnClickListener onClickListenerOnPositive) {
        AlertDialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // ダイアログの設定
        builder.setMessage(message);    //メッセージ
        builder.setPositiveButton(positiveBtnMsg, onClickListenerOnPositive);
        builder.setNegativeButton(negativeBtnMsg, onClickListenerOnNegative);
        // The dialog cannot be closed by back press or an outside tap, only through its two
        // buttons.
        builder.setCancelable(false);

        alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    @Override
    public void dismissDialog(Context context,
                              FragmentManager fragmentManager,
                              boolean dismissEarlier) {
        // Mirrors authenticate. Below API 28 the tagged fragment has its handler stopped and is
        // dismissed; otherwise the held prompt is cancelled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            FingerprintDialogFragment dialog = (FingerprintDialogFragment) fragmentManager.findFragmentByTag("dialog");
            if (dialog != null) {
                dialog.stopAuthHandler();
                dialog.dismiss();
            }
        } else {
            if (prompt != null) {
                prompt.cancelAuthentication();
            }
        }
        // The shared instance and the touch block are cleared on both branches, even when nothing
        // was showing.
        currentInstance = null;
        ((FragmentActivity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Each command is posted to the main looper's handler, so prompt callbacks run on the
            // UI thread.
            handler.post(command);
        }
    }
}
