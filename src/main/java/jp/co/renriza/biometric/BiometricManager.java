package jp.co.renriza.biometric;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

/**
 * 生体認証機能の抽象クラス
 */
public abstract class BiometricManager {

    /**
     * 確認ダイアログを表示します。
     * @param activity {@link Activity} Activity
     * @param message the message shown in the dialog
     * @param positiveBtnMsg the message show on positive button
     * @param negativeBtnMsg the message show on negative button
     * @param negativeListener negative button listener
     * @param positiveListener positive button listener
     * @return 表示したダイアログ
     */
    public abstract AlertDialog showConfirmDialog(Activity activity
            , String message
            , String positiveBtnMsg
            , String negativeBtnMsg
            , DialogInterface.OnClickListener negativeListener
            , DialogInterface.OnClickListener positiveListener);

    /**
     * 生体認証機能の実行
     * @param context {@link Context}
     * @param authCallBack 生体認証機能の呼び出し側の処理{@link BiometricAuthCallback}
     * @param fragmentManager フラグメントマネージャ
     */
    public abstract void authenticate(Context context
            , BiometricAuthCallback authCallBack
            , FragmentManager fragmentManager);

    /**
     * 生体認証機能の利用可否検証
     * @param context {@link Context}
     * @param minimumVersion 対応する最低のOSバージョン
     * @param maximumVersion 対応する最大のOSバージョン
     * @return 2：利用可能 1：未登録等で現在は利用不可 0：非対応
     */
    public abstract int checkAvailability(Context context, String minimumVersion, String maximumVersion);

    /**
     * 生体認証ダイアログを消す。
     * @param context {@link Context}
     * @param fragmentManager {@link FragmentManager}
     * @param dismissEarlier 予め消すかどうか
     */
    public abstract void dismissDialog(Context context,
                                       FragmentManager fragmentManager,
                                       boolean dismissEarlier);
}
