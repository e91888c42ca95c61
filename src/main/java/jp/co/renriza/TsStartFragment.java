/*
 * Drives a token-change screen. When the selected token's use-auth mode is "0", it asks for
 * confirmation and then runs a background TokenImportTask. The task sends the current OTP, device
 * ID and timestamp to the server, parses the coded reply and, on a usable "OK" reply, saves,
 * imports and records the new token file. Any other mode forwards straight to TsFragment or
 * TsWaitFragment. The task and the fragment share the errorCode, responseData, tokenResponse and
 * deviceId fields, and the task reports back through a local broadcast whose action is this
 * class's name. The receiver registered in onAttach turns that broadcast into TsWaitFragment or an
 * error screen, or parks the next screen in the application intent when the activity is not in the
 * foreground.
 */
package jp.co.renriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.security.util.SecurityUtils;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.biometrics.NetworkRequest;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.ErrorFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.FileUtils;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;

/**
 * トークンチェンジ処理画面
 */
public class TsStartFragment extends BaseFragment {

    /**
     * TokenImportTask 実行結果のエラーコード
     */
    private String errorCode;

    /**
     * 選択したトークン情報
     */
    private TokenInfo selectedToken;

    /**
     * TokenImportTask で取得したサーバ応答
     */
    private byte[] responseData;

    /**
     * TokenImportTask のインスタンス
     */
    private TokenImportTask transferTask;

    /**
     * トークン変更先サーバに対して通信する
     */
    private ServerUrlConfig tokenResponse;

    /**
     * デバイスID
     */
    private String deviceId;

    /**
     * TokenImportTask の完了通知を受け取る
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        // Runs when the task's broadcast arrives. Any Throwable sent by the task overrides the
        // sent code with A999. A non-empty code goes to settingTaskError, and an empty code counts
        // as success.
        @Override
        public void onReceive(Context context, Intent intent) {

            // TokenImportTask実行完了
            Throwable error = (Throwable) intent
                    .getSerializableExtra("ChangeFragmentIntentThrowable");
            // The code taken from the broadcast replaces the shared field, so settingTaskError
            // below works on exactly the value the task posted.
            errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
            // The task is finished either way, so the reference is dropped and onPause no longer
            // tries to dismiss its dialog.
            transferTask = null;

            if (error != null) {
                errorCode = "A999";
            }

            if (!SecurityUtils.isNullOrEmpty(errorCode)) {
                settingTaskError();
            } else {
                // Success path: the Ts tab name is refreshed before the next screen is chosen.
                tabActivity.changetTsTabName();
                Fragment fragment = null;
                Bundle args = null;

                // tsChangedFlg is forwarded from the broadcast, and onFinished always sends it as
                // true.
                args = new Bundle();
                // TSを更新した場合
                args.putBoolean(
                        "tsChangedFlg", intent.getBooleanExtra("tsChangedFlg", false));

                // The transaction is only committed while the activity is in the foreground.
                // Otherwise the target class and its arguments are stored in the application
                // intent under resumeFragmnetTs and bundleNameTsWait, and pendingResume and
                // resumeTs mark that the Ts tab must be rebuilt on resume.
                if (tabActivity.isForeground()) {
                    fragment = new TsWaitFragment();
                    fragment.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Replacing under the tag tabIdTs swaps this fragment out of the root
                    // container.
                    transaction.replace(R.id.root_fragment, fragment,
                            "tabIdTs");
                    transaction.commit();
                } else {
                    Intent nextIntent = tabActivity.getAppObj().getIntent();
                    nextIntent.putExtra("resumeFragmnetTs",
                            TsWaitFragment.class);
                    nextIntent.putExtra(
                            "bundleNameTsWait", args);
                    pendingResume = true;
                    resumeTs = true;
                }
            }
        }
    };

    /**
     * TSファイルの変更を受領した場合
     *
     * @param response： 応答データ
     */
    private void acceptTsChange(InputStream response) {
        // Sets errorCode from the reply's first two Shift-JIS bytes. An empty string means a
        // usable OK reply, A5xx means a malformed or missing reply, S5 plus the code means the
        // server sent that code, and A999 means a read or encoding failure. Paths that return
        // early write errorCode directly and skip the final assignment.
        String wkError = null;

        // 受信データ解析
        if (response == null) {
            // A null stream is treated like a communication failure and becomes A500.
            wkError = "A500";
        } else {
            String strResponseData;
            try {
                strResponseData = TokenDataHelper.readStreamAsString(response);
                // The reply is kept as Shift-JIS bytes, not as a String, because onFinished later
                // cuts the date and certificate out of it by byte offsets.
                responseData = strResponseData.getBytes("Shift-JIS");
            } catch (UnsupportedEncodingException e) {
                errorCode = "A999";
                return;
            } catch (IOException e) {
                errorCode = "A999";
                return;
            }
            // At least two bytes are needed to hold the type code, so a shorter reply gives A501.
            if (responseData.length < 2) {
                // 受信データ長さが足りない場合
                errorCode = "A501";
                return;
            }

            // データタイプを解析
            String dataType = extractByte(responseData, 0, 2);

            // データ長さを解析
            if ("OK".equals(dataType) && responseData.length == 2) {
                // A bare "OK" with nothing after it gives A502. An OK reply needs 2 type bytes, 8
                // date bytes and at least one certificate byte, so OK replies of 3 to 10 bytes
                // give A501 and 11 or more pass.
                wkError = "A502";
            } else if ("OK".equals(dataType) && responseData.length < 11) {
                // 受信データ長さが足りない場合
                errorCode = "A501";
                return;
            } else if (!"OK".equals(dataType) && responseData.length > 2) {
                // エラー発生
                wkError = "A503";
            } else {
                // データタイプ正常
                if ("OK".equals(dataType)) {
                    // Only reached with a 2-byte reply, or with OK and 11 or more bytes. For
                    // example, "OK" plus 8 date bytes plus "QUJD" (14 bytes) lands here and leaves
                    // errorCode empty, while the 5-byte "NG123" was already caught as A503.
                    wkError = "";
                } else if ("A1".equals(dataType)) {
                    wkError = "S5A1";
                } else if ("A2".equals(dataType)) {
                    wkError = "S5A2";
                } else if ("A3".equals(dataType)) {
                    wkError = "S5A3";
                } else if ("A6".equals(dataType)) {
                    wkError = "S5A6";
                } else if ("B5".equals(dataType)) {
                    wkError = "S5B5";
                } else if ("B6".equals(dataType)) {
                    wkError = "S5B6";
                } else if ("D1".equals(dataType)) {
                    wkError = "S5D1";
                } else if ("D2".equals(dataType)) {
                    wkError = "S5D2";
                } else if ("D4".equals(dataType)) {
                    wkError = "S5D4";
                } else if ("E2".equals(dataType)) {
                    wkError = "S5E2";
                } else if ("E3".equals(dataType)) {
                    wkError = "S5E3";
                } else if ("G1".equals(dataType)) {
                    wkError = "S5G1";
                } else if ("H1".equals(dataType)) {
                    wkError = "S5H1";
                } else if ("H2".equals(dataType)) {
                    //コード値がH2の場合、新しく生成されたTOTPの経過時間を
                    //SDKのgetOtp関数を呼び出して取得する
                    try {
                        // Blocks the calling background thread for the OTP's remaining time,
                        // converted to milliseconds (12 remaining gives 12000 ms), and then
                        // reports S5H2. SDK or interrupt failures become A999 instead.
                        AndroidSecurIDLib library = new AndroidSecurIDLib(tabActivity);

                        //経過時間（秒）による待機処理
                        Thread.sleep(library.getOtp(
                                selectedToken.getSerialNumber(),
                                new byte[]{}).getTimeRemaining() * 1000);
                        wkError = "S5H2";
                    } catch (SecurIDLibException ex) {
                        //SDK例外の場合、A999処理
                        errorCode = "A999";
                        return;
                    } catch (InterruptedException ex) {
                        //待機異常例外の場合、A999処理
                        errorCode = "A999";
                        return;
                    }
                } else if ("H9".equals(dataType)) {
                    wkError = "S5H9";
                } else if ("K1".equals(dataType)) {
                    wkError = "S5K1";
                } else if ("EX".equals(dataType)) {
                    wkError = "S5EX";
                } else {
                    // Unlisted two-byte codes still become S5 plus the code, which
                    // settingTaskError sends to the generic S5 error activity.
                    wkError = "S5" + dataType;
                }
            }
        }
        // Only paths that did not return early reach here. An empty value marks success, and
        // onFinished checks for exactly that.
        errorCode = wkError;
    }

    /**
     * 受信データをクリアする。
     */
    private void clearResponseData() {
        // Also empties errorCode. The error-display helpers call this after settingTaskError has
        // already chosen the message, and markRunning calls it so each run starts with no leftover
        // code. The bytes are zero-filled before the array is dropped, so the reply content does
        // not stay in that array.
        this.errorCode = "";
        if (this.responseData != null) {
            // 内容を０クリアする。
            for (int i = 0; i < this.responseData.length; i++) {
                this.responseData[i] = 0;
            }
            this.responseData = null;
        }

    }

    /**
     * バイト配列から必要なデータを取得する。
     *
     * @param receiveData： 応答データ
     * @param startPosition： 開始位置
     * @param dataLength： 取得するデータの長さ
     * @return：取得したデータ
     */
    private String extractByte(byte[] receiveData, int startPosition,
                               int dataLength) {
        // Copies dataLength bytes starting at startPosition, decodes them as Shift-JIS, trims
        // spaces and turns a blank result into null. If startPosition + dataLength exceeds the
        // array length, the copy throws ArrayIndexOutOfBoundsException, so callers check lengths
        // first. For example, offset 2 and length 8 on a 14-byte reply read bytes 2 to 9.
        String result = null;

        byte[] resultByte = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            resultByte[i] = receiveData[i + startPosition];
        }
        try {
            result = (new String(resultByte, "Shift-JIS")).trim();
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is recorded in the shared errorCode as A999, as well as
            // returning null.
            errorCode = "A999";
            return null;
        }
        if (SecurityUtils.isNullOrEmpty(result)) {
            result = null;
        }

        return result;
    }

    /**
     * エラー画面表示設定
     */
    private void settingTaskError() {
        // Maps errorCode to a message resource and its argument list, then shows one screen
        // through showTaskErrorFragment, showTaskErrorActivity or showErrorActivity. Most branches
        // pass the screen name and/or the code as arguments, and B6 passes an empty list.
        ArrayList<String> list = new ArrayList<String>();

        // Session data is cleared for an empty code, S5K1 and A999, before any screen is chosen.
        if (SecurityUtils.isNullOrEmpty(errorCode)
                || "S5K1".equals(errorCode)
                || "A999".equals(errorCode)) {
            // SessionIDをクリアする
            TokenDataHelper.clearAllSessionData();
        }

        // An empty code is rewritten to A999 and handled by a recursive call, which clears the
        // session again and lands in the final else branch.
        if (SecurityUtils.isNullOrEmpty(errorCode)) {
            errorCode = "A999";
            settingTaskError();
            return;
        } else if ("A500".equals(errorCode)) {
            //HTTP通信エラー（レスポンスNull）
            list.add(errorCode);
            // A500 uses the communication-error message, with only the code as its argument.
            showTaskErrorFragment(
                    getString(R.string.SEH_ET3_A200), list,
                    false, false, false, false);
            return;
        } else if ("A501".equals(errorCode)) {
            // A501, A502 and A503 all share the same message, with the screen name and the code as
            // arguments.
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET2_A001), list,
                    false, false, false, false);
            return;
        } else if ("A502".equals(errorCode)) {
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET2_A001), list,
                    false, false, false, false);
            return;
        } else if ("A503".equals(errorCode)) {
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET2_A001), list,
                    false, false, false, false);
            return;
        } else if ("S5A1".equals(errorCode)) {
            //A1の場合
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_A001), list,
                    false, false, false, false);
            return;
        } else if ("S5A2".equals(errorCode)) {
            //A2の場合
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_A002), list,
                    false, false, false, false);
            return;
        } else if ("S5A3".equals(errorCode)) {
            //A3の場合
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_A002), list,
                    false, false, false, false);
            return;
        } else if ("S5A6".equals(errorCode)) {
            //A6の場合
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_A6), list,
                    false, false, false, false);
            return;
        } else if ("S5B5".equals(errorCode)) {
            //B5の場合
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_B5), list,
                    false, false, false, false);
            return;
        } else if ("S5B6".equals(errorCode)) {
            //B6の場合
            showTaskErrorFragment(
                    getString(R.string.FORMS60_MSG1), list,
                    false, false, false, false);
            return;
        } else if ("S5D1".equals(errorCode)) {
            //D1の場合
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_A001), list,
                    false, false, false, false);
            return;
        } else if ("S5D2".equals(errorCode)) {
            //D2の場合
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_A001), list,
                    false, false, false, false);
            return;
        } else if ("S5D4".equals(errorCode)) {
            //D4の場合
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_D4_2), list,
                    false, false, false, false);
            return;
        } else if ("S5E2".equals(errorCode)) {
            //E2の場合
            list.add(selectedToken.getName());
            // E2 takes the selected token's name as its argument instead of the code.
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_E2_3), list,
                    false, false, false, false);
            return;
        } else if ("S5E3".equals(errorCode)) {
            //E3の場合
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_E3), list,
                    false, false, false, false);
            return;
        } else if ("S5G1".equals(errorCode)) {
            //G1の場合
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_A001), list,
                    false, false, false, false);
            return;
        } else if ("S5H1".equals(errorCode)) {
            //H1の場合
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_H1), list,
                    false, false, false, false);
            return;
        } else if ("S5H2".equals(errorCode)) {
            //H2の場合
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET1_H2), list,
                    false, false, false, false);
            return;
        } else if ("S5H9".equals(errorCode)) {
            //H9の場合
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET2_A001), list,
                    false, false, false, false);
            return;
        } else if ("S5K1".equals(errorCode)) {
            //K1の場合
            String version = tabActivity.getAppObj().getAppVersion();
            // K1 needs the app version as its first argument. Without a version, it falls back to
            // A999 through a recursive call.
            if (SecurityUtils.isNullOrEmpty(version)) {
                errorCode = "A999";
                settingTaskError();
                return;
            }
            list.add(version);
            list.add(errorCode);
            // K1 opens an error Activity with the last three button flags true, while the fragment
            // branches pass all four as false.
            showTaskErrorActivity(
                    getString(R.string.SEH_ET1_K1), list,
                    false, true, true, true);
            return;
        } else if ("S5EX".equals(errorCode)) {
            //EXの場合
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorFragment(
                    getString(R.string.SEH_ET2_A001), list,
                    false, false, false, false);
            return;
        } else if (errorCode.startsWith("S5")) {
            list.add(getString(R.string.S60_TS_CHANGE_NAME));
            list.add(errorCode);
            showTaskErrorActivity(
                    getString(R.string.SEH_ET2_A001), list,
                    false, false, true, true);
            return;
        } else {
            // All remaining codes, A999 included, show the generic A999 activity with no
            // arguments. This branch does not call clearResponseData.
            showErrorActivity(
                    getResources().getString(R.string.SEH_ET6_A999),
                    null, false, false, true, true);
        }
    }

    /**
     * エラー画面(Activity)を表示する
     */
    private void showTaskErrorActivity(String message,
                                       ArrayList<String> argumentList, boolean yetNotReceived, boolean didNotReceive,
                                       boolean invalid, boolean registered) {
        // Zero-fills the reply bytes, empties errorCode and drops the task reference before the
        // inherited showErrorActivity displays the error.
        clearResponseData();
        transferTask = null;
        showErrorActivity(message, argumentList, yetNotReceived, didNotReceive,
                invalid, registered);
    }

    /**
     * エラー画面(Fragment)を表示する
     */
    private void showTaskErrorFragment(String message,
                                       ArrayList<String> argumentList, boolean yetNotReceived, boolean didNotReceive,
                                       boolean invalid, boolean registered) {
        // Does the same cleanup as showTaskErrorActivity, then shows the error as a fragment.
        clearResponseData();
        transferTask = null;
        // When the activity is not in the foreground, the message, arguments and four flags are
        // packed under errorMessage, messageArgument and the four Flg keys. For example, invalid
        // is stored as exitButtonFlg. The bundle is placed in the application intent for the
        // resume path instead of committing a transaction now.
        if (tabActivity.isForeground()) {
            showErrorFragment(message, argumentList, yetNotReceived,
                    didNotReceive, invalid, registered);
        } else {
            Bundle args = new Bundle();
            args.putString("errorMessage", message);
            args.putStringArrayList("messageArgument", argumentList);
            args.putBoolean("nextButtonFlg", yetNotReceived);
            args.putBoolean("updateButtonFlg", didNotReceive);
            args.putBoolean("exitButtonFlg", invalid);
            args.putBoolean("memoryClearFlg", registered);
            Intent nextIntent = tabActivity.getAppObj().getIntent();
            nextIntent.putExtra("resumeFragmnetTs", ErrorFragment.class);
            nextIntent.putExtra("bundleNameError", args);
            pendingResume = true;
            resumeTs = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The filter's action is this class's name, which is the action onFinished broadcasts.
        // Registration lasts until onDetach, so results sent while detached never reach this
        // receiver.
        IntentFilter intent = new IntentFilter(
                TsStartFragment.class.getName());
        LocalBroadcastManager.getInstance(tabActivity).registerReceiver(changeReceiver, intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.activity_splash,
                container, false);
        // The selected token is read once here, and the dialog, the task and the error messages
        // all use this reference.
        selectedToken = this.tabActivity.getAppObj().getSelectedTokenInfo();
        setTitleName(rootView, "");
        updateLayout(rootView);
        // If a TokenImportTask is already running, nothing new is started here, and onResume
        // reattaches the running one.
        NetworkRequest task = manager.findRunningTask(TokenImportTask.class);
        if (task == null) {
            // 実行中のタスクが無い場合

            if ("0".equals(selectedToken.getUseAuthMode())) {
                // Use-auth mode "0" asks for confirmation first. The dialog is posted to the main
                // looper, and while it is open the tabs are disabled and backKeyPressed is set.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tabActivity.backKeyPressed = true;
                        tabActivity.setTabEnabled(false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(null)
                                .setMessage(getResources().getString(
                                        R.string.FORMS63_MSG1))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.CANCEL_BUTTON),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Cancel returns to the tab at the head of the tabs
                                                // queue, or to tabIdOtp when that is empty, and then
                                                // re-enables tabs and clears backKeyPressed.
                                                String tab = tabActivity
                                                        .getTabsQueue().peek();
                                                if (!SecurityUtils.isNullOrEmpty(tab)) {
                                                    tabActivity.getTabHost()
                                                            .setCurrentTabByTag(tab);
                                                } else {
                                                    tabActivity.getTabHost()
                                                            .setCurrentTabByTag(
                                                                    "tabIdOtp");
                                                }
                                                tabActivity.backKeyPressed = false;
                                                tabActivity.setTabEnabled(true);
                                            }

                                        })
                                .setNegativeButton(getString(R.string.OK_BUTTON),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // OK keeps the tabs disabled, builds the request
                                                // URLs for the selected token and starts the task.
                                                // If building the URLs throws OtpException, the
                                                // generic A999 activity is shown and no task starts.
                                                tabActivity.setTabEnabled(false);

                                                Map<String, String> requestParams = null;
                                                try {
                                                    requestParams = TokenDataHelper
                                                            .refreshTokenUrls(tabActivity.getAppObj(), selectedToken);
                                                } catch (OtpException e) {
                                                    showErrorActivity(
                                                            getResources().getString(
                                                                    R.string.SEH_ET6_A999),
                                                            null, false, false, true, true);
                                                    return;
                                                }
                                                // The task is kept in the field so onPause can
                                                // dismiss its dialog and the result paths can clear
                                                // it.
                                                transferTask = new TokenImportTask(requestParams);
                                                transferTask.start();
                                            }
                                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
            } else {
                // Any other mode skips the server request. The OTP session is cleared, and the tab
                // moves to TsFragment when TS info exists, or to TsWaitFragment otherwise, each
                // with empty arguments.
                Fragment fragment = null;
                Bundle args = null;
                boolean ctfFlg = tabActivity.getAppObj()
                        .isExistTsInfo();
                // トークンセッション情報クリア
                TokenDataHelper.clearOtpSession();
                if (ctfFlg) {
                    fragment = new TsFragment();
                    args = new Bundle();
                } else {
                    fragment = new TsWaitFragment();
                    args = new Bundle();
                }
                fragment.setArguments(args);
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                transaction.replace(R.id.root_fragment, fragment,
                        "tabIdTs");
                transaction.commit();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Zero-fills any reply bytes still held when the fragment is destroyed.
        clearResponseData();
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(tabActivity)
                .unregisterReceiver(changeReceiver);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only the task's dialog is dismissed. The task itself keeps running, and onResume
        // reconnects to it.
        if (transferTask != null) {
            transferTask.dismissActiveDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 実行中のトークンインポート処理があれば再接続する
        NetworkRequest task = manager.findRunningTask(TokenImportTask.class);
        // A running task is found through manager, bound to the current activity and stored in
        // transferTask, with the tabs disabled.
        if (task != null) {
            tabActivity.setTabEnabled(false);
            transferTask = (TokenImportTask) task;
            transferTask.attachActivity(tabActivity);
        }
    }

    /**
     * TokenImportTask クラス
     */
    public class TokenImportTask extends NetworkRequest {

        /**
         * Holds the OTP generated for this request.
         */
        String otpCode;

        /**
         * URL map produced by refreshTokenUrls, checked for completeness before any request is
         * sent.
         */
        Map<String, String> requestParams;

        public TokenImportTask(Map<String, String> requestParams) {
            // Binds the request to the hosting tab activity.
            super(TsStartFragment.this.tabActivity);
            this.requestParams = requestParams;
        }

        @Override
        protected Throwable doInBackground(Void... arg0) {
            // Builds and sends the change request, then parses the reply through acceptTsChange.
            // Outcomes go into the outer fragment's fields, and only an unexpected Throwable is
            // returned for onFinished to forward.
            try {
                // An incomplete URL map returns an OtpException without sending anything, and the
                // receiver turns that into A999.
                if (TokenDataHelper.isUrlMapIncomplete(requestParams)) {
                    return new OtpException();
                }
                // Stored in the outer field so the finally block and markRunning can release it.
                tokenResponse = new ServerUrlConfig(requestParams);

                // TokenOtPを取得する
                AndroidSecurIDLib library = new AndroidSecurIDLib(tabActivity);
                this.otpCode = library.getOtp(
                        selectedToken.getSerialNumber(), new byte[]{}).getOtp();

                //デバイスIDを取得する
                deviceId = TokenDataHelper.getDeviceId();

                // 現在の時刻を取得する
                String curtime = SecurityUtils.getTokyoTimestamp();

                // リクエストデータ送信準備
                HashMap<String, String> requestData = new HashMap<String, String>();
                requestData.put("type",
                        "13");
                requestData.put(
                        "serial",
                        selectedToken.getSerialNumber().replaceFirst("0*", ""));
                requestData.put("tokencode", this.otpCode);
                requestData.put("deviceid", deviceId);
                requestData.put("curtime", curtime);

                // FAIL records A500, and CANCEL leaves errorCode unchanged. Any other result is
                // parsed, unless the task was cancelled in the meantime.
                NetworkRequest.Result state = requestWithParams(tokenResponse,
                        requestData);
                switch (state) {
                    case FAIL:
                        errorCode = "A500";
                        return null;
                    case CANCEL:
                        return null;
                    default:
                        if (isCancelled()) {
                            return null;
                        } else {
                            acceptTsChange(tokenResponse.getInputStream());
                            return null;
                        }
                }
            } catch (Throwable e) {
                return e;
            } finally {
                // The response connection is released on every exit path, after acceptTsChange has
                // already copied the reply into responseData.
                if (tokenResponse != null) {
                    tokenResponse.release();
                }
            }
        }

        @Override
        protected void onFinished(Throwable error) {
            // Only a run with no Throwable and an empty code installs the new token. The empty
            // first branch goes straight to the broadcast.
            super.onFinished(error);

            if (error != null || !SecurityUtils.isNullOrEmpty(errorCode)) {
            } else {
                try {
                    // APIの応答結果を分析
                    // 戻り値"OK" （2Byte）
                    // 新証明書期限日情報 （8Byte）
                    // 新証明書データ （残り）
                    Date newExpireData = SecurityUtils.parseDateStrict(extractByte(responseData,
                            2, 8));
                    String newCertif = extractByte(responseData,
                            10, responseData.length
                                    - 10);

                    // The decoded certificate is written to a .rsats file in the app's data
                    // directory, named by a millisecond timestamp, because the SDK imports tokens
                    // from a file path.
                    byte[] decodeBytes = Base64.decode(newCertif,
                            Base64.DEFAULT);
                    String receiveTokenPath = SecurityUtils
                            .getTokyoTimestampMillis() + ".rsats";
                    receiveTokenPath = tabActivity.getApplicationInfo().dataDir
                            + File.separator + receiveTokenPath;

                    // tokenデータを保存先のパスを指定
                    FileUtils.saveFile(receiveTokenPath, decodeBytes);

                    // ファイルからトークンインポートする
                    AndroidSecurIDLib library = new AndroidSecurIDLib(
                            tabActivity);
                    // トークンインポート処理 1、旧シードファイルを削除する。
                    library.deleteToken(String.valueOf(selectedToken
                            .getSerialNumber()));
                    // 2、インポートシードファイルのインポート処理を行う
                    String serialNumber = library.importTokenFromFile(
                            receiveTokenPath, new byte[]{});
                    // The old token was deleted before the import, and the file is removed after
                    // the import, with OtpException from the delete ignored.
                    try {
                        FileUtils.deleteFile(receiveTokenPath);
                    } catch (OtpException e) {
                        // nothing
                    }
                    //  チェック開始日を更新する。
                    int nCtfCheckStartDays = tabActivity.getResources()
                            .getInteger(R.integer.CTF_CHECK_START_DAYS);
                    // A negative setting records A999 for the receiver, and the update below still
                    // runs.
                    if (nCtfCheckStartDays < 0) {
                        errorCode = "A999";
                    }
                    //  トークン情報を更新する。
                    TokenInfo token = TokenDataHelper.getTokenDetail(selectedToken
                            .getId());
                    // The new record copies the stored token's fields but replaces the expiry, the
                    // serial returned by the import, the certificate text and the device ID. It
                    // sets use-auth mode to "1" and clears ctf.
                    TokenInfo updateInfo = new TokenInfo();
                    updateInfo.setId(token.getId());
                    updateInfo.setServiceId(token.getServiceId());
                    updateInfo.setName(token.getName());
                    updateInfo.setPinMode(token.getPinMode());
                    updateInfo.setCtf(null);
                    updateInfo.setExpirationDate(newExpireData);
                    updateInfo.setCtfFlg(token.getCtfFlg());
                    updateInfo.setResynchAuthFlg(token.getResynchAuthFlg());
                    updateInfo.setSerialNumber(serialNumber);
                    // Check start date is the expiry minus the configured days in milliseconds.
                    // With 30 days that is 30 × 86400000 = 2,592,000,000 ms earlier, and the L
                    // suffix keeps the product in long arithmetic.
                    updateInfo.setCtfUpdateCheckStartDate(new Date(newExpireData
                            .getTime()
                            - (nCtfCheckStartDays * 86400000L)));
                    updateInfo.setBrokenDataFlg(token.getBrokenDataFlg());
                    updateInfo.setBeginDate(token.getBeginDate());
                    updateInfo.setProvideAuthMode(token.getProvideAuthMode());
                    updateInfo.setUseAuthMode("1");
                    updateInfo.setMessageDisplayDate(token
                            .getMessageDisplayDate());
                    updateInfo.setRsats(newCertif.toCharArray());
                    updateInfo.setDeviceId(deviceId);
                    updateInfo.setCustomName(token.getCustomName());
                    updateInfo.setRasUrl(token.getRasUrl());
                    updateInfo.setImgUrl(token.getImgUrl());
                    updateInfo.setRasUrlDR(token.getRasUrlDR());
                    updateInfo.setImgUrlDR(token.getImgUrlDR());
                    updateInfo.setDRFlgUrl(token.getDRFlgUrl());
                    updateInfo.setUiInfo(token.getUiInfo());
                    updateInfo.setPicList(token.getPicList());
                    updateInfo.setInquiryInfo(token.getInquiryInfo());
                    updateInfo.setBiometricsInfo(token.getBiometricsInfo());
                    updateInfo.setBiometricsServiceInfo(token.getBiometricsServiceInfo());
                    updateInfo.setCustomMessageList(token.getCustomMessageList());

                    // The record is saved, the old object destroyed, and the app object pointed at
                    // the updated record before switchToUpdateToken.
                    TokenDataHelper.saveToken(updateInfo, (char[]) null);
                    token.destroy();

                    tabActivity.getAppObj().setUpdateTokenInfo(updateInfo);
                    TokenDataHelper.switchToUpdateToken();
                } catch (ParseException e) {
                    errorCode = "A999";
                } catch (SecurIDLibException e) {
                    errorCode = "A999";
                } catch (OtpException e) {
                    errorCode = "A999";
                }
            }
            // The outcome, including any Throwable and the final errorCode, is broadcast from the
            // main looper to changeReceiver, and tsChangedFlg is always true here.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(TsStartFragment.class.getName());
                    intent.putExtra("tsChangedFlg", true);
                    intent.putExtra("ChangeFragmentIntentThrowable", error);
                    intent.putExtra("ChangeFragmentIntentErrorCode", errorCode);
                    LocalBroadcastManager.getInstance(tabActivity).sendBroadcast(intent);
                }
            });
            // Cleared here as well as in the receiver, so onPause stops referring to a finished
            // task.
            transferTask = null;
        }

        @Override
        protected void markRunning() {
            super.markRunning();
            // Each run starts with an empty errorCode and no reply bytes, and any response
            // connection left from an earlier run is released and forgotten.
            clearResponseData();

            if (tokenResponse != null) {
                tokenResponse.release();
                tokenResponse = null;
            }
        }
    }
}
