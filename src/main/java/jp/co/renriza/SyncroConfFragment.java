/*
 * Lets the user send the selected token's current and next one-time codes to a sync server and
 * shows the outcome. The Done button builds the server parameters and starts a SyncroTask. The
 * task makes both codes within one clock minute, sends them with a Tokyo timestamp, and stores the
 * server's two-character reply in the shared errorCode field. On the main thread it broadcasts any
 * exception and that code to syncroReceiver. The receiver then shows an error screen or moves to
 * CompleteSyncroFragment; the receiver must be registered in onAttach for the broadcast to arrive.
 */
package jp.co.renriza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.security.util.SecurityUtils;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.biometrics.NetworkRequest;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.MessageFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

public class SyncroConfFragment extends BaseFragment {

    /**
     * Selected token, read in onCreateView. Its serial number and PIN settings drive code
     * generation, and its PIN settings also pick the H1 error message.
     */
    private TokenInfo tokenInfo;
    /**
     * The task that is running, or null. It is set when Done starts a task or onResume finds a
     * running one, and cleared in onFinished and on an error broadcast.
     */
    private SyncroTask syncroTask;
    /**
     * Server connection built in doInBackground and released both there and in markRunning, so a
     * new run never reuses an old connection.
     */
    private ServerUrlConfig connection;
    /**
     * Outcome code shared by the task, acceptSyncro, the receiver and
     * transErrorActivityFromErrorCode. An empty value means success, for example after an "OK"
     * reply.
     */
    private String errorCode;

    /**
     * Runs on the main thread for the broadcast that onFinished posts. Its action string is the
     * class name, the same as the filter registered in onAttach.
     */
    private final BroadcastReceiver syncroReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Throwable exception = (Throwable) intent.getSerializableExtra("ChangeFragmentIntentThrowable");
            // Overwrites the field with the code carried in the intent, which is the value the
            // task held when it finished.
            errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");

            if (exception != null) {
                // Any exception from the background work, including the OtpException returned for
                // incomplete URL parameters, is reported with the generic "A999" code whatever
                // code was set.
                errorCode = "A999";
            }

            // Any non-empty code goes to the error screens. Only an empty or null code leads to
            // the completion screen.
            if(!SecurityUtils.isNullOrEmpty(errorCode)){
                syncroTask = null;
                transErrorActivityFromErrorCode();
                return;
            }

            // A fragment transaction is committed only while the activity is in the foreground.
            // Otherwise the completion fragment class is stored in the app's intent and the two
            // resume flags are set, so no transaction is committed while in the background.
            if (tabActivity.isForeground()) {
                CompleteSyncroFragment newFragment =  new CompleteSyncroFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.root_fragment, newFragment, "tabIdSetting");
                ft.commit();
            } else {
                tabActivity.getAppObj().getIntent().putExtra("resumeFragmnetSetting", CompleteSyncroFragment.class);
                pendingResume = true;
                resumeSetting = true;
            }
        }
    };

    /**
     * Background request that sends the two sync codes. It inherits start, cancel and dialog
     * handling from NetworkRequest and is created only by the Done button.
     */
    public class SyncroTask extends NetworkRequest {

        Map<String, String> paramMap;

        public SyncroTask(Map<String, String> paramMap) {
            super(SyncroConfFragment.this.tabActivity);
            this.paramMap = paramMap;
        }

        @Override
        protected void onFinished(final Throwable exception) {
            super.onFinished(exception);
            syncroTask = null;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SyncroConfFragment.class.getName());
                    intent.putExtra("ChangeFragmentIntentThrowable", exception);
                    // Sends the code set during this run: "" from markRunning, "A400" on a failed
                    // request, or a code from acceptSyncro.
                    intent.putExtra("ChangeFragmentIntentErrorCode", errorCode);
                    LocalBroadcastManager.getInstance(tabActivity).sendBroadcast(intent);
                }
            });
        }

        @Override
        protected void markRunning() {
            super.markRunning();
            errorCode = "";
            if (connection != null) {
                connection.release();
                connection = null;
            }
        }

        @Override
        protected Throwable doInBackground(Void... pararms) {
            try {
                // パラメータチェック
                if (TokenDataHelper.isUrlMapIncomplete(paramMap)) {
                    // An incomplete URL map is reported as an exception, which the receiver turns
                    // into "A999".
                    return new OtpException();
                }
                connection = new ServerUrlConfig(paramMap);
                AndroidSecurIDLib lib = new AndroidSecurIDLib(tabActivity);
                String syncroCode1 = "";
                String syncroCode2 = "";
                String syncroFormat = "yyyyMMddHHmmss";
                String contentsValue = "4";
                String curTimeString = "";
                Date currTime = null;

                boolean codeReady = false;
                Date codeReadyTime = null;
                // 現在のコードと次のコードを同じ分のうちに取得できるまで繰り返す
                while(!codeReady) {
                    currTime = new Date();
                    Otp otp1;
                    Otp otp2;
                    if ("1".equals(tokenInfo.getUseAuthMode()) &&
                            !"0".equals(tokenInfo.getPinMode())) {
                        // 認証モード=PIN あり
                        byte[] rawPinAry = tabActivity.getAppObj().getPin().clone();
                        byte[] pinAry = rawPinAry.clone();
                        otp1 = lib.getOtp(tokenInfo.getSerialNumber(), rawPinAry);
                        otp2 = lib.getNextOtp(tokenInfo.getSerialNumber(), pinAry);
                    } else {
                        // When PIN mode is off, both codes are generated without a PIN.
                        otp1 = lib.getOtp(tokenInfo.getSerialNumber(), "".getBytes("UTF-8"));
                        otp2 = lib.getNextOtp(tokenInfo.getSerialNumber(), "".getBytes("UTF-8"));

                    }

                    syncroCode1 = otp1.getOtp(); // 現在のコード
                    syncroCode2 = otp2.getOtp(); // 次のコード

                    codeReadyTime = new Date();

                    // Compares only the minute field of the two Date objects, not their hours or
                    // days.
                    if(currTime.getMinutes() == codeReadyTime.getMinutes()){
                        codeReady = true;
                    }
                }
                SimpleDateFormat format = new SimpleDateFormat(syncroFormat, Locale.JAPANESE);
                format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                // The timestamp comes from currTime, read before the codes were generated, so it
                // lies in the same minute as both codes. It is formatted in Tokyo time, for
                // example "20240101093000".
                curTimeString = format.format(currTime);

                // Each value is URL-encoded as Shift-JIS. replaceFirst("0*", "") drops leading
                // zeros from the serial, so "000123456" is sent as "123456".
                String urlParams = "?type=" + URLEncoder.encode(contentsValue, "Shift-JIS") +
                        "&serial=" + URLEncoder.encode(tokenInfo.getSerialNumber().replaceFirst("0*",""), "Shift-JIS") +
                        "&code1=" + URLEncoder.encode(syncroCode1, "Shift-JIS") +
                        "&code2=" + URLEncoder.encode(syncroCode2, "Shift-JIS") +
                        "&curtime=" + URLEncoder.encode(curTimeString, "Shift-JIS");

                Result answer = requestWithValue(connection, urlParams);
                // CANCEL ends the run without setting a code, and FAIL records "A400". Any other
                // result falls through to the cancel check and reading the reply.
                switch (answer) {
                    case CANCEL:
                        return null;
                    case FAIL:
                        errorCode = "A400";
                        return null;
                }
                if (isCancelled()) {
                    return null;
                }
                acceptSyncro(connection.getInputStream());
                return null;
            } catch (Throwable thr) {
                return thr;
            } finally {
                // Releases the connection after the reply has been read, on every path including
                // exceptions. The field itself is not set to null here; markRunning clears it on
                // the next run.
                if (connection != null) {
                    connection.release();
                }
            }
        }

    }

    /**
     * Converts the server reply into errorCode. A null stream gives "A400". The reply must be
     * exactly two bytes in Shift-JIS: shorter gives "A401" and longer gives "A403". "OK" gives ""
     * (success), and any other two-character reply R gives "S4"+R. The listed codes produce the
     * same value as the fallback; for example "Q7" gives "S4Q7". An encoding or read failure gives
     * "A999".
     */
    private void acceptSyncro(InputStream ins) {

        if (ins == null) {
            // 処理なし。与えられたInputStreamがnull
            errorCode = "A400";
            return;
        }
        try {

            String stringIn = TokenDataHelper.readStreamAsString(ins);
            // Length is measured in Shift-JIS bytes, so one double-byte character also passes this
            // check.
            byte[] stringInBytes = stringIn.getBytes("Shift-JIS");
            if (stringInBytes.length < 2) {
                // 処理なし。応答が短すぎ
                errorCode = "A401";
                return;
            }
            if (stringInBytes.length > 2) {
                // 処理なし。応答が長すぎ
                errorCode = "A403";
                return;
            }
            String resultCode = new String(stringInBytes, "Shift-JIS");
            if ("OK".equals(resultCode)) {
                errorCode = "";
                return;
            }
            if ("A1".equals(resultCode)) {
                errorCode = "S4A1";
                return;
            }
            if ("A2".equals(resultCode)) {
                errorCode = "S4A2";
                return;
            }
            if ("A3".equals(resultCode)) {
                errorCode = "S4A3";
                return;
            }
            if ("A5".equals(resultCode)) {
                errorCode = "S4A5";
                return;
            }
            if ("A6".equals(resultCode)) {
                errorCode = "S4A6";
                return;
            }
            if ("D2".equals(resultCode)) {
                errorCode = "S4D2";
                return;
            }
            if ("E3".equals(resultCode)) {
                errorCode = "S4E3";
                return;
            }
            if ("G1".equals(resultCode)) {
                errorCode = "S4G1";
                return;
            }
            if ("H1".equals(resultCode)) {
                errorCode = "S4H1";
                return;
            }
            if ("K1".equals(resultCode)) {
                errorCode = "S4K1";
                return;
            }
            if ("H9".equals(resultCode)) {
                errorCode = "S4H9";
                return;
            }
            if ("EX".equals(resultCode)) {
                errorCode = "S4EX";
                return;
            }
            errorCode = "S4" + resultCode;
            return;
        } catch (UnsupportedEncodingException e) {
            errorCode = "A999";
        } catch (IOException e) {
            errorCode = "A999";
        }
    }

    /**
     * Maps errorCode to a message resource and its parameters. Most codes show a dialog, with the
     * function name first when the message takes it, followed by the code. S4K1, unlisted S4 codes
     * and every other value open the error activity instead. A null errorCode is not expected
     * here, because the receiver calls this only for a non-empty code.
     */
    private void transErrorActivityFromErrorCode() {

        ArrayList<String> paramList = new ArrayList<String>();
        String funcName = getString(R.string.S50_NAME);

        if ("A400".equals(errorCode)) { // 処理なし
            paramList.add(errorCode);
            showErrorDialog(
                    getString(R.string.SEH_ET3_A100), paramList);
            return;
        }

        if ("A401".equals(errorCode)) { // 処理なし
            paramList.add(funcName);
            paramList.add(errorCode);
            showErrorDialog(
                    getString(R.string.SEH_ET2_A001), paramList);
            return;
        }

        if ("A403".equals(errorCode)) { // 処理なし
            paramList.add(funcName);
            paramList.add(errorCode);
            showErrorDialog(
                    getString(R.string.SEH_ET2_A001), paramList);
            return;
        }

        if ("S4A1".equals(errorCode)) {
            paramList.add(funcName);
            paramList.add(errorCode);
            showErrorDialog(getString(R.string.SEH_ET1_A001), paramList);
            return;
        }

        if ("S4A2".equals(errorCode)) {
            paramList.add(errorCode);
            showErrorDialog(
                    getString(R.string.SEH_ET1_A002), paramList);
            return;
        }
        if ("S4A3".equals(errorCode)) {
            paramList.add(errorCode);
            showErrorDialog(
                    getString(R.string.SEH_ET1_A002), paramList);
            return;
        }

        if ("S4A5".equals(errorCode)) {
            paramList.add(funcName);
            paramList.add(errorCode);
            showErrorDialog(
                    getString(R.string.SEH_ET1_A001), paramList);
            return;
        }

        if ("S4A6".equals(errorCode)) {
            paramList.add(errorCode);
            showErrorDialog(getString(R.string.SEH_ET1_A6), paramList);
            return;
        }

        if ("S4D2".equals(errorCode)) {
            paramList.add(funcName);
            paramList.add(errorCode);
            showErrorDialog(
                    getString(R.string.SEH_ET1_A001), paramList);
            return;
        }

        if ("S4E3".equals(errorCode)) {
            paramList.add(errorCode);
            showErrorDialog(getString(R.string.SEH_ET1_E3), paramList);
            return;
        }

        if ("S4G1".equals(errorCode)) {
            paramList.add(funcName);
            paramList.add(errorCode);
            showErrorDialog(
                    getString(R.string.SEH_ET1_A001), paramList);
            return;
        }

        // The message depends on whether the token uses PIN authentication, using the same test
        // that chose the PIN branch when the codes were generated.
        if ("S4H1".equals(errorCode)) {
            // 認証モード=PIN ありの場合
            if ("1".equals(tokenInfo.getUseAuthMode()) &&
                    !"0".equals(tokenInfo.getPinMode())) {
                paramList.add(funcName);
                paramList.add(errorCode);
                showErrorDialog(getString(
                        R.string.SEH_ET1_H1_2), paramList);
            } else {
                paramList.add(funcName);
                paramList.add(errorCode);
                showErrorDialog(getString(
                        R.string.SEH_ET1_H1), paramList);
            }
            return;
        }

        if ("S4H9".equals(errorCode)) {
            paramList.add(funcName);
            paramList.add(errorCode);
            showErrorDialog(
                    getString(R.string.SEH_ET2_A001), paramList);
            return;
        }

        // This message needs the app version. When it is missing, the code is changed to "A999"
        // and the method calls itself, which reaches the generic error activity at the end.
        if ("S4K1".equals(errorCode)) {
            String appVersion = tabActivity.getAppObj().getAppVersion();
            if (SecurityUtils.isNullOrEmpty(appVersion)) {
                errorCode = "A999";
                transErrorActivityFromErrorCode();
                return;
            }

            paramList.add(appVersion);
            paramList.add(errorCode);
            showErrorActivity(getString(
                    R.string.SEH_ET1_K1), paramList, false, true, true, true);
            return;
        }

        if ("S4EX".equals(errorCode)) {
            paramList.add(funcName);
            paramList.add(errorCode);
            showErrorDialog(
                    getString(R.string.SEH_ET2_A001), paramList);
            return;
        }

        // Catches any S4 server code that has no case above, for example "S4Q7", and shows it in
        // the error activity with the function name.
        if (errorCode.startsWith("S4")) {
            // サーバーエラー 対応の既存エラー番号の記載なし
            paramList.add(funcName);
            paramList.add(errorCode);
            showErrorActivity(getString(
                    R.string.SEH_ET2_A001), paramList, false, false, true, true);
            return;
        }

        // Reached by "A999" and by any other code that is not handled above; no parameters are
        // passed.
        showErrorActivity(getResources().getString(R.string.SEH_ET6_A999),
                null, false, false, true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.activity_syncro_conf, container,
                false);
        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();
        View tvDesc;
        View tvCaution;
        Button btnDone;
        LinearLayout linearLayout;

        getTitleLeftBtnForBack(v);

        Button btnManual = getTitileRightBtnForManual(v);
        btnManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // backKeyPressed blocks a second tap. It is set, and the tabs disabled, before the
                // browser is opened.
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);

                String url = getString(R.string.MANUAL_URL_S50);
                try {
                    openBrowser(url);
                } catch (OtpException e) {
                    // If the browser cannot be opened, the session data is cleared before the
                    // generic error screen is shown.
                    TokenDataHelper.clearAllSessionData();
                    showErrorActivity(
                            getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                }
            }
        });

        btnDone = (ButtonForImage) v.findViewById(R.id.S50_btn_done);
        btnDone.setText(getResources().getString(R.string.DONE_BUTTON));
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);

                Map<String, String> paramMap = null;
                try {
                    // Builds the server URL parameters for the selected token. If this fails, no
                    // task is started and the generic error screen is shown, with the tabs still
                    // disabled.
                    paramMap = TokenDataHelper.refreshTokenUrls(
                            tabActivity.getAppObj(), tokenInfo);
                } catch (OtpException e) {
                    showErrorActivity(getResources().getString(R.string.SEH_ET6_A999)
                            , null, false, false, true, true);
                    return;
                }

                syncroTask = new SyncroTask(paramMap);
                // Starting the task runs markRunning and then doInBackground. The result arrives
                // later in syncroReceiver.
                syncroTask.start();
            }
        });

        setTitleName(v, tokenInfo.getNameAddCustomName());

        linearLayout = (LinearLayout) v.findViewById(R.id.S50_linear_layout);
        settingFontColor(linearLayout);

        // マージン調整用
        TextView tvMrginAdjustment = (TextView)v.findViewById(R.id.S50_tv_caution_overview);
        tvMrginAdjustment.setTextColor(getResources().getColor(R.color.text_color_red));

        // Layout updates run after the title and fonts are set and before the margin adjustments
        // below.
        updateLayout(v);

        // マージン調整用viewなので、処理は記載しない
        tvDesc = v.findViewById(R.id.S50_tv_description);

        tabActivity.setLayoutMarginWidthLevel1(tvDesc, true,false);
        tabActivity.setLayoutMarginWidthLevel2(tvMrginAdjustment, false, false);

        // マージン調整用viewなので、処理は記載しない
        tvCaution = v.findViewById(R.id.S50_tv_caution_detail);
        tabActivity.setLayoutMarginWidthLevel1(tvCaution, false,false);
        tabActivity.setLayoutMarginWidthLevel2(btnDone, false,true);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (syncroTask != null) {
            syncroTask.dismissActiveDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects to a SyncroTask that is still running, for example after the fragment was
        // recreated, so its dialog and callbacks use the current activity.
        SyncroTask task = manager.findRunningTask(SyncroTask.class);
        if (task != null) {
            this.syncroTask = task;
            syncroTask.attachActivity(tabActivity);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration lasts from attach to detach, so results that arrive while the fragment is
        // paused are still received.
        IntentFilter filter = new IntentFilter(SyncroConfFragment.class.getName());
        LocalBroadcastManager.getInstance(tabActivity).registerReceiver(syncroReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(syncroReceiver);
    }

    /**
     * Completion screen shown after a successful sync. Its main button returns to SettingFragment
     * and its right title button opens the help page. It shows no left button and no service name.
     */
    public static class CompleteSyncroFragment extends MessageFragment {

        @Override
        protected String getMessage() {
            return getString(R.string.FORMS55_MSG1);
        }

        @Override
        protected String getTitleName() {
            return tokenInfo.getNameAddCustomName();
        }

        @Override
        protected String getServiceName() {
            return null;
        }

        @Override
        protected String getMainBtnName() {
            return getString(R.string.BACK_SETTING_BUTTON);
        }

        @Override
        protected void onClickForMainBtn(View v) {
            // Uses the same double-tap guard as the configuration screen, set before the fragment
            // is replaced.
            if (tabActivity.backKeyPressed) {
                return;
            }
            tabActivity.backKeyPressed = true;
            tabActivity.setTabEnabled(false);
            Bundle args = new Bundle();
            SettingFragment newFragment = new SettingFragment();
            newFragment.setArguments(args);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.root_fragment, newFragment, "tabIdSetting");
            ft.commit();
        }

        @Override
        protected String getTitleRightBtnName() {
            return getString(R.string.HELP_BUTTON);
        }

        @Override
        protected String getTitleLeftBtnName() {
            return null;
        }

        @Override
        protected void onClickForTitileRightBtn(View v) {
            if (tabActivity.backKeyPressed) {
                return;
            }
            tabActivity.backKeyPressed = true;
            tabActivity.setTabEnabled(false);

            String url = getString(R.string.MANUAL_URL_S55);
            try {
                openBrowser(url);
            } catch (OtpException e) {
                // Clears session data before the generic error screen when the help page cannot be
                // opened.
                TokenDataHelper.clearAllSessionData();
                showErrorActivity(getResources().getString(R.string.SEH_ET6_A999),
                        null, false, false, true, true);
            }
        }

        @Override
        protected void onClickForTitileLeftBtn(View v) {
        }
    }

}
