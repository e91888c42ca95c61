/*
 * Shows a screen for changing the PIN of the selected token, checks three entries, and sends the
 * change to a server on a background task. processRun validates the input, stores the current and
 * new PIN as UTF-8 bytes in fields, refreshes the server URLs and starts PinChangeTask. The task's
 * doInBackground sends the request, and acceptPinChange turns the reply into either a stored new
 * PIN or an errorCode. onFinished wipes the byte fields and posts a local broadcast on the main
 * thread. resultReceiver, registered in onAttach, turns that broadcast into an error display
 * through settingTaskError or a switch to CompleteChangePinFragment. The UI thread and the task
 * share errorCode, serverConnection and the PIN byte fields, while onPause and onResume keep typed
 * text in the app intent and reattach a running task.
 */
package jp.co.renriza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.security.util.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.biometrics.NetworkRequest;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.MessageFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

public class ChangePinFragment extends BaseFragment {

    /**
     * Task in flight: set by processRun or reattached in onResume, and set back to null in
     * onFinished and on a successful broadcast.
     */
    private PinChangeTask pinChangeTask;
    /**
     * Result code shared between the task and the UI. markRunning resets it to "", doInBackground
     * and acceptPinChange set it on failure, and the broadcast carries it back; a null or empty
     * value is read as success.
     */
    private String errorCode;
    /**
     * Connection for the current request; released in doInBackground's finally block, and again if
     * still held when markRunning runs.
     */
    private ServerUrlConfig serverConnection;
    /**
     * Backing buffers passed to maskViewEditText for the three input fields; onCreateView empties
     * them before restoring saved text.
     */
    private StringBuilder currentPinBuffer = new StringBuilder();
    private StringBuilder newPinBuffer = new StringBuilder();
    private StringBuilder confirmPinBuffer = new StringBuilder();
    /**
     * UTF-8 bytes of the current and new PIN, filled by processRun just before the task starts and
     * zeroed, then set to null, by clearData.
     */
    private byte[] currentPinBytes;
    private byte[] newPinBytes;
    /**
     * Token selected in the app object when the view is created; supplies the serial number for
     * the request and the displayed name.
     */
    private TokenInfo tokenInfo;

    /**
     * Receives the broadcast posted by PinChangeTask.onFinished. It is registered in onAttach and
     * unregistered in onDetach, so results sent while detached are not received here.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Throwable throwable;
            // Any throwable from the task overrides a server code, so a thrown exception shows as
            // "A999" even if errorCode was already "A100".
            throwable = (Throwable) intent.getSerializableExtra("ChangeFragmentIntentThrowable");
            errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
            if (null != throwable) {
                errorCode = "A999";
            }
            if (!SecurityUtils.isNullOrEmpty(errorCode)) {
                settingTaskError();
                return;
            }

            // Success path: drops the task reference and wipes the PIN bytes before navigating.
            pinChangeTask = null;
            clearData();
            // The completion screen is committed only while the activity is in the foreground;
            // otherwise its class is put into the app intent and both resume flags are raised.
            if (tabActivity.isForeground()) {
                CompleteChangePinFragment frag = new CompleteChangePinFragment();
                FragmentTransaction trmsTransaction = getFragmentManager().beginTransaction();
                trmsTransaction.replace(R.id.root_fragment, frag, "tabIdSetting");
                trmsTransaction.commit();
            } else {
                Intent resumeIntent = tabActivity.getAppObj().getIntent();
                resumeIntent.putExtra("resumeFragmnetSetting", CompleteChangePinFragment.class);
                ChangePinFragment.this.pendingResume = true;
                ChangePinFragment.this.resumeSetting = true;
            }
        }
    };

    /* ****************************************************************************************** */
    /*   インナークラス                                                                             */
    /* ****************************************************************************************** */

    /**
     * 暗証番号変更要求を実行するタスク。
     *
     */
    public class PinChangeTask extends NetworkRequest {
        /**
         * Server URL map from TokenDataHelper.refreshTokenUrls; checked for completeness before
         * any connection is made.
         */
        Map<String, String> params;

        public PinChangeTask(Map<String, String> params) {
            super(tabActivity);
            this.params = params;
        }

        @Override
        protected Throwable doInBackground(Void... params) {

            try {
                // サーバのURLが不完全な場合、失敗。
                if (TokenDataHelper.isUrlMapIncomplete(this.params)) {
                    return new OtpException();
                }

                // Kept in the outer field rather than a local, so the finally block below and
                // markRunning can release it.
                serverConnection = new ServerUrlConfig(this.params);

                // Every value is URL-encoded as Shift-JIS; digit-only PINs pass through unchanged,
                // e.g. "1234" stays "1234".
                String type = URLEncoder.encode("2", "Shift-JIS");
                // replaceFirst("0*", "") strips leading zeros: serial "00012345" becomes "12345",
                // while "12345" only matches the empty prefix and stays the same.
                String serial = URLEncoder.encode(tokenInfo.getSerialNumber().replaceFirst("0*", ""), "Shift-JIS");
                // Rebuilds Strings from the byte fields, so processRun must have set them first; a
                // null field throws here and the catch returns that throwable.
                String currentPinEnc = URLEncoder.encode(new String(currentPinBytes, "UTF-8"), "Shift-JIS");
                String newPinBytesEnc = URLEncoder.encode(new String(newPinBytes, "UTF-8"), "Shift-JIS");
                int resultOrdinal = requestWithValue(serverConnection,
                        "?type=" + type + "&serial=" + serial + "&pin=" + currentPinEnc + "&newpin=" + newPinBytesEnc)
                        .ordinal();
                // 通信結果に応じて分岐
                switch (resultOrdinal) {
                    // Ordinal 1 records "A100" and ends with no throwable; ordinal 2 returns
                    // without setting a code; any other ordinal goes on to read the response.
                    case 1:
                        errorCode = "A100";
                        return null;

                    case 2:
                        return null;

                    default:
                        break;
                }
                // A cancel flag set by onPause stops the task before the response is parsed, so no
                // PIN is stored; the finally block still releases the connection.
                if (isCancelled()) {
                    return null;
                }
                acceptPinChange(serverConnection.getInputStream());
            } catch (Throwable e) {
                return e;
            } finally {
                if (null != serverConnection) {
                    serverConnection.release();
                }
            }
            return null;
        }

        @Override
        protected void onFinished(Throwable throwable) {
            super.onFinished(throwable);
            // Runs after doInBackground: clears the task reference and wipes the PIN bytes, then
            // posts to the main looper so the receiver can touch views.
            pinChangeTask = null;
            clearData();
            // メインスレッドで結果を通知する
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // The action is this fragment's class name, which matches the IntentFilter
                    // registered in onAttach.
                    Intent resultIntent = new Intent(ChangePinFragment.class.getName());
                    resultIntent.putExtra("ChangeFragmentIntentThrowable", throwable);
                    resultIntent.putExtra("ChangeFragmentIntentErrorCode", errorCode);
                    LocalBroadcastManager.getInstance(tabActivity)
                            .sendBroadcast(resultIntent);
                }
            });
        }

        @Override
        protected void markRunning() {
            super.markRunning();
            // Clears any code left from an earlier run, so an old failure is not reported for this
            // request.
            errorCode = "";
            if (serverConnection != null) {
                serverConnection.release();
                serverConnection = null;
            }
        }
    }

    /**
     * 暗証番号変更要求が完了した後の画面。
     *
     */
    public static class CompleteChangePinFragment extends MessageFragment {

        @Override
        protected String getMainBtnName() {
            return getString(R.string.BACK_SETTING_BUTTON);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.FORMS15_MSG1);
        }

        @Override
        protected String getServiceName() {
            // The service name comes from the token currently selected in the app object, not from
            // the token held by the outer fragment.
            return tabActivity.getAppObj().getSelectedTokenInfo().getNameAddCustomName();
        }

        @Override
        protected String getTitleName() {
            return getString(R.string.S15_NAME);
        }

        @Override
        protected String getTitleLeftBtnName() {
            // Both title buttons get no name; the left click handler below does nothing, and the
            // right one opens the manual page.
            return null;
        }

        @Override
        protected String getTitleRightBtnName() {
            return null;
        }

        @Override
        protected void onClickForMainBtn(View view) {
            // The shared backKeyPressed flag blocks repeated taps: the first tap sets it and
            // disables the tabs, and later taps return at once.
            if (tabActivity.backKeyPressed) {
                return;
            }
            tabActivity.backKeyPressed = true;
            tabActivity.setTabEnabled(false);
            // Returns to the settings screen with an empty argument bundle, in the same container
            // and under the same tag as the completion screen.
            Fragment frag = new SettingFragment();
            Bundle bundle = new Bundle();
            frag.setArguments(bundle);
            FragmentTransaction trmsTransaction = getFragmentManager().beginTransaction();
            trmsTransaction.replace(R.id.root_fragment, frag, "tabIdSetting");
            trmsTransaction.commit();
        }

        @Override
        protected void onClickForTitileLeftBtn(View view) {
            // pass through
        }

        @Override
        protected void onClickForTitileRightBtn(View view) {
            if (tabActivity.backKeyPressed) {
                return;
            }
            tabActivity.backKeyPressed = true;
            tabActivity.setTabEnabled(false);
            final String MENU_URL = getString(R.string.MANUAL_URL_S15);
            try {
                openBrowser(MENU_URL);
            } catch (OtpException e) {
                // If the browser cannot be opened, all session data is cleared and the generic
                // error screen is shown.
                TokenDataHelper.clearAllSessionData();
                showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            }
            return;
        }
    }

    /* ****************************************************************************************** */
    /*   処理                                                                                   */
    /* ****************************************************************************************** */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The filter action matches the one onFinished sends, so only this fragment's task results
        // reach resultReceiver.
        IntentFilter intentFilter = new IntentFilter(ChangePinFragment.class.getName());
        LocalBroadcastManager.getInstance(tabActivity)
                .registerReceiver(resultReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(resultReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Builds the form: title buttons, send button, three masked PIN fields and the service
        // name; then restores saved text and applies margins.
        rootView = inflater.inflate(R.layout.activity_change_pin, container, false);
        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.S12_linear_layout);

        // TokenInfoの取得
        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();

        // 左ボタン
        getTitleLeftBtnForBack(rootView);

        // 右ボタン
        View titileRightBtn = getTitileRightBtnForManual(rootView);
        titileRightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same double-tap guard as the send button; the keyboard is closed and focus moved
                // to the layout before the browser opens.
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);

                tabActivity.closeSoftKeyboad();
                layout.requestFocus();
                final String MENU_URL = getString(R.string.MANUAL_URL_S12);
                try {
                    openBrowser(MENU_URL);
                } catch (OtpException e) {
                    TokenDataHelper.clearAllSessionData();
                    showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                }
            }
        });

        // 送信ボタン
        final Button btnSend = (ButtonForImage) rootView.findViewById(R.id.S12_btn_send);
        btnSend.setText(getResources().getString(R.string.SUBMIT_BUTTON));
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The guard is set before processRun runs; processRun's boolean result is not used
                // here.
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);

                tabActivity.closeSoftKeyboad();
                layout.requestFocus();
                processRun(view);
            }
        });

        // ヘッダ　画面名
        setTitleName(rootView, getString(R.string.S12_NAME));

        // サービス名
        TextView serviceNameText = (TextView) rootView.findViewById(R.id.S12_tv_service_name);
        serviceNameText.setText(tokenInfo.getNameAddCustomName());

        // 暗証番号
        final EditText currentPinEditText = maskViewEditText(R.id.S12_et_current_pin,
                currentPinBuffer);
        currentPinEditText.setOnClickListener(new View.OnClickListener() { 
            @Override public void onClick(View view) {
                // Tapping any PIN field hides the tab bar.
                tabActivity.setTabView(View.GONE); 
                }
        });

        // 新しい暗証番号
        final EditText newPinEditText = maskViewEditText(R.id.S12_et_new_pin, newPinBuffer);
        newPinEditText.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                tabActivity.setTabView(View.GONE); }
        });

        // 新しい暗証番号(確認用)
        final EditText confirmPinEditText = maskViewEditText(
                R.id.S12_et_new_conf_pin, confirmPinBuffer);
        confirmPinEditText.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                tabActivity.setTabView(View.GONE); }
        });

        confirmPinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isHandled = false;
                // Only the IME Done action submits. If the guard is already set, returning true
                // consumes the key without starting a second request; otherwise processRun's
                // result tells the editor whether the action was handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (tabActivity.backKeyPressed) {
                        return true;
                    }
                    tabActivity.backKeyPressed = true;
                    tabActivity.setTabEnabled(false);

                    tabActivity.closeSoftKeyboad();
                    layout.requestFocus();
                    isHandled = processRun(rootView);
                }
                return isHandled;
            }
        });

        // 残骸が残らなうよう念のためバッファクリア
        currentPinBuffer.delete(0, currentPinBuffer.length());
        newPinBuffer.delete(0, newPinBuffer.length());
        confirmPinBuffer.delete(0, confirmPinBuffer.length());

        // 値をIntentから取得
        Intent intent = tabActivity.getAppObj().getIntent();
        // Restores text saved by onPause, using the view ids converted to strings as keys.
        currentPinEditText.setText(intent.getStringExtra(String.valueOf(R.id.S12_et_current_pin)));
        newPinEditText.setText(intent.getStringExtra(String.valueOf(R.id.S12_et_new_pin)));
        confirmPinEditText.setText(intent.getStringExtra(String.valueOf(
                R.id.S12_et_new_conf_pin)));

        // 文言色変更処理
        settingFontColor(layout);

        // 画面の表示を更新
        updateLayout(rootView);
        // Applies level-1 margins to the service name and level-2 margins to each label, field and
        // the send button.
        tabActivity.setLayoutMarginWidthLevel1(serviceNameText, true, false);
        tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S12_tv_current_pin), false, false);
        tabActivity.setLayoutMarginWidthLevel2(currentPinEditText, false, false);
        tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S12_tv_new_pin), false, false);
        tabActivity.setLayoutMarginWidthLevel2(newPinEditText, false, false);
        tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S12_tv_new_conf_pin), false, false);
        tabActivity.setLayoutMarginWidthLevel2(confirmPinEditText, false, false);
        tabActivity.setLayoutMarginWidthLevel2(btnSend, false, true);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only sets the cancel flag; doInBackground checks it after the request returns and then
        // skips parsing the response.
        if (null != pinChangeTask) {
            pinChangeTask.setCancelled(true);
        }

        // Saves the three fields' text into the app intent under the view-id keys read back in
        // onCreateView; skipped when the app object has no intent.
        Intent intent = tabActivity.getAppObj().getIntent();
        if (intent != null) {
            // 保持する値をIntentに詰める
            EditText currentPinEditText = (EditText) rootView.findViewById(R.id.S12_et_current_pin);
            intent.putExtra(String.valueOf(R.id.S12_et_current_pin),
                    currentPinEditText.getText().toString());
            EditText newPinEditText = (EditText) rootView.findViewById(R.id.S12_et_new_pin);
            intent.putExtra(String.valueOf(R.id.S12_et_new_pin),
                    newPinEditText.getText().toString());
            EditText confirmPinEditText = (EditText) rootView.findViewById(
                    R.id.S12_et_new_conf_pin);
            intent.putExtra(String.valueOf(R.id.S12_et_new_conf_pin),
                    confirmPinEditText.getText().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A task still running from before this fragment was recreated is found by its class and
        // attached to the current activity.
        PinChangeTask pinChangeTaskTmp = manager.findRunningTask(PinChangeTask.class);
        if (null != pinChangeTaskTmp) {
            pinChangeTask = pinChangeTaskTmp;
            pinChangeTask.attachActivity(tabActivity);
        }
    }

    /**
     * Writes 0 into each PIN byte before dropping the reference, so the array no longer holds the
     * digits; does nothing for a field that is already null.
     */
    private void clearData() {
        // 秘密情報を消去
        if (null != currentPinBytes) {
            for (int i = 0; i < currentPinBytes.length; i++) {
                currentPinBytes[i] = 0;
            }
            currentPinBytes = null;
        }
        if (null != newPinBytes) {
            for (int i = 0; i < newPinBytes.length; i++) {
                newPinBytes[i] = 0;
            }
            newPinBytes = null;
        }
    }

    /**
     * 暗証番号の認証と変更要求を処理する。
     *
     * 戻り値: 非同期処理を開始した場合はtrue。 falseの場合は、エラーが表示され、
     * ユーザによるアクションを促す状態。
     */
    private boolean processRun(View view) {

        String currentPinString = "";
        String newPinString = "";
        String confirmPinString = "";

        currentPinString = ((EditText) rootView.findViewById(R.id.S12_et_current_pin)).getText().toString();
        newPinString = ((EditText) rootView.findViewById(R.id.S12_et_new_pin)).getText().toString();
        confirmPinString = ((EditText) rootView.findViewById(R.id.S12_et_new_conf_pin)).getText().toString();

        // Each entry must be 4 to 8 ASCII digits, and the new PIN must equal the confirmation. For
        // example, "1234"/"5678"/"5678" passes, while "123", "123456789", or "5678" confirmed as
        // "5679" fails. Any failure shows one dialog with code "A912" and starts no task.
        if (SecurityUtils.isNullOrEmpty(currentPinString)
                || !currentPinString.matches("^[0-9]{4,8}$")
                || SecurityUtils.isNullOrEmpty(newPinString)
                || !newPinString.toString().matches("^[0-9]{4,8}$")
                || SecurityUtils.isNullOrEmpty(confirmPinString)
                || !confirmPinString.matches("^[0-9]{4,8}$")
                || !newPinString.equals(confirmPinString)) {
            ArrayList<String> args = new ArrayList<String>();
            args.add("A912");
            String strMessage = getResources().getString(R.string.SEH_ET5_A001);
            showErrorDialog(strMessage, args);
            return false;
        }

        try {
            // PINをバイト列で保持
            currentPinBytes = currentPinString.getBytes("UTF-8");
            newPinBytes = newPinString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false,
                    true, true);
            return false;
        }

        // 更新されたサーバのURLを取り出す。
        Map<String, String> updated;
        try {
            // Fresh URLs come from TokenDataHelper; an OtpException shows the error screen before
            // any task is created.
            updated = TokenDataHelper.refreshTokenUrls(
                    tabActivity.getAppObj(), tokenInfo);
        } catch (OtpException e) {
            showErrorActivity(getResources()
                    .getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return false;
        }

        // doInBackground reads currentPinBytes, newPinBytes and tokenInfo from this fragment, so
        // all three are set before start.
        pinChangeTask = new PinChangeTask(updated);
        pinChangeTask.start();

        return true;
    }

    /**
     * Runs on the task thread after a normal request result. It sets errorCode for every outcome
     * except "OK", where the new PIN bytes are passed to the app object.
     */
    private void acceptPinChange(InputStream stream) {
        if (stream == null) {
            // A missing response stream is recorded as "A100".
            errorCode = "A100";
            return;
        }

        byte[] buffer = null;
        try {
            String respose = TokenDataHelper.readStreamAsString(stream);
            buffer = respose.getBytes("Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            errorCode = "A999";
            return;
        } catch (IOException e) {
            errorCode = "A999";
            return;
        }

        // The reply must be exactly two bytes in Shift-JIS: "A" gives "A101", a three-byte reply
        // gives "A103", and "OK" or a two-letter code goes on.
        if (buffer.length < 2) {
            errorCode = "A101";
            return;
        }
        if (buffer.length > 2) {
            // OK相当のテキスト長より長い場合はエラーとする。
            errorCode = "A103";
            return;
        }

        String text = null;
        try {
            text = new String(buffer, "Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            errorCode = "A999";
            return;
        }

        // Listed two-letter replies map to "S1" plus the reply; any other two-byte reply reaches
        // the final branch with the same prefix, e.g. "Z9" becomes "S1Z9".
        if ("OK".equals(text)) {
            tabActivity.getAppObj().setPin(newPinBytes);
        } else if ("A1".equals(text)) {
            errorCode = "S1A1";
            return;
        } else if ("A2".equals(text)) {
            errorCode = "S1A2";
            return;
        } else if ("A3".equals(text)) {
            errorCode = "S1A3";
            return;
        } else if ("A4".equals(text)) {
            errorCode = "S1A4";
            return;
        } else if ("A5".equals(text)) {
            errorCode = "S1A5";
            return;
        } else if ("A6".equals(text)) {
            errorCode = "S1A6";
            return;
        } else if ("C2".equals(text)) {
            errorCode = "S1C2";
            return;
        } else if ("D2".equals(text)) {
            errorCode = "S1D2";
            return;
        } else if ("E2".equals(text)) {
            errorCode = "S1E2";
            return;
        } else if ("E3".equals(text)) {
            errorCode = "S1E3";
            return;
        } else if ("G1".equals(text)) {
            errorCode = "S1G1";
            return;
        } else if ("K1".equals(text)) {
            errorCode = "S1K1";
            return;
        } else if ("EX".equals(text)) {
            errorCode = "S1EX";
            return;
        } else {
            errorCode = "S1" + text;
            return;
        }
    }

    /**
     * Picks a message resource and argument list for errorCode. Most codes show a dialog with
     * either [screen name, code] or just [code]; "S1K1", unlisted "S1" codes and everything else
     * open the error activity instead.
     */
    public void settingTaskError() {
        // エラーコードに応じたエラー表示
        Resources resources = getResources();
        String s12name = resources.getString(R.string.S12_NAME);

        String strMessage = "";
        ArrayList<String> args = new ArrayList<String>();
        // errorCode is used as a non-null string; the shown callers reach this method only with a
        // non-empty value, and startsWith below would throw on null.
        if ("A100".equals(errorCode)) {
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET3_A100);
            showErrorDialog(strMessage, args);
        } else if ("A101".equals(errorCode)) {
            args.add(s12name);
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET2_A001);
            showErrorDialog(strMessage, args);
        } else if ("A103".equals(errorCode)) {
            args.add(s12name);
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET2_A001);
            showErrorDialog(strMessage, args);
        } else if ("S1A1".equals(errorCode)) {
            args.add(s12name);
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET1_A001);
            showErrorDialog(strMessage, args);
        } else if ("S1A2".equals(errorCode)) {
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET1_A002);
            showErrorDialog(strMessage, args);
        } else if ("S1A3".equals(errorCode)) {
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET1_A002);
            showErrorDialog(strMessage, args);
        } else if ("S1A4".equals(errorCode)) {
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET1_A4);
            showErrorDialog(strMessage, args);
        } else if ("S1A5".equals(errorCode)) {
            args.add(s12name);
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET1_A001);
            showErrorDialog(strMessage, args);
        } else if ("S1A6".equals(errorCode)) {
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET1_A6);
            showErrorDialog(strMessage, args);
        } else if ("S1C2".equals(errorCode)) {
            args.add(errorCode);
            String erroMessage = resources.getString(R.string.SEH_ET1_C2);
            showErrorDialog(erroMessage, args);
            return;
        } else if ("S1D2".equals(errorCode)) {
            args.add(s12name);
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET1_A001);
            showErrorDialog(strMessage, args);
        } else if ("S1E2".equals(errorCode)) {
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET1_E2_2);
            showErrorDialog(strMessage, args);
        } else if ("S1E3".equals(errorCode)) {
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET1_E3);
            showErrorDialog(strMessage, args);
        } else if ("S1G1".equals(errorCode)) {
            args.add(s12name);
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET1_A001);
            showErrorDialog(strMessage, args);
        } else if ("S1K1".equals(errorCode)) {
            // "S1K1" needs the app version as the first argument. If the version is empty, the
            // code is rewritten to "A999" and the method calls itself once, which lands in the
            // final branch.
            String appVersion = tabActivity.getAppObj().getAppVersion();
            if (SecurityUtils.isNullOrEmpty(appVersion)) {
                errorCode = "A999";
                settingTaskError();
                return;
            }

            args.add(appVersion);
            args.add(errorCode);
            showErrorActivity(getString(R.string.SEH_ET1_K1), args, false, true, true, true);
            return;
        } else if ("S1EX".equals(errorCode)) {
            args.add(s12name);
            args.add(errorCode);
            strMessage = resources.getString(R.string.SEH_ET2_A001);
            showErrorDialog(strMessage, args);
        } else if (errorCode.startsWith("S1")) {
            args.add(s12name);
            args.add(errorCode);
            String errorMessage = getString(R.string.SEH_ET2_A001);
            showErrorActivity(errorMessage, args, false, false, true, true);
            return;
        } else {
            // その他のエラー：A999
            String erroMessage = resources.getString(R.string.SEH_ET6_A999);
            // Covers "A999" from thrown exceptions or encoding failures, and any code not matched
            // above; no arguments are passed.
            showErrorActivity(erroMessage, null, false, false, true, true);
            return;
        }
    }
}
