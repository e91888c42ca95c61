/*
 * Runs the token update from a waiting screen. The update button, or a set
 * tabActivity.tsChangeRequired flag when the view is built, starts a TokenFetchTask. The task
 * generates a SecurID one-time password for the selected token, sends it to the server and parses
 * the Shift-JIS reply into responseData and errorCode. onFinished validates the transaction ID and
 * TDP data, stores them on the app object, and posts a local broadcast on the main looper.
 * changeReceiver, registered in onAttach and unregistered in onDetach, then either switches to
 * TsFragment or routes errorCode through settingUpdateTaskError to an error dialog or error
 * activity. The task, the receiver and the error helpers all share the fields errorCode,
 * responseData, connection and fetchTask.
 */
package jp.co.renriza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.security.util.SecurityUtils;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.biometrics.NetworkRequest;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

public class TsWaitFragment extends BaseFragment {

    /**
     * Task currently running, or null; it is cleared by onFinished, the receiver and both error
     * helpers, and onResume reattaches it from the manager.
     */
    private TokenFetchTask fetchTask;
    /**
     * Built from the request parameters in doInBackground and released both in its finally block
     * and in markRunning before a new run.
     */
    private ServerUrlConfig connection;
    /**
     * Shift-JIS response bytes laid out as: bytes 0-1 return code, bytes 2-11 transaction ID,
     * bytes 12 onward Base64 TDP data; zeroed by clearResponseData.
     */
    private byte[] responseData;
    /**
     * An empty value means success; "A6xx" marks local response-format failures, "S6" plus the
     * server code marks server errors, and "A999" marks any other failure.
     */
    private String errorCode;
    /**
     * Set from the app object's selected token in onCreateView; the task reads its serial number
     * and PIN mode, so a task must not start before the view is created.
     */
    TokenInfo tokenInfo;

    /**
     * レスポンス解析処理
     */
    private void acceptTsUpdate(InputStream in){
        //レスポンス解析
        if(in == null){
            // A missing stream gets the same code A600 that a FAIL request result gets in
            // doInBackground.
            errorCode = "A600";
            return;
        }
        try {
            // The whole body is read as text, then re-encoded to Shift-JIS so the fixed byte
            // offsets used below match the server layout.
            String resTmp = TokenDataHelper.readStreamAsString(in);
            responseData = resTmp.getBytes("Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            errorCode = "A999";
            return;
        } catch (IOException e) {
            errorCode = "A999";
            return;
        }
        // Fewer than two bytes cannot hold even the return code.
        if(responseData.length < 2){
            //戻り値分のバイトデータが取得できなかった場合は処理中断
            errorCode = "A601";
            return;
        }
        //戻り値解析。何かしらエラーが発生した場合は処理中断
        String returnCd = extractByte(responseData, 0, 2);
        // Length rules: "OK" with exactly 2 bytes gives A602; "OK" with 3 to 12 bytes gives A601,
        // because the transaction ID fills bytes 2-11 and TDP data must start at byte 12; any
        // other code with more than 2 bytes gives A603.
        if("OK".equals(returnCd) && responseData.length == 2){
            //OKであるがTdpデータが含まれない場合は処理中断
            errorCode = "A602";
            return;
        }else if("OK".equals(returnCd) && responseData.length <= 12){
            //OKであるがTdpデータが不足している場合は処理中断
            errorCode = "A601";
            return;
        }else if(! "OK".equals(returnCd) && responseData.length > 2){
            //OKではないがTdpデータが含まれる場合は処理中断
            errorCode = "A603";
            return;
        }
        // Every branch except OK produces "S6" followed by the return code, the same result the
        // final else gives for unlisted codes; only H2 does extra work.
        String errorPrefix = "S6";
        if("OK".equals(returnCd)) {
            // Reached only for "OK" with at least 13 bytes; the empty code tells onFinished to
            // parse the rest of responseData.
            errorCode = "";
        } else if("A1".equals(returnCd)) {
            errorCode = "S6A1";
        } else if("A2".equals(returnCd)) {
            errorCode = "S6A2";
        } else if("A3".equals(returnCd)) {
            errorCode = "S6A3";
        } else if("A6".equals(returnCd)) {
            errorCode = "S6A6";
        } else if("B3".equals(returnCd)) {
            errorCode = "S6B3";
        } else if("B5".equals(returnCd)) {
            errorCode = "S6B5";
        } else if("B6".equals(returnCd)) {
            errorCode = "S6B6";
        }else if("D2".equals(returnCd)) {
            errorCode = "S6D2";
        }else if("E2".equals(returnCd)) {
            errorCode = "S6E2";
        }else if("E3".equals(returnCd)) {
            errorCode = "S6E3";
        }else if("G1".equals(returnCd)) {
            errorCode = "S6G1";
        }else if("H1".equals(returnCd)) {
            errorCode = "S6H1";
        }else if("H2".equals(returnCd)) {
            // H2 generates an OTP without a PIN only to read how many seconds the current code
            // stays valid, then blocks that long before reporting S6H2; for example, 20 seconds
            // remaining sleeps 20000 ms. A library failure or an interrupt gives A999 instead.
            try {
                AndroidSecurIDLib base = new AndroidSecurIDLib(tabActivity);
                Otp otp = base.getOtp(tokenInfo.getSerialNumber(), new byte[0]);
                int sleepTime = otp.getTimeRemaining();
                Thread.sleep(sleepTime * 1000); // s to ms
            } catch (SecurIDLibException e) {
                errorCode = "A999";
                return;
            } catch (InterruptedException e) {
                errorCode = "A999";
                return;
            }
            errorCode = "S6H2";
        }else if("H9".equals(returnCd)) {
            errorCode = "S6H9";
        }else if("J5".equals(returnCd)) {
            errorCode = "S6J5";
        }else if("K1".equals(returnCd)) {
            errorCode = "S6K1";
        } else if("EX".equals(returnCd)) {
            errorCode = "S6EX";
        } else {
            errorCode = errorPrefix + returnCd;
        }
    }

    /**
     * レスポンスデータ制御初期化処理
     */
    private void clearResponseData(){
        //例外(AfterTask内)でも確実に領域を0初期化
        errorCode = "";
        // The bytes are overwritten with zeros before the reference is dropped, so the response
        // content does not stay in the array.
        if(responseData != null){
            for(int i = 0; i < responseData.length; i++){
                responseData[i] = 0x00;
            }
            responseData = null;
        }
    }

    /**
     * 文字列取得処理
     * @param array バイトデータ
     * @param start 取得開始位置
     * @param len 取得長さ
     * @return 文字列
     */
    private String extractByte(byte[] array, int start, int len){
        // Copies len bytes starting at start; the caller must keep start + len within
        // array.length, or the copy throws ArrayIndexOutOfBoundsException.
        byte[] extractArray = new byte[len];
        for(int i = 0 ; i < len ; i++){
            extractArray[i] = array[i + start];
        }
        String result;
        try{
            // The bytes are decoded as Shift-JIS and trimmed, so a space-padded field such as "A1
            // " still compares equal to "A1".
            result = new String(extractArray, "Shift-JIS");
            result = result.trim();
        }catch(UnsupportedEncodingException e){
            //エラーが発生するわけないが一応catch文内に記述
            errorCode = "A999";
            return null;
        }
        // A result that is blank after trimming becomes null, which callers treat as a missing
        // field.
        if(SecurityUtils.isNullOrEmpty(result)){
            return null;
        }else{
            return result;
        }
    }


    /**
     * タスク異常終了処理(振分け処理
     */
    private void settingUpdateTaskError(){
        // Message format arguments; the order matters, with the update name first and the code
        // last wherever both are added.
        ArrayList<String> errMsgArgList = new ArrayList<String>();
        //エラーコード制御
        if(SecurityUtils.isNullOrEmpty(errorCode) || "S6K1".equals(errorCode) || "A999".equals(errorCode)){
            // Session data is cleared for an empty code, S6K1 and A999 before the branches below
            // run.
            TokenDataHelper.clearAllSessionData();
        }
        String errTitle = "";
        // An empty code is rewritten to A999 and the method recurses once; that pass clears the
        // session and, since A999 is neither listed nor prefixed with "S6", ends in the irregular
        // branch.
        if(SecurityUtils.isNullOrEmpty(errorCode)){
            errorCode = "A999";
            settingUpdateTaskError();
            return;
        }else if("A600".equals(errorCode)) {
            // A600 (request failure or missing stream) shows only the code as its argument.
            errTitle = getString(R.string.SEH_ET3_A100);
            errMsgArgList.add(errorCode);
        }else if("A601".equals(errorCode) || "A602".equals(errorCode)  || "A603".equals(errorCode)){
            //レスポンスコードA601:戻り値分のバイトデータが取得できなかった、またはTdpデータが不足している場合は処理中断
            //レスポンスコードA602:レスポンスコードがOKであるがTdpデータが含まれない場合は処理中断
            //レスポンスコードA603:レスポンスコードがOKではないがTdpデータが含まれる場合は処理中断
            errTitle = getString(R.string.SEH_ET2_A001);
            // A601 to A603 are response-format failures and share one title, with the update name
            // and the code as arguments.
            errMsgArgList.add(getString(R.string.S60_UPDATE_NAME));
            errMsgArgList.add(errorCode);
        }else if("S6A1".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_A001);
            errMsgArgList.add(getString(R.string.S60_UPDATE_NAME));
            errMsgArgList.add(errorCode);
        }else if("S6A2".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_A002);
            errMsgArgList.add(errorCode);
        }else if("S6A3".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_A002);
            errMsgArgList.add(errorCode);
        }else if("S6A6".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_A6);
            errMsgArgList.add(errorCode);
        }else if("S6B3".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_B3);
            errMsgArgList.add(errorCode);
        }else if("S6B5".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_B5_2);
            errMsgArgList.add(errorCode);
        }else if("S6B6".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_A001);
            errMsgArgList.add(getString(R.string.S60_UPDATE_NAME));
            errMsgArgList.add(errorCode);
        }else if("S6D2".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_A001);
            errMsgArgList.add(getString(R.string.S60_UPDATE_NAME));
            errMsgArgList.add(errorCode);
        }else if("S6E2".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_E2);
            errMsgArgList.add(errorCode);
        }else if("S6E3".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_E3);
            errMsgArgList.add(errorCode);
        }else if("S6G1".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_A001);
            errMsgArgList.add(getString(R.string.S60_UPDATE_NAME));
            errMsgArgList.add(errorCode);
        }else if("S6H1".equals(errorCode)) {
            errMsgArgList.add(getString(R.string.S60_UPDATE_NAME));
            errMsgArgList.add(errorCode);
            // The H1 title depends on the PIN mode: "0" uses SEH_ET1_H1, any other value uses
            // SEH_ET1_H1_2.
            errTitle = getString("0".equals(tokenInfo.getPinMode()) ?
                    R.string.SEH_ET1_H1:R.string.SEH_ET1_H1_2);
        }else if("S6H2".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET1_H2);
            errMsgArgList.add(errorCode);
        }else if("S6H9".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET2_A001);
            errMsgArgList.add(getString(R.string.S60_UPDATE_NAME));
            errMsgArgList.add(errorCode);
        }else if("S6J5".equals(errorCode)) {
            //待機画面を再表示
            if(tabActivity.isForeground()){
                // J5 shows no message. In the foreground it replaces this screen with a fresh
                // TsWaitFragment whose arguments are empty; otherwise it records that class in the
                // app intent and sets the resume flags so the screen appears when the app resumes.
                BaseFragment dispFrag = new TsWaitFragment();
                Bundle arg = new Bundle();
                dispFrag.setArguments(arg);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.root_fragment, dispFrag, "tabIdTs");
                ft.commit();
            }else{
                //AppObjのIntentに再開時に表示するFragmentを保存
                tabActivity.getAppObj().getIntent().putExtra("resumeFragmnetTs", TsWaitFragment.class);
                pendingResume = true;
                resumeTs = true;
            }
            return;
        }else if("S6K1".equals(errorCode)) {
            //アプリバージョンチェック
            String appVersion = tabActivity.getAppObj().getAppVersion();
            // K1 needs the app version as its first argument; without one the code becomes A999
            // and the recursion ends in the irregular branch.
            if(SecurityUtils.isNullOrEmpty(appVersion)){
                errorCode = "A999";
                settingUpdateTaskError();
                return;
            }
            errTitle = getString(R.string.SEH_ET1_K1);
            errMsgArgList.add(appVersion);
            errMsgArgList.add(errorCode);
            // K1 goes to the error activity rather than the dialog and differs from the other
            // activity cases only in passing true as the second flag.
            showTaskErrorActivity(errTitle, errMsgArgList, false, true, true, true);
            return;
        }else if("S6EX".equals(errorCode)) {
            errTitle = getString(R.string.SEH_ET2_A001);
            errMsgArgList.add(getString(R.string.S60_UPDATE_NAME));
            errMsgArgList.add(errorCode);
        }else if(errorCode.startsWith("S6")){
            //上記の事前定義したエラーコード以外のエラーコード
            errTitle = getString(R.string.SEH_ET2_A001);
            errMsgArgList.add(getString(R.string.S60_UPDATE_NAME));
            errMsgArgList.add(errorCode);
            // S6 codes not listed above, for example "S6Z9", get the generic title with the update
            // name and the code.
            showTaskErrorActivity(errTitle, errMsgArgList, false, false, true, true);
            return;
        }else{
            //イレギュラー
            errTitle = getString(R.string.SEH_ET6_A999);

            // Here the argument list is still empty, so only the title is passed.
            showTaskErrorActivity(errTitle, errMsgArgList, false, false, true, true);
            return;
        }
        // Every branch that did not return ends here with a dialog.
        showTaskErrorDialog(errTitle, errMsgArgList);
    }


    /**
     * タスクエラー画面表示処理
     * @param msg メッセージ
     * @param msgArgList 引数
     */
    private void showTaskErrorActivity(String msg, ArrayList<String> msgArgList, boolean canBack, boolean canTok, boolean canClear, boolean canFinish){
        // Both error helpers clear the response and drop the task reference before showing
        // anything, so the next update starts with no leftover state.
        clearResponseData();
        fetchTask = null;
        showErrorActivity(msg, msgArgList, canBack, canTok, canClear, canFinish);
    }

    /**
     * タスクエラーダイアログ表示処理
     * @param msg メッセージ
     * @param msgArgList 引数
     */
    private void showTaskErrorDialog(String msg, ArrayList<String> msgArgList){
        clearResponseData();
        fetchTask = null;
        showErrorDialog(msg, msgArgList);
    }

    /**
     * タスクの実態
     */
    public class TokenFetchTask extends NetworkRequest {
        /**
         * Request map built by TokenDataHelper.refreshTokenUrls and checked for completeness
         * before any connection is made.
         */
        Map<String, String> params;
        /**
         * One-time password generated in doInBackground and sent as the tokencode parameter.
         */
        String otp;

        public TokenFetchTask(Map<String, String> params) {
            super(tabActivity);
            this.params = params;
        }

        /**
         * ワンタイムパスワードを生成してサーバーへ送信する
         */
        @Override
        protected Throwable doInBackground(Void... voids) {
            try {
                //ヘッダーに設定する情報が不足した場合
                if(TokenDataHelper.isUrlMapIncomplete(params)){
                    // An incomplete map is returned as the task result rather than thrown; the
                    // receiver turns any non-null result into A999.
                    return new OtpException();
                }

                // Stored in the outer field so that both the finally block and markRunning can
                // release it.
                connection = new ServerUrlConfig(params);

                AndroidSecurIDLib base = new AndroidSecurIDLib(tabActivity);
                Otp otpObject;
                //まずワンタイムパスワードを生成
                if("0".equals(tokenInfo.getPinMode())) {
                    // PIN mode "0" generates the OTP with an empty PIN; any other mode passes a
                    // clone of the stored PIN, so the library gets its own copy of the array.
                    otpObject = base.getOtp(tokenInfo.getSerialNumber(), new byte[0]);
                }else{
                    byte[] pinBytes = tabActivity.getAppObj().getPin().clone();
                    otpObject = base.getOtp(tokenInfo.getSerialNumber(), pinBytes);
                }
                //ワンタイムパスワード取得
                otp = otpObject.getOtp();
            }catch (SecurIDLibException e) {
                // SecurID failures are returned as the result, skipping the request.
                return e;
            }

            try{
                // Builds the query type=15&serial=...&tokencode=..., each value URL-encoded as
                // Shift-JIS; the serial loses its leading zeros, for example "000123456789"
                // becomes "123456789".
                String type = URLEncoder.encode("15", "Shift-JIS");
                String serialNumber = tokenInfo.getSerialNumber().replaceFirst("0*", "");
                String serial = URLEncoder.encode(serialNumber, "Shift-JIS");
                String tokencode = URLEncoder.encode(otp, "Shift-JIS");

                // FAIL sets A600 and CANCEL leaves errorCode as markRunning cleared it; any other
                // result is parsed unless the task was cancelled meanwhile.
                switch(requestWithValue(connection, "?type=" + type +"&serial=" + serial + "&tokencode=" + tokencode)){
                    case FAIL:
                        errorCode = "A600";
                        break;
                    case CANCEL:
                        break;
                    default:
                        if(isCancelled()) {
                            //キャンセル時の処理
                            break;
                        }
                        //レスポンス解析
                        acceptTsUpdate(connection.getInputStream());
                        break;
                }
            }catch(Throwable e){
                // Any other failure, including the encoding calls, becomes the task result.
                return e;
            }finally {
                // Runs on every path so the connection is released even after an exception.
                if(connection!=null){connection.release();}
            }
            return null;
        }

        /**
         * 非同期処理終了時
         * @param error
         */
        @Override
        protected void onFinished(final Throwable error) {
            super.onFinished(error);
            //TASKアクティビティ制御
            fetchTask = null;

            //タスク戻り値制御
            if(error == null && SecurityUtils.isNullOrEmpty(errorCode)) {
                // Runs only when the request and acceptTsUpdate succeeded; any check below that
                // fails leaves errorCode at A999.
                try{
        /*妥当性チェック①トランザクションID：トランザクションIDの形式チェック*/
                    String transactionId = extractByte(responseData, 2, 10);
                    if(!SecurityUtils.isDigitsOnly(transactionId)){
                        throw new OtpException();
                    }
        /*妥当性チェック②TDPデータ：Base64デコードが失敗した場合*/
                    byte[] base64DecodeBytes = Base64.decode(extractByte(responseData, 12, responseData.length - 12), Base64.DEFAULT);
        /*妥当性チェック③TDPデータ：異常なチェックのTDPデータだった場合*/
                    byte[] tdpTransactionData = (byte[]) new AndroidSecurIDLib(tabActivity).getDataFromTdp(base64DecodeBytes).get("tdpTransactionData");
                    // The library extracts the transaction bytes from the TDP data; they are
                    // decoded as UTF-8 and split on tabs with limit -1 so trailing empty fields
                    // count, for example "a\tb\t\t\t" yields 5 fields.
                    String tdpTransactionDataText = new String(tdpTransactionData, "UTF-8");
                    String[] infoarr = tdpTransactionDataText.split("\t",-1);
                    if(infoarr == null){
                        throw new OtpException();
                    }else if(infoarr.length != 5){
                        throw new OtpException();
                    }
        /*妥当性チェック④TDPデータ：TDPデータの内容が取得できない場合*/
                    if(SecurityUtils.isNullOrEmpty(infoarr[0])
                            || SecurityUtils.isNullOrEmpty(infoarr[1])){
                        // Fields one and two are required.
                        throw new OtpException();
                    }
            //項目４と項目５のうち一方のみに値が設定されているとき
                    if((SecurityUtils.isNullOrEmpty(infoarr[3]) && !SecurityUtils.isNullOrEmpty(infoarr[4]))
                                || (!SecurityUtils.isNullOrEmpty(infoarr[3]) && SecurityUtils.isNullOrEmpty(infoarr[4]))){
                        // Fields four and five must be both set or both empty.
                        throw new OtpException();
                    }
                    //TransactionIDをAppObjに保持
                    tabActivity.getAppObj().setTransactionId(transactionId);
                    //TdpDataをAppObjに保持
                    tabActivity.getAppObj().setTdpData(tdpTransactionData);
                }catch(IllegalArgumentException e){
                    errorCode = "A999";
                }catch(SecurIDLibException e){
                    errorCode = "A999";
                }catch(UnsupportedEncodingException e){
                    errorCode = "A999";
                }catch(OtpException e){
                    errorCode = "A999";
                }
            }

            // Posting to the main looper makes the receiver's screen changes run on the UI thread;
            // the intent action is this class name, matching the filter set in onAttach.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // BroadcastReceiverの実態へ
                    Intent intent = new Intent(TsWaitFragment.class.getName());
                    // The throwable travels as a Serializable extra, and the receiver reads it
                    // back with getSerializableExtra.
                    intent.putExtra("ChangeFragmentIntentThrowable", error);
                    intent.putExtra("ChangeFragmentIntentErrorCode", errorCode);

                    // BroadcastReceiverのonReceiveが呼び出される
                    LocalBroadcastManager.getInstance(tabActivity).sendBroadcast(intent);
                }
            });
        }

        /**
         * レスポンスデータと接続を初期化
         */
        @Override
        protected void markRunning() {
            // Before each run, clears the previous response data and releases any previous
            // connection.
            super.markRunning();

            //Activity制御
            clearResponseData();

            //接続制御初期化
            if(connection != null){
                connection.release();
                connection = null;
            }
        }
    }

    /**
     * タスク終了時に呼び出し
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        // Receives the broadcast posted by onFinished and decides between the next screen and
        // error handling.
        @Override
        public void onReceive(Context context, Intent intent) {
        // AsyncTaskの実態から呼び出される
            Throwable error = (Throwable)intent.getSerializableExtra("ChangeFragmentIntentThrowable");
            // errorCode is replaced by the value carried in the intent, the final code as the task
            // set it.
            errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
            fetchTask = null;

            // Any throwable overrides whatever code arrived, with A999.
            if (error != null) {
                //例外があった場合はerrorコードへ設定
                errorCode = "A999";
            }

            //ケース① 処理完了
            if(SecurityUtils.isNullOrEmpty(errorCode)){
                // On success in the foreground it switches to TsFragment; otherwise that class is
                // saved in the app intent and the resume flags are set.
                if(tabActivity.isForeground()){
                    //画面遷移
                    BaseFragment dispFrag = new TsFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.root_fragment, dispFrag, "tabIdTs");
                    ft.commit();
                } else {
                    //AppObjのIntentに再開時に表示するFragmentを保存
                    tabActivity.getAppObj().getIntent().putExtra("resumeFragmnetTs", TsFragment.class);
                    pendingResume = true;
                    resumeTs = true;
                }
                return;
            }

            //ケース② 処理失敗
            settingUpdateTaskError();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Broadcastの登録
        IntentFilter intentFilter = new IntentFilter(TsWaitFragment.class.getName());
        // Registered in onAttach and unregistered in onDetach, so broadcasts are handled only
        // while the fragment is attached.
        LocalBroadcastManager.getInstance(tabActivity).registerReceiver(changeReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.activity_ts_standby,container,false);

        ArrayList<String> toastMsgArgList = new ArrayList<String>();
        String toastMsg = "";
        boolean changedFlg = false;
        // These arguments are read once and then removed, so rebuilding the view does not repeat
        // the changed-message or the error dialog.
        if(getArguments() != null){
            changedFlg = getArguments().getBoolean("tsChangedFlg", false);
            toastMsg = getArguments().getString("tsUpdateErrorMsg");
            toastMsgArgList = getArguments().getStringArrayList("tsUpdateErrorMsgArgList");
            getArguments().remove("tsChangedFlg");
            getArguments().remove("tsUpdateErrorMsg");
            getArguments().remove("tsUpdateErrorMsgArgList");
        }

        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();
        // BaseFragmentからタブのFragmentでの開始が来たときの対応
        Intent intent = tabActivity.getAppObj().getIntent();
        if (intent != null) {
            // Clears the resume marker set by the receiver or the J5 branch, now that this screen
            // is being shown.
            intent.removeExtra("resumeFragmnetTs");

            //AppObjのintentに設定したTsに渡すパラメータを削除
            String close_msg_key = String.valueOf(R.id.S61_ts_comp_message);
            intent.removeExtra(close_msg_key);
        }

        // ワンタイムパスワード取得画面で利用するアプリ共通タイトルレイアウトの設定
        setTitleName(rootView, tokenInfo.getNameAddCustomName());
        // The PIN re-input button is wired only when the PIN mode is not "0"; it clears the stored
        // PIN and then simulates a back key press.
        if(!"0".equals(tokenInfo.getPinMode())) {
            //PINあり時のみ表示
            getTitleLeftBtnForPinReinput(rootView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabActivity.backKeyPressed) {
                        return;
                    }
                    //ソフトキーボード強制判定非表示メソッド
                    tabActivity.closeSoftKeyboad();
                    //PIN再入力画面遷移のため、PINリセットを要求
                    tabActivity.getAppObj().clearPin();
                    tabActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));    // BackKeyのイベントを発行
                }
            });
        }
        getTitileRightBtnForManual(rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabActivity.backKeyPressed) {
                    return;
                }
                // backKeyPressed acts as a busy flag: all three click handlers return early while
                // it is set, and it is set before any action starts.
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);
                //ソフトキーボード強制判定非表示メソッド
                tabActivity.closeSoftKeyboad();
                //マニュアル画面表示
                try {
                    openBrowser(getString(R.string.MANUAL_URL_S63));
                }catch(OtpException e){
                    // If the manual cannot be opened, session data is cleared and the irregular
                    // error activity is shown.
                    TokenDataHelper.clearAllSessionData();
                    showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                }
            }
        });

        TextView mainMsg = rootView.findViewById(R.id.S63_tv_ts_wait_message);
        if(changedFlg){
            // 更新時メッセージ表示
            mainMsg.setText(getString(R.string.FORMS63_MSG3));
        }else{
            // 通常時メッセージ表示
            mainMsg.setText(getString(R.string.FORMS63_MSG2));
        }
        tabActivity.setLayoutMarginWidthLevel1(mainMsg, true, false);

        final ButtonForImage update = rootView.findViewById(R.id.S63_btn_update);
        Drawable upadate_icon = getResources().getDrawable(R.drawable.update);
        upadate_icon.setColorFilter(getFontColor(), PorterDuff.Mode.SRC_IN);
        update.setCompoundDrawablesWithIntrinsicBounds(upadate_icon, null, null, null);

        // TextViewの文字サイズから余白分を推測し、その推測した余白分をtextViewの余白に設定
        update.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                // Estimates the text width as text size times character count and centres it. For
                // example, width 600, text left 20, size 40 and 5 characters give a padding of
                // (600 - 220) / 2 = 190. The listener removes itself, so the estimate runs only on
                // the first layout.
                Rect textRect = new Rect();
                update.getLineBounds(0, textRect);
                float totalSize = update.getTextSize() * update.getText().length();
                int paddingSize = (update.getMeasuredWidth() - (textRect.left + (int)totalSize))/2;
                update.setPadding(paddingSize, update.getPaddingTop(), update.getPaddingRight(), update.getPaddingBottom());
                update.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);

                Map<String, String> params;
                try{
                    // Builds the request map for the selected token; if that fails, the irregular
                    // error activity is shown and no task starts.
                    params = TokenDataHelper.refreshTokenUrls(tabActivity.getAppObj(), tokenInfo);
                }catch(OtpException e){
                    showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                    return;
                }

                // The task reports back only through onFinished and the broadcast to
                // changeReceiver.
                fetchTask = new TokenFetchTask(params);
                fetchTask.start();
            }
        });
        tabActivity.setLayoutMarginWidthLevel2(update, false, true);

        //レイアウトの字色設定
        LinearLayout linear_layout = rootView.findViewById(R.id.S63_linear_layout);
        settingFontColor(linear_layout);

        updateLayout(rootView);

        tabActivity.changeTabTsInfoNotExist();

        //引数で渡されたエラーメッセージを表示
        if(! SecurityUtils.isNullOrEmpty(toastMsg)){
            // Shows the error carried in this fragment's arguments, if there is one.
            showErrorDialog(toastMsg,toastMsgArgList);
        }

        //session情報 初期化
        TokenDataHelper.clearTransactionSession();

        // A pending change request starts the update automatically, once: the flag is reset and
        // the same busy and tab locks as the button are applied.
        if (tabActivity.tsChangeRequired) {
            tabActivity.backKeyPressed = true;
            tabActivity.tsChangeRequired = false;
            tabActivity.setTabEnabled(false);

            Map<String, String> params;
            try {
                params = TokenDataHelper.refreshTokenUrls(tabActivity.getAppObj(), tokenInfo);
            } catch (OtpException e) {
                showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                return rootView;
            }

            fetchTask = new TokenFetchTask(params);
            fetchTask.start();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Receiverの解除
        LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(changeReceiver);
    }

    @Override
    public void onPause(){
        super.onPause();
        if (fetchTask != null) {
            // Dismisses the task's active dialog while paused.
            fetchTask.dismissActiveDialog();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // A task still held by the manager is reattached to the activity, with tabs disabled until
        // it finishes.
        NetworkRequest resumeTask = manager.findRunningTask(TokenFetchTask.class);
        if (resumeTask != null) {
            // modal state にする
            tabActivity.setTabEnabled(false);
            fetchTask = (TokenFetchTask)resumeTask;
            fetchTask.attachActivity(tabActivity);
        }
    }

}
