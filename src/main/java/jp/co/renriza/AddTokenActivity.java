/*
 * Validates a service ID, user ID and password typed into a form, then runs a background
 * RequestTask that sends them with a device ID and timestamp. The task parses the fixed-width
 * Shift-JIS reply into a TokenInfo, downloads its pictures and imports the token with
 * AndroidSecurIDLib. Results pass between the UI thread, the task and the callbacks through shared
 * fields: errorCode, serverErrorDetail, responseBytes, tokenInfo and serverConnection. If the task
 * ends with an empty errorCode, onFinished hands the parsed token to
 * SecurityUtils.requestBiometricsInfo; otherwise settingTaskError turns the code into a dialog or
 * an error screen. The LoginResultListener callbacks finish the flow: success stores the token and
 * opens AddTokenCompActivity, and error deletes the imported token and reports the code. Form
 * values are written to the application's shared Intent in onPause and read back in onCreate.
 */
package jp.co.renriza;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.security.util.SecurityUtils;
import jp.co.renriza.auth.LoginResultListener;
import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.BiometricsUseInfo;
import jp.co.renriza.bean.CustomMessageInfo;
import jp.co.renriza.bean.InquiryInfo;
import jp.co.renriza.bean.PictureInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.bean.UiInfo;
import jp.co.renriza.biometrics.GetBiometricsInfoTask;
import jp.co.renriza.biometrics.NetworkRequest;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.MessageActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.TokenInfoValidator;
import jp.co.renriza.utils.FileUtils;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

/**
 * S24対応クラス(トークン追加)。
 *
 */
public class AddTokenActivity extends BaseActivity implements LoginResultListener {


    /** トークン情報。 */
    private TokenInfo tokenInfo;

    /** 入力文字列のバッファ。. */
    private StringBuilder passwordBuffer = new StringBuilder();
    /** サービスID。. */
    private String serviceId;
    /** ユーザーID。. */
    private String userId;
    /** パスワード。. */
    private String password;
    /** チェックボックスの状態。. */
    private boolean checkboxChecked;
    /** デバイスID。. */
    private String deviceId;
    /** レスポンス([OK]～)。. */
    private byte[] responseBytes;
    /** エラーコード。. */
    private String errorCode;
    /** サーバエラー詳細。. */
    private String serverErrorDetail;
    /** リクエスト実行タスク。. */
    private RequestTask task;

    /** InputMethodManager。. */
    private InputMethodManager inputMethodManager;
    /** レイアウト。. */
    private LinearLayout linearLayout;


    /** 認証設定。 */
    private BiometricsLimitInfo limitInfo;

    /** 接続先設定。 */
    private ServerUrlConfig serverConnection;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_token);

        //IMMの取得
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // This layout supplies the window token for hiding the soft keyboard. It is also the
        // neutral view that takes focus after a button press, so that no edit field keeps the
        // cursor.
        linearLayout = (LinearLayout) findViewById(R.id.S24_linear_layout);

        // タイトル周辺のレイアウトを設定
        setTitleName(getString(R.string.S24_NAME));
        // navi
        getTitileRightBtnForManual().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                //ボタン連打抑止
                if (backKeyPressed) {
                    return;
                }
                // The flag is set before any work is done, and this handler never clears it. Every
                // later tap on either title or submit button returns at the check above for as
                // long as the inherited flag stays true.
                backKeyPressed = true;

                //ソフトキーボードを非表示に
                inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                linearLayout.requestFocus();

                String urlString = getString(R.string.MANUAL_URL_S24);
                try {
                    openBrowser(urlString);
                } catch (OtpException oe) {
                    // If the manual URL cannot be opened, all session data is cleared and the
                    // generic SEH_ET6_A999 error screen is shown instead of leaving the user on
                    // this form.
                    TokenDataHelper.clearAllSessionData();
                    showErrorActivity(
                            getString(R.string.SEH_ET6_A999), null, false, false, true,
                            true);
                }
            }
        });
        // submit
        Button btn = (ButtonForImage) findViewById(R.id.S24_btn_send);
        btn.setText(getResources().getString(R.string.SUBMIT_BUTTON));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                //ボタン連打抑止
                if (backKeyPressed) {
                    return;
                }
                backKeyPressed = true;

                //ソフトキーボードを非表示に
                inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                linearLayout.requestFocus();

                // acceptAddToken() does all validation on the UI thread. It starts the network
                // task only when every check passes; otherwise it shows a dialog or an error
                // screen.
                acceptAddToken();
            }
        });

        final ScrollView scrollView = (ScrollView) findViewById(R.id.S24_scrollView);
        // With FOCUS_BEFORE_DESCENDANTS the scroll view can take focus itself ahead of its
        // children. That is what lets the checkbox listeners below park focus on the scroll view.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        final CheckBox checkBox = (CheckBox) findViewById(R.id.S24_checkbox);
        checkBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // When the checkbox loses focus, focus moves to the scroll view and
                // focusableInTouchMode on the checkbox is switched off again. Because a view that
                // is focusable in touch mode takes focus on its first tap, this lets the next tap
                // toggle the box directly.
                if (!hasFocus) {
                    scrollView.setFocusable(true);
                    scrollView.setFocusableInTouchMode(true);
                    scrollView.requestFocus();
                    checkBox.setFocusableInTouchMode(false);
                }

            }
        });
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A click makes the checkbox, rather than the scroll view, the focus holder. When
                // focus later leaves the checkbox, the listener above runs with hasFocus false and
                // restores the scroll view.
                scrollView.setFocusable(false);
                scrollView.setFocusableInTouchMode(false);
                checkBox.setFocusable(true);
                checkBox.setFocusableInTouchMode(true);
                checkBox.requestFocus();
            }
        });

        // 操作説明
        final TextView operationTextView = (TextView) findViewById(R.id.S24_tv_operation);

        final TextView serviceIdTextView = (TextView) findViewById(R.id.S24_tv_service_id);
        final TextView userIdTextView = (TextView) findViewById(R.id.S24_tv_user_id);

        final EditText serviceIdEdit = (EditText) findViewById(R.id.S24_et_service_id);
        final EditText userIdEdit = (EditText) findViewById(R.id.S24_et_user_id);
        final EditText editText = maskViewEditText(R.id.S24_et_use_password, passwordBuffer);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view, final int actionId,
                    final KeyEvent event) {
                // The "next" action on the password field hides the keyboard and moves focus to
                // the checkbox. Returning true consumes the action, so the default move to the
                // next focusable field does not also run; any other action returns false and keeps
                // its default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    checkBox.setFocusable(true);
                    checkBox.setFocusableInTouchMode(true);
                    checkBox.requestFocus();
                    return true;
                }
                return false;
            }
        });
        int startUpInfo = getAppObj().getStartUpInfo();
        // Startup value 0 shows every field with message FORMS24_MSG3. Value 1 shows FORMS24_MSG6
        // and hides the service ID and user ID labels and fields. Any other value opens the error
        // screen and returns before the fields are restored and the margins are set.
        switch (startUpInfo) {
        case 0:
            operationTextView.setText(getString(R.string.FORMS24_MSG3));
            break;
        case 1:
            operationTextView.setText(getString(R.string.FORMS24_MSG6));
            serviceIdTextView.setVisibility(View.GONE);
            userIdTextView.setVisibility(View.GONE);
            serviceIdEdit.setVisibility(View.GONE);
            userIdEdit.setVisibility(View.GONE);
            break;
        default:
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }

        // The form is restored from the application's shared Intent, using the view IDs (as
        // strings) as extra keys. These are the same keys onPause writes, so the values survive
        // the activity being recreated. The checkbox falls back to unchecked when its extra is
        // absent.
        Intent intent = getAppObj().getIntent();
        serviceIdEdit.setText(
                intent.getStringExtra(String.valueOf(R.id.S24_et_service_id)));
        userIdEdit.setText(intent.getStringExtra(String.valueOf(R.id.S24_et_user_id)));
        editText.setText(intent.getStringExtra(String.valueOf(R.id.S24_et_use_password)));
        checkBox.setChecked(
                intent.getBooleanExtra(String.valueOf(R.id.S24_checkbox), false));

        updateLayout();
        setLayoutMarginWidthLevel1(findViewById(R.id.S24_tv_operation), true, false);

        setLayoutMarginWidthLevel2(findViewById(R.id.S24_tv_service_id), false, false);
        setLayoutMarginWidthLevel2(findViewById(R.id.S24_et_service_id), false, false);
        setLayoutMarginWidthLevel2(findViewById(R.id.S24_tv_user_id), false, false);
        setLayoutMarginWidthLevel2(findViewById(R.id.S24_et_user_id), false, false);
        setLayoutMarginWidthLevel2(findViewById(R.id.S24_tv_use_password), false, false);
        setLayoutMarginWidthLevel2(findViewById(R.id.S24_et_use_password), false, false);
        setLayoutMarginWidthLevel2(findViewById(R.id.S24_tv_caution_overview), false, false);
        setLayoutMarginWidthLevel1(findViewById(R.id.S24_tv_caution_detail), false, false);
        setLayoutMarginWidthLevel2(findViewById(R.id.S24_checkbox), false, false);
        setLayoutMarginWidthLevel2(findViewById(R.id.S24_btn_send), false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // リクエスト実行タスクを再レジスト
        RequestTask taskObj = manager.findRunningTask(RequestTask.class);
        // A RequestTask still running after the activity was recreated is found through the
        // manager and reattached, so its completion reaches this instance. It is also stored in
        // task so that onPause can dismiss its dialog.
        if (taskObj != null) {
            task = taskObj;
            task.attachActivity(this);
        }
        // The biometrics task is reattached the same way but is not kept in a field; onPause looks
        // it up again through the manager.
        GetBiometricsInfoTask biometricsTask = (GetBiometricsInfoTask) manager.findRunningTask(
                GetBiometricsInfoTask.class);
        if (biometricsTask != null) {
            biometricsTask.attachActivity(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Progress dialogs of both tasks are closed while this activity is paused; onResume
        // reattaches the tasks when the activity comes back.
        if (task != null) {
            task.dismissActiveDialog();
        }

        GetBiometricsInfoTask biometricsTask = (GetBiometricsInfoTask) manager.findRunningTask(
                GetBiometricsInfoTask.class);
        if (biometricsTask != null) {
            biometricsTask.dismissActiveDialog();
        }

        //ソフトキーボードを非表示に
        inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // The four form values are saved under the view-ID keys that onCreate reads. The null
        // check covers an application object that has no Intent, in which case nothing is saved.
        Intent intent = getAppObj().getIntent();
        if (intent != null) {
            EditText serviceIdEdit = (EditText) findViewById(R.id.S24_et_service_id);
            EditText userIdEdit = (EditText) findViewById(R.id.S24_et_user_id);
            CheckBox checkBox = (CheckBox) findViewById(R.id.S24_checkbox);

            intent.putExtra(String.valueOf(R.id.S24_et_service_id),
                    serviceIdEdit.getText().toString());
            intent.putExtra(String.valueOf(R.id.S24_et_user_id),
                    userIdEdit.getText().toString());

            intent.putExtra(String.valueOf(R.id.S24_checkbox),
                    checkBox.isChecked());
            int sdkInt = Build.VERSION.SDK_INT;
            EditText editText = (EditText) findViewById(R.id.S24_et_use_password);
            intent.putExtra(String.valueOf(R.id.S24_et_use_password),
                    editText.getText().toString());
        }
    }
    /**
     * Reads the form into fields and applies the checks for the current startup mode. It then
     * checks how many tokens may still be added, fetches the device ID and starts a new
     * RequestTask. Every rejection shows a dialog or error screen and returns before the task is
     * created.
     */
    private void acceptAddToken() {

        EditText serviceIdEdit = (EditText) findViewById(R.id.S24_et_service_id);
        EditText userIdEdit = (EditText) findViewById(R.id.S24_et_user_id);
        CheckBox checkBox = (CheckBox) findViewById(R.id.S24_checkbox);

        serviceId = serviceIdEdit.getText().toString();
        userId = userIdEdit.getText().toString();
        int sdkInt = Build.VERSION.SDK_INT;
        EditText editText = (EditText) findViewById(R.id.S24_et_use_password);
        password = editText.getText().toString();

        checkboxChecked = checkBox.isChecked();

        // Each input check below that fails passes "A911" as the only dialog parameter with
        // message SEH_ET5_A001. The unchecked-consent case shows FORMS24_MSG2 with the list still
        // empty.
        ArrayList<String> param = new ArrayList<String>();
        switch(getAppObj().getStartUpInfo()) {
        case 0:
            // The service ID must be non-empty, digits only and exactly 8 characters. For example,
            // "1234567" fails on length and "1234567a" fails the digit check.
            if (SecurityUtils.isNullOrEmpty(serviceId)) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }
            if (!SecurityUtils.isDigitsOnly(serviceId)) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }
            if (serviceId.length() != 8) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }

            // The user ID must be non-empty and at most 64 characters long.
            if (SecurityUtils.isNullOrEmpty(userId)) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }
            char[] tmpUserId = userId.toCharArray();
            if (tmpUserId.length > 64) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }
            // Every character must be printable ASCII from 0x21 to 0x7E, with these excluded: " %
            // & ' ( ) * + , / : ; < = > ? [ \ ] { |}. That leaves letters, digits and ! # $ - . @
            // ^ _ ` ~. For example, "user.name@x" passes, while "user name" fails on the space and
            // "a/b" fails on the slash.
            for (char c : tmpUserId) {
                if (c < 0x21 || c > 0x7E) {
                    param.add("A911");
                    showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                    return;
                }
                if (c == 0x22) {
                    param.add("A911");
                    showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                    return;
                }
                if (c >= 0x25 && c <= 0x2C) {
                    param.add("A911");
                    showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                    return;
                }
                if (c == 0x2F) {
                    param.add("A911");
                    showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                    return;
                }
                if (c >= 0x3A && c <= 0x3F) {
                    param.add("A911");
                    showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                    return;
                }
                if (c >= 0x5B && c <= 0x5D) {
                    param.add("A911");
                    showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                    return;
                }
                if (c >= 0x7B && c <= 0x7D) {
                    param.add("A911");
                    showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                    return;
                }
            }

            // The password must be 1 to 100 ASCII letters or digits. For example, "abc123" passes
            // and "abc-123" fails the pattern. The empty case is rejected before the regex, whose
            // * would otherwise accept it.
            if (SecurityUtils.isNullOrEmpty(password)) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }
            if (password.length() > 100) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }
            if (!password.matches("^[0-9A-Za-z]*$")) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }
            // Consent is checked last, so its message appears only after all field formats are
            // valid.
            if (!checkboxChecked) {
                showErrorDialog(getString(R.string.FORMS24_MSG2), param);
                return;
            }
            // Only mode 0 copies the typed IDs into the application object. The token count check
            // and the request read them back from there through getServiceId() and getUserId_2().
            getAppObj().setServiceId(serviceId.toCharArray());
            getAppObj().setUserId(userId.toCharArray());
            break;

        case 1:
            // Mode 1 validates only the password and the checkbox. The service ID and user ID
            // already held by the application object are used unchanged.
            if (SecurityUtils.isNullOrEmpty(password)) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }
            if (password.length() > 100) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }
            if (!password.matches("^[0-9A-Za-z]*$")) {
                param.add("A911");
                showErrorDialog(getString(R.string.SEH_ET5_A001), param);
                return;
            }
            if (!checkboxChecked) {
                showErrorDialog(getString(R.string.FORMS24_MSG2), param);
                return;
            }
            break;
        default:
            // An unknown startup mode clears the selected-token and PIN data before the generic
            // error screen is shown.
            TokenDataHelper.clearSelectedAndPinData();
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }

        // トークンの件数チェックを行う
        try {
            // Result 0 lets the flow continue, 1 shows SEH_ET5_A916 and 2 shows FORMS24_MSG1. Any
            // other value falls through the switch, and the guard below sends it to the error
            // screen.
            int tokenCountResult = TokenDataHelper.checkTokenAddable(
                    getAppObj().getServiceId(), getAppObj().getUserId_2());
            switch (tokenCountResult) {
            case 0:

                break;
            case 1: // サービスIDが存在していたら
                showErrorDialog(getString(R.string.SEH_ET5_A916), param);
                return;
            case 2:
                showErrorDialog(getString(R.string.FORMS24_MSG1), param);
                return;
            }
            // With exactly 10 tokens already registered, the user gets the FORMS24_MSG1 dialog
            // rather than the error screen.
            if (tokenCountResult == 0 && getAppObj().getRegisteredTokenCount() == 10) {
                showErrorDialog(getString(R.string.FORMS24_MSG1), param);
                return;
            }
            // Any remaining unexpected state leads to the error screen: a nonzero result, fewer
            // registered tokens than minRegisteredTokenCount(), or more than 10. For example, a
            // count of 3 passes, 0 goes to the error screen, and 10 was already handled by the
            // dialog above.
            if (tokenCountResult != 0 || getAppObj().getRegisteredTokenCount() < minRegisteredTokenCount()
                    || getAppObj().getRegisteredTokenCount() >= 10) {
                // 想定外の結果の場合、エラー画面へ
                TokenDataHelper.clearSelectedAndPinData();
                showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true,
                        true);
                return;
            }

        } catch (OtpException oe) {
            // OTPトークンの件数取得に失敗したら、エラー画面へ
            TokenDataHelper.clearSelectedAndPinData();
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }

        // デバイスIDの取得
        deviceId = TokenDataHelper.getDeviceId();
        // A missing device ID is sent as an empty string, so the request map never holds null for
        // "deviceid".
        if (SecurityUtils.isNullOrEmpty(deviceId)) {
            deviceId = "";
        }

        // A new task object is created for each submit. markRunning on that task clears the
        // results of any earlier attempt.
        task = new RequestTask();
        task.start();
    }

    /**
     * 追加を受け付ける登録済みトークン数の下限。1件目の登録は InitActivity が受け付ける。
     */
    protected int minRegisteredTokenCount() {
        // With 1 here, the guard in acceptAddToken() sends a user with zero registered tokens to
        // the error screen.
        return 1;
    }

    /**
     * トークン追加のリクエスト実行タスククラス。
     *
     */
    public class RequestTask extends NetworkRequest {
        /**
         * コンストラクタ。
         */
        public RequestTask() {
            super(AddTokenActivity.this);
        }

        @Override
        protected void markRunning() {
            super.markRunning();

            // Clears the previous attempt's error code, server detail, response bytes and token,
            // so a retry cannot report stale results.
            clearResponseData();
            // The progress dialog is not flagged for dismissal at first. onFinished flags it only
            // when an error code is set, and otherwise passes getProgressDialog() to
            // requestBiometricsInfo.
            super.setDismissDialog(false);

            // 接続先構成情報を解放
            if (serverConnection != null) {
                // Any connection config left from an earlier run is released and dropped before
                // doInBackground creates a new one.
                serverConnection.release();
                serverConnection = null;
            }
        }


        @Override
        protected Throwable doInBackground(Void... args) {
            try {

                // 現在日時の取得
                String curTime = SecurityUtils.getTokyoTimestamp();

                // リクエストパラメータの取得
                HashMap<String, String> reqKeyVal = new HashMap<String, String>();
                // Request fields: type "10", the service and user IDs from the application object,
                // the password as typed, the device ID and the current Tokyo timestamp.
                reqKeyVal.put("type", "10");
                reqKeyVal.put("serviceid", String.valueOf(getAppObj().getServiceId()));
                reqKeyVal.put("userid", String.valueOf(getAppObj().getUserId_2()));
                reqKeyVal.put("password", password);
                reqKeyVal.put("deviceid", deviceId);
                reqKeyVal.put("curtime", curTime);

                // サーバ接続情報の取得
                Map<String, String> configInfo = TokenDataHelper.getUrlsForKey(getAppObj(),
                        getAppObj().getServiceId());

                // 接続先構成データの取得
                serverConnection = new ServerUrlConfig(configInfo);

                // FAIL records "A000" and returns. CANCEL returns without setting a code. Any
                // other result goes on to parse the response.
                switch (requestWithParams(serverConnection, reqKeyVal)) {
                case FAIL:
                    errorCode = "A000";
                    return null;
                case CANCEL:
                    return null;
                default:
                    break;
                }

                // A cancel after the response arrived skips parsing. Otherwise
                // acceptAddToken(InputStream) parses the body and reports problems only through
                // errorCode, which is why null is returned either way.
                if (isCancelled()) {
                    return null;
                }
                // トークンデータのレスポンスを解析する
                acceptAddToken(serverConnection.getInputStream());

                return null;

            } catch (Throwable e) {
                // Any exception is returned rather than thrown, and onFinished turns a non-null
                // error into code "A999".
                return e;
            } finally {
                // The connection is released here, but the field is not cleared. onFinished passes
                // it on, and success() later reads its URLs.
                if (serverConnection != null) {
                    serverConnection.release();
                }
            }
        }

        @Override
        protected void onFinished(final Throwable error) {
            // Setting the flag keeps repeated taps blocked while the result is handled and the
            // next screen or dialog appears.
            backKeyPressed = true;
            final Resources resources = getResources();
            // エラーの場合
            if (error != null) {
                // A thrown error overrides any code set during parsing, so every exception is
                // reported as "A999".
                errorCode = "A999";
            }
            // The progress dialog is marked for dismissal only on failure; on success it stays up
            // for the biometrics request.
            if (!TextUtils.isEmpty(errorCode)) {
                setDismissDialog(true);
            }
            super.onFinished(error);

            // An empty errorCode is the only success signal. It hands tokenInfo, the progress
            // dialog and serverConnection to requestBiometricsInfo, with this activity as the
            // listener argument.
            if (SecurityUtils.isNullOrEmpty(errorCode)) {

                SecurityUtils.requestBiometricsInfo(AddTokenActivity.this, AddTokenActivity.this, tokenInfo,
                        getProgressDialog(), serverConnection);

            } else {
                // Every non-empty code goes to settingTaskError, which chooses the message and
                // whether to show a dialog or an error screen.
                settingTaskError();
            }

        }
    }

    private void clearResponseData() {
        // Empty strings are stored instead of null, so the isEmpty checks elsewhere read a cleared
        // state as "no error".
        errorCode = "";
        serverErrorDetail = "";
        if (responseBytes != null) {
            // The response buffer is zero-filled before being dropped. The parsed token is
            // destroyed through its own destroy() method.
            for (int i = 0; i < responseBytes.length; i++) {
                responseBytes[i] = 0;
            }
            responseBytes = null;
        }
        if (tokenInfo != null) {
            tokenInfo.destroy();
            tokenInfo = null;
        }
    }
    /**
     * レスポンスデータのバイト数から文字列を取得する。
     *
     * @param buf
     *            バイト配列
     * @param offset
     *            オフセット
     * @param len
     *            バイト数
     * @return 文字列
     */
    private String extractByte(final byte buf[], final int offset, final int len) {

        // Copies len bytes starting at offset. The caller must make sure offset + len does not
        // exceed buf.length, otherwise the copy throws ArrayIndexOutOfBoundsException. For
        // example, (0, 2) reads the status and (3, 28) reads the name field.
        byte[] tmp = new byte[len];
        for (int i = 0; i < len; i++) {
            tmp[i] = buf[i + offset];
        }
        try {
            // Decodes the slice as Shift-JIS and trims it. A field made only of padding spaces, or
            // a zero-length slice, comes back as null instead of "".
            String value = new String(tmp, "Shift-JIS").trim();
            if (SecurityUtils.isNullOrEmpty(value)) {
                return null;
            }
            return value;
        } catch (UnsupportedEncodingException e) {
            // If the charset is unavailable, errorCode is set to "A999" and null is returned;
            // callers continue with the null field.
            errorCode = "A999";
            return null;
        }
    }

    /**
     * レスポンスデータを解析して、トークンデータを取得する。
     */
    private void acceptAddToken(final InputStream stream) {
        final Resources resources = getResources();


        String responseStr;
        // A missing stream is treated like a failed request, with code "A000".
        if (stream == null) {
            errorCode = "A000";
            return;
        }

        // レスポンスデータを文字列に変換する
        try {
            // The body is read as a string and encoded back to Shift-JIS bytes. All offsets below
            // count bytes of that encoding, so a two-byte Shift-JIS character takes two positions.
            responseStr = TokenDataHelper.readStreamAsString(stream);
            responseBytes = responseStr.getBytes("Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            errorCode = "A999";
            return;
        } catch (IOException e) {
            errorCode = "A999";
            return;
        }

        // ステータスコードを取得する (First Line)
        if (responseBytes.length < 2) {
            // At least two bytes are needed for the status; a shorter body gives "A001".
            errorCode = "A001";
            return;
        }
        // The first two bytes form the status, such as "OK", "B4" or "C4".
        String firstLine = extractByte(responseBytes, 0, 2);
        // The token branch needs "OK" and at least 1256 bytes, the smallest body that contains
        // byte 1255.
        if ("OK".equals(firstLine) && responseBytes.length >= 1256) {

            tokenInfo = new TokenInfo();
            // Byte 1255 selects the payload format: "0" means a CTF string, "1" means a base64
            // rsats payload running from byte 1256 to the end.
            tokenInfo.setUseAuthMode(extractByte(responseBytes, 1255, 1));
            // Mode "0" requires exactly 1337 bytes, which is 1256 plus the 81-byte CTF field read
            // below. A body of 1300 bytes gives "A001", and one of 1400 bytes gives "A999".
            if ("0".equals(tokenInfo.getUseAuthMode())
                    && responseBytes.length < 1337) {
                errorCode = "A001";
                return;
            }
            if ("0".equals(tokenInfo.getUseAuthMode())
                    && responseBytes.length > 1337) {
                errorCode = "A999";
                return;
            }

            // Byte layout: 0–1 status, 2 PIN mode, 3–30 name, 31–38 expiration, 39 CTF flag, 40
            // resynch flag, 41–835 three picture records, 836–865 colors, 866–1253 inquiry fields,
            // 1254 provide-auth mode, 1255 use-auth mode, 1256 onward payload.
            tokenInfo.setId(null);                                                    //トークンID
            tokenInfo.setServiceId(getAppObj().getServiceId());                       //サービスID
            tokenInfo.setName(extractByte(responseBytes, 3, 28));                     //トークン名称
            tokenInfo.setPinMode(extractByte(responseBytes, 2, 1));
            String expirationDateStr = extractByte(responseBytes, 31, 8);
            tokenInfo.setCtfFlg(extractByte(responseBytes, 39, 1));
            tokenInfo.setResynchAuthFlg(extractByte(responseBytes, 40, 1));
            // Serial number, check start date, begin date and device ID start out null. Import
            // fills in the serial number, and success() fills in the rest.
            tokenInfo.setSerialNumber(null);                                          //シリアル番号
            tokenInfo.setCtfUpdateCheckStartDate(null);                               //CTF3.0リフレッシュチェック日時
            tokenInfo.setBrokenDataFlg(false);                                        //壊れデータ判別

            tokenInfo.setBeginDate(null);
            tokenInfo.setProvideAuthMode(extractByte(responseBytes, 1254, 1));
            tokenInfo.setDeviceId(null);

            // Mode "0" keeps bytes 1256–1336 as the CTF. Mode "1" keeps everything from byte 1256
            // onward, so a 1500-byte body yields a 244-byte field.
            if ("0".equals(tokenInfo.getUseAuthMode())) {
                tokenInfo.setCtf(extractByte(responseBytes, 1256, 81).toCharArray());
            }
            if ("1".equals(tokenInfo.getUseAuthMode())) {
                tokenInfo.setRsats(
                        extractByte(responseBytes, 1256, responseBytes.length - 1256).toCharArray());
            }

            // Five 6-byte color fields follow one another from byte 836 to byte 865: title
            // background, title font, caption background, caption font and body font.
            UiInfo uiInfo = new UiInfo();
            uiInfo.setTitleBgColor(extractByte(responseBytes, 836, 6));
            uiInfo.setTitleFontColor(extractByte(responseBytes, 842, 6));
            uiInfo.setCaptionBgColor(extractByte(responseBytes, 848, 6));
            uiInfo.setCaptionFontColor(extractByte(responseBytes, 854, 6));
            uiInfo.setFontColor(extractByte(responseBytes, 860, 6));
            tokenInfo.setUiInfo(uiInfo);  // 追加データ(UIInfo)リスト

            // Each picture record is 16 bytes of file name, 248 bytes of URL and a 1-byte flag,
            // 265 bytes in all. The records start at 41, 306 and 571, and 571 + 265 = 836 is where
            // the colors begin.
            ArrayList<PictureInfo> picList = new ArrayList<PictureInfo>();                         // 追加データ(PictureInfo)リスト
            PictureInfo picInfo1 = new PictureInfo();
            picInfo1.setFilename(extractByte(responseBytes, 41, 16));
            picInfo1.setUrl(extractByte(responseBytes, 57, 248));
            picInfo1.setOtpAddFlg(extractByte(responseBytes, 305, 1));

            PictureInfo picInfo2 = new PictureInfo();
            picInfo2.setFilename(extractByte(responseBytes, 306, 16));
            picInfo2.setUrl(extractByte(responseBytes, 322, 248));
            picInfo2.setOtpAddFlg(extractByte(responseBytes, 570, 1));

            PictureInfo picInfo3 = new PictureInfo();
            picInfo3.setFilename(extractByte(responseBytes, 571, 16));
            picInfo3.setUrl(extractByte(responseBytes, 587, 248));
            picInfo3.setOtpAddFlg(extractByte(responseBytes, 835, 1));
            picList.add(picInfo1);
            picList.add(picInfo2);
            picList.add(picInfo3);


            // Inquiry fields: text 866–913 (48 bytes), phone 914–933 (20), mail 934–997 (64) and
            // web site 998–1253 (256). 998 + 256 = 1254 is the provide-auth byte.
            InquiryInfo inquiryInfo = new InquiryInfo();        // 追加データ(Inquiry)
            inquiryInfo.setInquiry(extractByte(responseBytes, 866, 48));
            inquiryInfo.setPhoneNumber(extractByte(responseBytes, 914, 20));
            inquiryInfo.setMailAddress(extractByte(responseBytes, 934, 64));
            inquiryInfo.setWebSiteUrl(extractByte(responseBytes, 998, 256));
            tokenInfo.setInquiryInfo(inquiryInfo);

            // 個々のデータチェック

            // トークン情報チェック(PIN利用フラグ)
            if (!TokenInfoValidator.isValidPinMode(tokenInfo.getPinMode())) {
                // The checks run in a fixed order, and the first failure sets its own code and
                // stops parsing. For example, a bad PIN mode reports "A006" even if the expiration
                // date is also invalid.
                errorCode = "A006";
                return;
            }
            // 有効期限
            try {
                // The 8-byte expiration string becomes a Date only here. A ParseException gives
                // "A008".
                tokenInfo.setExpirationDate(SecurityUtils
                        .parseDateStrict(expirationDateStr));
            } catch (ParseException e) {
                errorCode = "A008";
                return;
            }
            // トークン情報チェック(CTF3.0リフレッシュ要否フラグ)
            if (!TokenInfoValidator.isValidFlag(tokenInfo.getCtfFlg())) {
                errorCode = "A009";
                return;
            }
            // トークン情報チェック(再同期メッセージ表示要否判別フラグ)
            if (!TokenInfoValidator.isValidResynchAuthFlg(tokenInfo.getResynchAuthFlg())) {
                errorCode = "A010";
                return;
            }
            // 画像情報チェック
            boolean isPictureValid = true;
            // Every picture record must pass on its own, and then the three must pass as a list.
            // Both failures share code "A011".
            for (PictureInfo pict : picList) {
                if (!TokenInfoValidator.isValidPicture(pict)) {
                    isPictureValid = false;
                    break;
                }
            }
            if (!isPictureValid) {
                errorCode = "A011";
                return;
            }
            if (!TokenInfoValidator.isValidPictureList(picList)) {
                errorCode = "A011";
                return;
            }
            // 色コードチェック
            if (!(TokenInfoValidator.isValidColorCode(uiInfo.getTitleBgColor())
                    && TokenInfoValidator.isValidColorCode(uiInfo.getTitleFontColor())
                    && TokenInfoValidator.isValidColorCode(uiInfo.getCaptionBgColor())
                    && TokenInfoValidator.isValidColorCode(uiInfo.getCaptionFontColor())
                    && TokenInfoValidator.isValidColorCode(uiInfo.getFontColor()))) {
                // All five colors must pass; any single failure gives "A012".
                errorCode = "A012";
                return;
            }
            // ワンタイムパスワード提供機能利用可否
            if (!TokenInfoValidator.isValidProvideAuthMode(tokenInfo.getProvideAuthMode())) {
                errorCode = "A013";
                return;
            }
            // 使用認証トークン識別フラグ
            if (!TokenInfoValidator.isValidAuthFlag(tokenInfo.getUseAuthMode())) {
                errorCode = "A014";
                return;
            }

            // 問い合わせ情報チェック
            if (!TokenInfoValidator.isValidInquiry(tokenInfo.getInquiryInfo().getInquiry())) {
                // The four inquiry fields share code "A016", so the code does not say which field
                // failed.
                errorCode = "A016";
                return;
            }
            if (!TokenInfoValidator.isValidPhoneNumber(tokenInfo.getInquiryInfo().getPhoneNumber())) {
                errorCode = "A016";
                return;
            }
            if (!TokenInfoValidator.isValidMailAddress(tokenInfo.getInquiryInfo().getMailAddress())) {
                errorCode = "A016";
                return;
            }
            if (!TokenInfoValidator.isValidWebSiteUrl(tokenInfo.getInquiryInfo().getWebSiteUrl())) {
                errorCode = "A016";
                return;
            }

            // 画像を参照
            ArrayList<PictureInfo> vaiedPicList = new ArrayList<PictureInfo>();

            // Picture URLs are built on the connection's current image base URL. If that URL is
            // missing, the code is "A999" and nothing is downloaded.
            String configImgUrl = serverConnection.getCurrentImgUrl();
            if (SecurityUtils.isNullOrEmpty(configImgUrl)) {
                errorCode = "A999";
                return;
            }

            String serviceStr = null;
            String filename = null;
            InputStream response = null;
            for (PictureInfo pict : picList) {
                // 有効ではない場合はスキップ
                if (SecurityUtils.isNullOrEmpty(pict.getFilename())) {
                    // Records with no file name are skipped. They are left out of the list stored
                    // on the token, so it holds only the pictures that were downloaded.
                    continue;
                }

                try {
                    serviceStr = String.valueOf(tokenInfo.getServiceId());
                    filename = pict.getFilename();
                    // The URL is the base, then the service ID, "/Android/" and the file name. For
                    // example, with service ID "12345678" and file "a.png" it is base +
                    // "12345678/Android/a.png".
                    URL url = new URL(configImgUrl + serviceStr + "/Android" + "/" + filename);
                    response = TokenDataHelper.openInputStream(url, getAppObj().getAppVersion(), task);
                    // If the task is cancelled or no stream comes back, the method returns at once
                    // without setting an error code.
                    if (task.isCancelled() || response == null) {
                        return;
                    }
                    pict.setImageDataFromStream(response);
                    vaiedPicList.add(pict);
                } catch (IOException ioe) {
                    errorCode = "A000";
                    return;
                } catch (OtpException oe) {
                    errorCode = "A999";
                    return;
                }
            }
            // The token keeps only the pictures that were downloaded, in record order.
            tokenInfo.setPicList(vaiedPicList);


            // トークンをインポートする
            try {
                // SDKの初期化
                AndroidSecurIDLib sdk = new AndroidSecurIDLib(this);
                // Mode "0" imports the CTF string directly, passing an empty byte array as the
                // second argument. The serial number the SDK returns is stored on the token.
                if ("0".equals(tokenInfo.getUseAuthMode())) {
                    String ctf = String.valueOf(tokenInfo.getCtf());
                    String tokenSerial = null;
                    tokenSerial = sdk.importTokenFromCtf(ctf, new byte[0]);
                    tokenInfo.setSerialNumber(tokenSerial);
                } else if ("1".equals(tokenInfo.getUseAuthMode())) {
                    // Mode "1" base64-decodes the payload range again from responseBytes and
                    // writes the bytes to a file in the app data directory. It imports the token
                    // from that path.
                    byte[] rsatsByte = Base64.decode(extractByte(
                            responseBytes, 1256, responseBytes.length - 1256), Base64.DEFAULT);

                    // The file name is the current Tokyo time in milliseconds plus ".rsats".
                    String rsatsName = SecurityUtils.getTokyoTimestampMillis() + ".rsats";
                    String rsatsPath = getApplicationInfo().dataDir + File.separator + rsatsName;
                    FileUtils.saveFile(rsatsPath, rsatsByte);

                    String tokenSerial = null;
                    tokenSerial = sdk.importTokenFromFile(rsatsPath, new byte[0]);
                    tokenInfo.setSerialNumber(tokenSerial);

                    // 保存したRSATSファイルを削除する
                    try {
                        // The temporary file is deleted after import. A failed delete is ignored,
                        // so the import result still stands.
                        FileUtils.deleteFile(rsatsPath);
                    } catch (OtpException e) {
                        // 削除に失敗しても処理を続行する
                    }
                } else {
                    // Any other mode value that reaches this point is reported as "A999".
                    errorCode = "A999";
                    return;
                }
            } catch (SecurIDLibException se) {
                // A failed import gives "A007". settingTaskError handles that code by clearing all
                // session data and showing the error screen.
                errorCode = "A007";
                return;
            }
        } else {
            // ステータスコードが"OK"の場合
            if ("OK".equals(firstLine)
                    && responseBytes.length < 1256
                    && responseBytes.length != 2) {
                // "OK" with 3 to 1255 bytes is a truncated token reply and gives "A001".
                errorCode = "A001";
                return;
            }
            if ("OK".equals(firstLine)
                    && responseBytes.length == 2) {
                // A bare two-byte "OK" with no token data gives "A002".
                errorCode = "A002";
                return;
            }
            // ステータスコードが"OK"でも[B4]でも[C4]でもなく、レスポンスボディのサイズが2byteより大きい場合
            if (!"OK".equals(firstLine)
                    && !"B4".equals(firstLine)
                    && !"C4".equals(firstLine)
                    && responseBytes.length > 2) {
                // Only B4 and C4 may carry a body after the status; any other non-OK status with
                // extra bytes gives "A003".
                errorCode = "A003";
                return;
            }

            // ステータスコードが"OK"以外の場合
            if ("A1".equals(firstLine)) {
                // Each known status becomes "S0" plus the status. For example, "A1" becomes
                // "S0A1", and settingTaskError picks the message from that value.
                errorCode = "S0A1";
            } else if ("A2".equals(firstLine)) {
                errorCode = "S0A2";
            } else if ("A3".equals(firstLine)) {
                errorCode = "S0A3";
            } else if ("A6".equals(firstLine)) {
                errorCode = "S0A6";
            } else if ("B1".equals(firstLine)) {
                errorCode = "S0B1";
            } else if ("B4".equals(firstLine)) {
                errorCode = "S0B4";
                // For B4, a body of 3 to 2002 bytes carries a message of up to 2000 bytes. The
                // message is trimmed of Unicode whitespace, escaped newlines are unescaped, and
                // the result is stored as serverErrorDetail. A blank message gives "A025".
                if (responseBytes.length > 2 && responseBytes.length <= 2002) {
                    String messageTmp = extractByte(responseBytes, 2, responseBytes.length - 2);

                    String checkValue = SecurityUtils.trimUnicodeWhitespace(messageTmp == null ? "" : messageTmp);
                    if (!TextUtils.isEmpty(checkValue)) {
                        serverErrorDetail = SecurityUtils.unescapeNewlines(checkValue);
                    } else {
                        errorCode = "A025";
                        return;
                    }
                } else if (responseBytes.length <= 2002) {
                    // A bare two-byte "B4" keeps code "S0B4" with an empty detail, so the plain B4
                    // message is shown.
                    return;
                } else {
                    // A body longer than 2002 bytes gives "A025".
                    errorCode = "A025";
                    return;
                }

            } else if ("B5".equals(firstLine)) {
                errorCode = "S0B5";
            } else if ("C1".equals(firstLine)) {
                errorCode = "S0C1";
            } else if ("C4".equals(firstLine)) {
                errorCode = "S0C4";
                // C4 follows the same size and message rules as B4 above.
                if (responseBytes.length > 2 && responseBytes.length <= 2002) {
                    String messageTmp = extractByte(responseBytes, 2, responseBytes.length - 2);


                    String checkValue = SecurityUtils.trimUnicodeWhitespace(messageTmp == null ? "" : messageTmp);
                    if (!TextUtils.isEmpty(checkValue)) {
                        serverErrorDetail = SecurityUtils.unescapeNewlines(checkValue);
                    } else {
                        errorCode = "A025";
                        return;
                    }
                } else if (responseBytes.length <= 2002) {
                    return;
                } else {
                    errorCode = "A025";
                    return;
                }

            } else if ("D1".equals(firstLine)) {
                errorCode = "S0D1";
            } else if ("F1".equals(firstLine)) {
                errorCode = "S0F1";
            } else if ("G1".equals(firstLine)) {
                errorCode = "S0G1";
            } else if ("K1".equals(firstLine)) {
                errorCode = "S0K1";
            } else if ("EX".equals(firstLine)) {
                errorCode = "S0EX";
            } else {
                // An unlisted status is still prefixed with "S0". For example, "Z9" becomes
                // "S0Z9", which settingTaskError sends to the generic "S0" error screen.
                errorCode = "S0" + firstLine;
            }
        }
    }

    /**
     * Taskからのエラーを表示する
     */
    private void settingTaskError() {

        // Maps the current errorCode to exactly one dialog or error screen. Dialog paths go
        // through showTaskErrorDialog and screen paths mostly through showTaskErrorActivity, and
        // both clear the response data and drop the task first.
        final Resources resources = getResources();
        final ArrayList<String> param = new ArrayList<String>();

        // An empty code here is treated as an unexpected state: all session data is cleared and
        // the generic screen is shown.
        if (SecurityUtils.isNullOrEmpty(errorCode)) {
            TokenDataHelper.clearAllSessionData();
            showTaskErrorActivity(getString(R.string.SEH_ET6_A999), null,
                    false, false, true, true);
            return;
        }

        // Most branches pass the screen name S24_NAME and the code as message parameters. Several,
        // for example S0A2, S0A6, S0C1 and A000, pass only the code.
        if ("S0A1".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_A001), param);

        } else if ("S0A2".equals(errorCode)) {
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_A002), param);

        } else if ("S0A3".equals(errorCode)) {
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_A002), param);

        } else if ("S0A6".equals(errorCode)) {
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_A6), param);

        } else if ("S0B1".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_A001), param);

        } else if ("S0B4".equals(errorCode)) {
            // When a server message was parsed, B4 uses the SEH_ET1_B4_2 message with the message
            // and then the code; otherwise it uses SEH_ET1_B4 with the code alone.
            if (TextUtils.isEmpty(serverErrorDetail)) {
                param.add(errorCode);
                showTaskErrorDialog(getString(R.string.SEH_ET1_B4), param);
            } else {
                param.add(serverErrorDetail);
                param.add(errorCode);
                showTaskErrorDialog(getString(R.string.SEH_ET1_B4_2), param);
            }

        } else if ("S0B5".equals(errorCode)) {
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_B5), param);

        } else if ("S0C1".equals(errorCode)) {
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_C1), param);

        } else if ("S0C4".equals(errorCode)) {
            if (TextUtils.isEmpty(serverErrorDetail)) {

                param.add(errorCode);
                showTaskErrorDialog(getString(R.string.SEH_ET1_C4), param);

            } else {

                param.add(serverErrorDetail);
                param.add(errorCode);
                showTaskErrorDialog(getString(R.string.SEH_ET1_C4_2), param);
            }
        } else if ("S0D1".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_A001), param);

        } else if ("S0F1".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_H1), param);

        } else if ("S0G1".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_A001), param);

        } else if ("S0K1".equals(errorCode)) {
            // With a known app version, S0K1 clears all session data and opens the error screen
            // with the version and the code, passing true as the isFinishActivity flag.
            String versionTmp = getAppObj().getAppVersion();
            if (!SecurityUtils.isNullOrEmpty(versionTmp)) {
                TokenDataHelper.clearAllSessionData();
                param.add(versionTmp);
                param.add(errorCode);
                showTaskErrorActivity(getString(R.string.SEH_ET1_K1), param, false, true, true,
                        true);
            } else {
                // Without a version, the code is rewritten to "A999" and the method runs again. No
                // branch lists "A999" and it does not start with "S0", so the final else shows the
                // generic screen.
                errorCode = "A999";
                settingTaskError();
            }
        } else if ("S0EX".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("A000".equals(errorCode)) {
            // "A000" comes from a failed request, a null response stream or an image download
            // IOException, and shows the SEH_ET3_A100 message.
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET3_A100), param);

        } else if ("A001".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("A002".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("A003".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("A006".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("A007".equals(errorCode)) {
            // Unlike the other parse errors, a failed import clears all session data and opens the
            // error screen instead of a dialog.
            TokenDataHelper.clearAllSessionData();
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorActivity(getString(R.string.SEH_ET2_A001), param, false, false, true,
                    true);

        } else if ("A008".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("A009".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("A010".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("A011".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("A012".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);
        } else if ("A013".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("A014".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);
        } else if ("A016".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);
        } else if ("A025".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("AA00".equals(errorCode) || "SAA1".equals(errorCode)) {
            // Codes beginning with "AA" or "SA" are never set by the parser here, which only
            // produces literal A-codes or "S0" plus a status. They arrive only through
            // error(code).
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("SAA6".equals(errorCode)) {
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET1_A6), param);

        } else if ("SAG1".equals(errorCode) || "SAEX".equals(errorCode)) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);

        } else if ("SAK1".equals(errorCode)) {
            String versionTmp = getAppObj().getAppVersion();
            if (!TextUtils.isEmpty(versionTmp)) {
                TokenDataHelper.clearAllSessionData();
                param.add(versionTmp);
                param.add(errorCode);
                showTaskErrorActivity(getString(R.string.SEH_ET1_K1),
                        param, false, true, true, true);
            } else {
                errorCode = "A999";
                settingTaskError();
            }

        } else if ("AA17".equals(errorCode)
                || "AA18".equals(errorCode) || "AA19".equals(errorCode)
                || "AA20".equals(errorCode) || "AA21".equals(errorCode)
                || "AA22".equals(errorCode) || "AA23".equals(errorCode)
                || "AA24".equals(errorCode)) {
            // ServerCode(1) [AA17]～[AA24]
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorDialog(getString(R.string.SEH_ET2_A001), param);
        } else if (errorCode.startsWith("S0")) {
            param.add(resources.getString(R.string.S24_NAME));
            param.add(errorCode);
            showTaskErrorActivity(getString(R.string.SEH_ET2_A001), param, false, false, true,
                    true);

        } else {
            // Everything else, including "A999", ends on the generic SEH_ET6_A999 screen.
            showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
        }
    }

    /**
     * エラーダイアログを表示する。
     *
     * @param message
     *            メッセージ
     * @param param
     *            埋め込みパラメータ
     */
    private void showTaskErrorDialog(final String message, final ArrayList<String> param) {

        // Clearing the response data and dropping the task before the dialog means the next submit
        // starts from an empty state.
        clearResponseData();
        task = null;

        // ダイアログを表示する
        showErrorDialog(message, param);
    }

    /**
     * エラー画面に遷移する。
     *
     * @param message
     *            メッセージ。
     * @param param
     *            埋め込みパラメータ。
     * @param isVarSoftLocked
     *            エラー画面へ渡すフラグ。
     * @param isFinishActivity
     *            エラー画面へ渡すフラグ。
     * @param isTaskFinish
     *            エラー画面へ渡すフラグ。
     * @param isDeleteToken
     *            エラー画面へ渡すフラグ。
     */
    private void showTaskErrorActivity(final String message,
            final ArrayList<String> param, final boolean isVarSoftLocked,
            final boolean isFinishActivity, final boolean isTaskFinish,
            final boolean isDeleteToken) {

        // The same cleanup as the dialog path runs before the error screen opens.
        clearResponseData();
        task = null;

        // エラー画面に遷移する
        showErrorActivity(message, param, isVarSoftLocked, isFinishActivity, isTaskFinish,
                isDeleteToken);
    }

    /**
     * ログイン失敗コールバック。インポートしたトークンを削除してエラーを表示する。
     */
    @Override
    public void error(final String code) {
        // The code is recorded first, then the token imported during parsing is deleted by its
        // serial number. This relies on tokenInfo still holding the parsed token, which onFinished
        // leaves in place on its success path.
        errorCode = code;
        try {
            // If the SDK cannot delete the token, the reported code becomes "A999", so the generic
            // screen replaces the original error.
            new AndroidSecurIDLib(this).deleteToken(tokenInfo.getSerialNumber());
        } catch (SecurIDLibException e) {
            errorCode = "A999";
        }
        settingTaskError();
    }

    /**
     * ログイン成功コールバック
     */
    @Override
    public void success(final BiometricsServiceInfo serviceInfo,
            final BiometricsLimitInfo newLimitInfo,
            final List<CustomMessageInfo> customMessageList) {
        // The service info and limit info received here are kept in memory; they are written to
        // storage only further down.
        tokenInfo.setBiometricsServiceInfo(serviceInfo);
        limitInfo = newLimitInfo;
        // A negative CTF_CHECK_START_DAYS resource skips saving altogether and leads to the error
        // screen in the else branch.
        long checkDays = getResources().getInteger(R.integer.CTF_CHECK_START_DAYS);
        if (checkDays >= 0) {

            // The check start date is the expiration date minus that many days. checkDays is a
            // long, so the product is computed in long arithmetic: 30 days gives 2,592,000,000 ms,
            // which is more than the int maximum of 2,147,483,647.
            tokenInfo.setCtfUpdateCheckStartDate(new Date(
                    tokenInfo.getExpirationDate().getTime() - checkDays * 24 * 60 * 60 * 1000));

            // The device ID is fetched again into a local variable here, not taken from the
            // deviceId field sent with the request.
            String deviceId = TokenDataHelper.getDeviceId();
            tokenInfo.setDeviceId(deviceId);



            try {
                // The begin date is today's date in Tokyo, truncated to the day. A ParseException
                // clears all session data and opens the error screen.
                Date beginDate =
                        SecurityUtils.truncateToDateTokyo(SecurityUtils.getTokyoTime());
                tokenInfo.setBeginDate(beginDate);
            } catch (ParseException e) {
                TokenDataHelper.clearAllSessionData();
                showTaskErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false,
                        true, true);
                return;
            }

            // The normal and DR server URLs and the DR flag URL are copied from the connection
            // used for this request onto the token.
            tokenInfo.setRasUrl(serverConnection.getConfigRasUrl());
            tokenInfo.setImgUrl(serverConnection.getImgUrl());
            tokenInfo.setRasUrlDR(serverConnection.getConfigRasUrlDr());
            tokenInfo.setImgUrlDR(serverConnection.getImgUrlDr());
            tokenInfo.setDRFlgUrl(serverConnection.getDrFlgUrl());
            // The token is stored with an empty biometrics record: no codes, an empty login ID and
            // an empty selected login method.
            BiometricsInfo biometricsInfo = new BiometricsInfo();
            biometricsInfo.setTokenInfoId(tokenInfo.getId());
            biometricsInfo.setBiometricsCodeList(new ArrayList<>());
            BiometricsUseInfo biometricsUseInfo = new BiometricsUseInfo();
            biometricsUseInfo.setLoginId("");
            biometricsUseInfo.setSelectLoginMethod("");
            biometricsInfo.setBiometricsUseInfo(biometricsUseInfo);
            tokenInfo.setBiometricsInfo(biometricsInfo);
            tokenInfo.setCustomMessageList(customMessageList);

            long tokenId;
            // Saves the token, gets its new ID and saves the limit info. It then reloads the
            // stored token by that ID as the selected token, so the next screens work from what
            // was saved rather than from this in-memory object.
            try {

                // トークン情報を保存し、IDを取得する
                tokenId = TokenDataHelper.saveToken(tokenInfo, getAppObj().getUserId_2(), true);
                TokenDataHelper.saveBiometricsLimitInfo(limitInfo, true);

                // トークン情報をDBへ再アクセスし取得する
                getAppObj().setSelectedTokenInfo(TokenDataHelper.getTokenDetail(tokenId));

            } catch (OtpException e) {
                TokenDataHelper.clearAllSessionData();
                showTaskErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false,
                        true, true);
                return;
            }
            // The application-level limit info is updated only after both saves succeed.
            getAppObj().setBiometricsLimitInfo(limitInfo);

            int count = getAppObj().getRegisteredTokenCount();
            // The in-memory count goes up by one. For example, 9 becomes 10, so the next add
            // attempt stops at the FORMS24_MSG1 dialog in acceptAddToken().
            getAppObj().setRegisteredTokenCount(count + 1);

            // Here clearSessionData is called, whereas the failure paths in this activity call
            // clearAllSessionData.
            TokenDataHelper.clearSessionData();
            // 操作完了画面
            Intent nextIntent = new Intent(this, AddTokenCompActivity.class);
            nextActivityLandscape(nextIntent);

            // Once the next screen has been started, the task reference is dropped and the
            // in-memory token is destroyed, since the stored copy is now the selected token.
            task = null;
            clearResponseData();

        } else {
            // The error screen is reached only when the CTF_CHECK_START_DAYS resource is negative.
            TokenDataHelper.clearAllSessionData();
            showTaskErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false,
                    true, true);
        }
    }
    /**
     * S27（トークン設定完了）。
     *
     */
    public static class AddTokenCompActivity extends MessageActivity {

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onClickForTitileLeftBtn(final View v) {
            // NOP
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onClickForTitileRightBtn(final View v) {
            //ボタン連打抑止
            if (backKeyPressed) {
                return;
            }
            // The flag is set before opening the manual and is not cleared here, so later taps on
            // either button return early while it stays true.
            backKeyPressed = true;

            String urlString = getString(R.string.MANUAL_URL_S27);
            try {
                openBrowser(urlString);
            } catch (OtpException oe) {
                TokenDataHelper.clearAllSessionData();
                showErrorActivity(
                        getString(R.string.SEH_ET6_A999), null, false, false, true,
                        true);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onClickForMainBtn(final View v) {
            //ボタン連打抑止
            if (backKeyPressed) {
                return;
            }
            backKeyPressed = true;

            // The main button leads on to ChangeTokenNameActivity, through the same landscape
            // navigation helper used in AddTokenActivity.
            Intent nextIntent = new Intent(this, ChangeTokenNameActivity.class);
            nextActivityLandscape(nextIntent);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getServiceName() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getTitleName() {
            return getString(R.string.S27_NAME);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getTitleLeftBtnName() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getTitleRightBtnName() {
            return getString(R.string.HELP_BUTTON);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getMessage() {
            return getResources().getString(R.string.FORMS04_MSG2);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getMainBtnName() {
            return getString(R.string.NEXT_BUTTON);
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_message);
            initLayout();

            Resources resources = getResources();


            // After initLayout, the title bar background, title text and right-hand title button
            // take fixed colors from resources.
            LinearLayout titleLayout1 = (LinearLayout) findViewById(R.id.base_layout_title);
            titleLayout1.setBackgroundColor(resources.getColor(R.color.title_bg_color));

            TextView titleTv1 = (TextView) findViewById(R.id.base_tv_title);
            titleTv1.setTextColor(resources.getColor(R.color.title_text_color));

            ButtonForImage titleRightBtn = (ButtonForImage) findViewById(R.id.base_btn_title_right);
            titleRightBtn.setTextColor(getResources().getColor(R.color.title_text_color));

        }
    }

}
