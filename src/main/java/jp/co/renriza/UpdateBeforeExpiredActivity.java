/*
 * Shows the screen that offers to renew the selected token before it expires, and carries out or
 * postpones that renewal. Cancel stores a new "check start" date and returns to the tab screen. OK
 * generates a one-time code, builds the request map and starts CtfUpdateTask. The task sends the
 * request in the background and parses the reply in acceptCtfUpdate, which imports the new token
 * into the SDK. onFinished then saves and switches the token, or passes the shared errorCode to
 * settingTaskError. The errorCode, response, serverConnection and updateToken fields are shared
 * between the UI thread and the task's background work.
 */
package jp.co.renriza;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import app.security.util.SecurityUtils;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.biometrics.NetworkRequest;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.MessageActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.TabActivity;
import jp.co.renriza.common.TokenInfoValidator;
import jp.co.renriza.utils.FileUtils;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;

/**
 * S51 # 有効期限前の自動更新
 */
public class UpdateBeforeExpiredActivity extends BaseActivity {

  /**
   * Raw reply bytes, filled by acceptCtfUpdate. clearResponseData overwrites them with zeros
   * before dropping the reference, so they should not be kept elsewhere.
   */
  private byte[] response;
  /**
   * The running renewal task. onResume sets it again from the task manager, and it is nulled once
   * the task ends in success or error.
   */
  private CtfUpdateTask ctfTask;
  private ServerUrlConfig serverConnection;
  private TokenInfo selectedToken;
  private TokenInfo updateToken;
  /**
   * Error state shared by the background parse and onFinished. An empty or null value means
   * success, and clearResponseData resets it to "".
   */
  private String errorCode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update_before_expired);

    // 選択中のトークン情報を取得
    selectedToken = getAppObj().getSelectedTokenInfo();
    // Without a selected token nothing on this screen can be filled, so only the system error is
    // shown.
    if (selectedToken == null) {
      // システムエラーを表示
      showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
      return;
    }
    // タイトルセット
    String tokenName = selectedToken.getNameAddCustomName();
    setTitleName(tokenName);
    // 右ボタンをセット
    getTitileRightBtnForManual().setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // backKeyPressed blocks a second tap while a transition is under way. The same pattern is
        // used in each handler below.
        if (backKeyPressed) {
          return;
        }
        backKeyPressed = true;
        try {
          openBrowser(getString(R.string.MANUAL_URL_S51));
        } catch (OtpException e) {
          showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false,
              true, true);
        }
      }
    });

    // 文言をセット
    TextView message = (TextView) findViewById(R.id.S51_message);
    // The expiration date in the message text is formatted with the Tokyo-based formatter,
    // matching the dates used elsewhere in this class.
    String expire = SecurityUtils.formatTokyoDate(selectedToken.getExpirationDate());
    message.setText(MessageFormat.format(getString(R.string.FORMS51_MSG1), expire));

    // キャンセルボタンをセット
    Button btnCancel = (Button) findViewById(R.id.S51_btn_cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (backKeyPressed) {
          return;
        }
        backKeyPressed = true;
        // Postpones the renewal prompt by computing the next date on which the check should start,
        // then returns to the tab screen.
        Resources res = getResources();
        long noCheckInterval;
        Date checkDate;

        // 次回チェック開始日の算出
        noCheckInterval = res.getInteger(R.integer.CTF_NO_CHECK_INTERVAL); // Days
        // A negative configured interval would move the check date the wrong way, so it is treated
        // as a system error.
        if (noCheckInterval < 0) {
          // システムエラーを表示
          showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false,
              true, true);
          return;
        }
        try {
          // Start of today from truncateToDateTokyo, plus the configured number of days, plus a
          // fixed 32400000 ms.
          Date today = new Date(SecurityUtils.truncateToDateTokyo(new Date()).getTime()
              + (1000L * 60L * 60L * 24L * noCheckInterval) + 32400000L);
          // Expiration minus the same number of days. For example, with 7 days and an expiration
          // 30 days away, this gives day 23 while the line above gives about day 7.
          checkDate = new Date(selectedToken.getExpirationDate().getTime()
              - (1000L * 60L * 60L * 24L * noCheckInterval));
          // Keeps the earlier of the two dates. With the numbers above the day-7 value wins, but
          // with an expiration 10 days away the expiration-based day 3 wins, so the prompt returns
          // before expiry.
          checkDate = checkDate.before(today) ? checkDate : today;
        } catch (ParseException e) {
          showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
          return;
        }

        // 次回チェック開始日を設定
        if (!checkDate.equals(selectedToken.getCtfUpdateCheckStartDate())) {
          try {
            TokenDataHelper.updateCtfUpdateCheckStartDate(
                selectedToken.getId(), checkDate);
            selectedToken.setCtfUpdateCheckStartDate(checkDate);
            getAppObj().setSelectedTokenInfo(selectedToken);
          } catch (OtpException e) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false,
                true, true);
            return;
          }
        }

        // タブ画面へ遷移
        Intent nextIntent = new Intent(UpdateBeforeExpiredActivity.this, TabActivity.class);
        nextIntent.setFlags(getIntent().getFlags());
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras are copied from the intent held by the app object, not from this activity's own
        // intent. onFinished below reads getIntent() instead.
        Intent currentIntent = getAppObj().getIntent();
        nextIntent.putExtra(
            "successBiometrics",
            currentIntent.getBooleanExtra("successBiometrics", false));
        // The five S10 input values are keyed by the string form of their view ids and passed on
        // unchanged, so the tab screen can restore them.
        String eT01 = currentIntent.getStringExtra(String
            .valueOf(R.id.S10_et_interface_input_01));
        String eT02 = currentIntent.getStringExtra(String
            .valueOf(R.id.S10_et_interface_input_02));
        String eT03 = currentIntent.getStringExtra(String
            .valueOf(R.id.S10_et_interface_input_03));
        String eT04 = currentIntent.getStringExtra(String
            .valueOf(R.id.S10_et_interface_input_04));
        String eT05 = currentIntent.getStringExtra(String
            .valueOf(R.id.S10_et_interface_input_05));
        nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_01), eT01);
        nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_02), eT02);
        nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_03), eT03);
        nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_04), eT04);
        nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_05), eT05);
        // Both delete flags are sent as false, because this path neither deletes a token nor
        // returns from a deletion.
        nextIntent.putExtra("returnDeleteTokenFlg", false);
        nextIntent.putExtra("deletedTokenFlg", false);
        nextActivityPotrait(nextIntent);
      }
    });

    // OKボタンをセット
    Button btnOk = (Button) findViewById(R.id.S51_btn_ok);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (backKeyPressed) {
          return;
        }
        backKeyPressed = true;
        AndroidSecurIDLib sdk;
        String tokenCode;

        try {
          // Reloads the token from storage by id rather than trusting the cached copy. The fresh
          // copy then replaces the app's selected token, so the PIN and auth mode checks below use
          // stored values.
          selectedToken = TokenDataHelper.getTokenDetail(getAppObj().getSelectedTokenInfo().getId());
          getAppObj().setSelectedTokenInfo(selectedToken);
          sdk = new AndroidSecurIDLib(getApplicationContext());
          // Chooses the PIN for code generation. When either the auth mode or the PIN mode is "0",
          // an empty byte array is used, otherwise a clone of the PIN held by the app object.
          if ("0".equals(selectedToken.getUseAuthMode()) || "0".equals(selectedToken.getPinMode())) {
            tokenCode = sdk.getOtp(
                getAppObj().getSelectedTokenInfo().getSerialNumber(), new byte[0]).getOtp();
          } else {
            tokenCode = sdk.getOtp(
                getAppObj().getSelectedTokenInfo().getSerialNumber(), getAppObj().getPin().clone())
                .getOtp();
          }
        } catch (OtpException e) {
          // A failure here clears all session data, not only token caches, before the system error
          // is shown.
          TokenDataHelper.clearAllSessionData();
          showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
          return;
        } catch (SecurIDLibException e) {
          TokenDataHelper.clearAllSessionData();
          showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
          return;
        }

        Map<String, String> map;
        try {
          // Builds the server URL parameters for this token. The task checks the map for
          // completeness again in the background before using it.
          map = TokenDataHelper.refreshTokenUrls(getAppObj(), selectedToken);
        } catch (OtpException e) {
          showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false,
              true, true);
          return;
        }

        // A new task is created for each OK tap. It receives the code and the map, so it does not
        // read UI state for them.
        ctfTask = new CtfUpdateTask(tokenCode, map);
        ctfTask.start();
      }
    });

    // 文字色の設定
    settingFontColor((LinearLayout) findViewById(R.id.S51_linear_layout_ctf_update));

    // レイアウト調整
    updateLayout();
    // レイアウトのマージンを調整
    setLayoutMarginWidthLevel1(message, true, false);
    setLayoutMarginWidthLevel2(btnOk, false, false);
    setLayoutMarginWidthLevel2(btnCancel, false, true);
  }

  @Override
  protected void onDestroy() {
    // Wipes reply bytes even when the activity is destroyed mid-task.
    clearResponseData();
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // When the activity is recreated while a renewal is still running, the existing task is
    // reattached instead of starting another request.
    CtfUpdateTask task = manager.findRunningTask(CtfUpdateTask.class);
    if (task != null) {
      ctfTask = task;
      ctfTask.attachActivity(this);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (ctfTask != null) {
      // Only the dialog is dismissed on pause. The task itself keeps running and is picked up
      // again in onResume.
      ctfTask.dismissActiveDialog();
    }
  }

  /**
   * Network task for the renewal. doInBackground runs the request and acceptCtfUpdate off the UI
   * thread, and onFinished handles the outcome on the UI side.
   */
  public class CtfUpdateTask extends NetworkRequest {

    private String otp;
    private Map<String, String> requestParams;

    public CtfUpdateTask(String otp, Map<String, String> requestParams) {
      super(UpdateBeforeExpiredActivity.this);
      this.otp = otp;
      this.requestParams = requestParams;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
      // Request type sent as the "type" parameter of the query string.
      String method = "11";
      String encodedUrl;

      try {
        // 必須のパラメータが未設定の場合、異常終了
        if (TokenDataHelper.isUrlMapIncomplete(requestParams)) {
          // A non-null result is turned into errorCode "A999" by onFinished.
          return new OtpException();
        }

        // Stored in the activity field so markRunning and the finally block can release it.
        serverConnection = new ServerUrlConfig(requestParams);

        // CTF自動更新
        // [?type=<method>&serial=<serial>&tokencode=<tokencode>&curtime=<curtime>]
        String responseDate = SecurityUtils.getTokyoTimestamp();
        String encodedMethod = URLEncoder.encode(method, "Shift-JIS");
        // replaceFirst with "0*" removes only leading zeros, because the pattern always matches at
        // index 0. For example, "000123456" becomes "123456" and "123000" is left unchanged.
        String encodedSerial = URLEncoder.encode(
            getAppObj().getSelectedTokenInfo().getSerialNumber().replaceFirst("0*", ""),
            "Shift-JIS");
        String encodedToken = URLEncoder.encode(otp, "Shift-JIS");
        String encodedDate = URLEncoder.encode(responseDate, "Shift-JIS");
        // Each value is URL-encoded as Shift-JIS before being joined into the query string, in the
        // order type, serial, tokencode, curtime.
        encodedUrl = "?type=" + encodedMethod
            + "&serial=" + encodedSerial
            + "&tokencode=" + encodedToken
            + "&curtime=" + encodedDate;
        // 通信結果の種別で分岐
        int resultType = requestWithValue(serverConnection, encodedUrl).ordinal();
        // Ordinal 1 maps to "A300". Ordinal 2 returns with errorCode left as it is, and other
        // ordinals go on to read the reply.
        if (resultType == 1) {
          errorCode = "A300";
          return null;
        }
        if (resultType == 2) {
          return null;
        }

        // A cancelled task stops before the reply is parsed or any token is imported.
        if (isCancelled()) {
          return null;
        }

        acceptCtfUpdate(serverConnection.getInputStream());
      } catch (Throwable e) {
        errorCode = "A999";
        return null;
      } finally {
        // The connection is released on every exit path, including early returns and exceptions.
        if (serverConnection != null) {
          serverConnection.release();
        }
      }
      return null;
    }

    @Override
    protected void onFinished(Throwable result) {
      super.onFinished(result);
      Resources res = getResources();
      long noCheckStartDays;

      // A returned throwable and a set errorCode both lead to settingTaskError. Only an empty
      // errorCode continues to commit the new token.
      if (result != null) {
        errorCode = "A999";
      }
      if (!SecurityUtils.isNullOrEmpty(errorCode)) {
        settingTaskError();
        return;
      }

      // 次回のCTF更新チェック開始日の設定（次回の有効期限のN日前の日付をセット）
      noCheckStartDays = res.getInteger(R.integer.CTF_CHECK_START_DAYS); // Day
      // A negative configuration is refused with "A999" before anything is saved.
      if (noCheckStartDays >= 0) {
        Date nextCheckDate = new Date(
            getAppObj().getUpdateTokenInfo().getExpirationDate().getTime()
            - (1000L * 60L * 60L * 24L * noCheckStartDays));
        getAppObj().getUpdateTokenInfo().setCtfUpdateCheckStartDate(nextCheckDate);
      } else {
        errorCode = "A999";
        settingTaskError();
        return;
      }

      // 確定処理
      try {
        // The updated token is saved first. switchToUpdateToken and the cache clears run only
        // after the save succeeds, so a failed save leaves the current token in use.
        TokenDataHelper.saveToken(getAppObj().getUpdateTokenInfo(), (char[]) null);
      } catch (OtpException e) {
        errorCode = "A999";
        settingTaskError();
        return;
      }
      TokenDataHelper.switchToUpdateToken();
      TokenDataHelper.clearSessionData(); // トークン関連のメモリキャッシュ情報をクリア
      clearResponseData();
      ctfTask = null;
      // The success screen gets its extras from this activity's own intent. Cancel and
      // CompleteUpdateBeforeExpiredActivity read them from the app object's intent.
      Intent nextIntent = new Intent(UpdateBeforeExpiredActivity.this,
          CompleteUpdateBeforeExpiredActivity.class);
      Intent currentIntent = getIntent();
      nextIntent.putExtra("successBiometrics",
          currentIntent.getBooleanExtra("successBiometrics", false));
      String eT01 = currentIntent.getStringExtra(
          String.valueOf(R.id.S10_et_interface_input_01));
      String eT02 = currentIntent.getStringExtra(
          String.valueOf(R.id.S10_et_interface_input_02));
      String eT03 = currentIntent.getStringExtra(
          String.valueOf(R.id.S10_et_interface_input_03));
      String eT04 = currentIntent.getStringExtra(
          String.valueOf(R.id.S10_et_interface_input_04));
      String eT05 = currentIntent.getStringExtra(
          String.valueOf(R.id.S10_et_interface_input_05));
      nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_01), eT01);
      nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_02), eT02);
      nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_03), eT03);
      nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_04), eT04);
      nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_05), eT05);
      nextActivityLandscape(nextIntent);
    }

    @Override
    protected void markRunning() {
      // Before each run, leftover reply data and errorCode are reset and any previous connection
      // is released, so state from an earlier attempt is not reused.
      super.markRunning();

      clearResponseData();
      if (serverConnection != null) {
        serverConnection.release();
        serverConnection = null;
      }
    }
  }

  /**
   * Parses the reply on the background thread. Bytes 0-1 hold the status, 2-9 the expiration date,
   * 10 the auth mode flag and 11 onward the token data. Results are reported only through
   * errorCode, updateToken and the app's update token info.
   */
  private void acceptCtfUpdate(InputStream inputStream) {
    String responseCode;

    // A missing stream is reported as "A300", the same code used for ordinal 1 in doInBackground.
    if (inputStream == null) {
      errorCode = "A300";
      return;
    }

    // レスポンス情報を取得
    try {
      // The reply is read as a string and turned back into Shift-JIS bytes, so the fixed byte
      // offsets below count Shift-JIS bytes.
      response = TokenDataHelper.readStreamAsString(inputStream).getBytes("Shift-JIS");
    } catch (UnsupportedEncodingException e) {
      errorCode = "A999";
      return;
    } catch (IOException e) {
      errorCode = "A999";
      return;
    }

    // レスポンス長が不正な場合
    if (response.length < 11 && response.length != 2) {
      errorCode = "A301";
      return;
    }

    // ステータスコードの取得
    responseCode = extractByte(response, 0, 2);
    // "OK" with 11 or more bytes is the only case that goes on to build the new token.
    if ("OK".equals(responseCode) && response.length >= 11) {
      // 正常終了・通常レスポンス
    } else if ("OK".equals(responseCode) && response.length == 2) {
      errorCode = "A302";
      return;
    } else if (!"OK".equals(responseCode) && response.length > 2) {
      errorCode = "A303";
      return;
    } else {
      // Only a bare 2-byte status reaches here. Each known code maps to "S3" plus the code, and
      // unknown codes also fall through to "S3" plus the code.
      if ("A1".equals(responseCode)) {
        errorCode = "S3A1";
      } else if ("A2".equals(responseCode)) {
        errorCode = "S3A2";
      } else if ("A3".equals(responseCode)) {
        errorCode = "S3A3";
      } else if ("A5".equals(responseCode)) {
        errorCode = "S3A5";
      } else if ("A6".equals(responseCode)) {
        errorCode = "S3A6";
      } else if ("B3".equals(responseCode)) {
        errorCode = "S3B3";
      } else if ("B5".equals(responseCode)) {
        errorCode = "S3B5";
      } else if ("D1".equals(responseCode)) {
        errorCode = "S3D1";
      } else if ("D2".equals(responseCode)) {
        errorCode = "S3D2";
      } else if ("D3".equals(responseCode)) {
        errorCode = "S3D3";
      } else if ("D4".equals(responseCode)) {
        errorCode = "S3D4";
      } else if ("E2".equals(responseCode)) {
        errorCode = "S3E2";
      } else if ("E4".equals(responseCode)) {
        errorCode = "S3E4";
      } else if ("G1".equals(responseCode)) {
        errorCode = "S3G1";
      } else if ("H1".equals(responseCode)) {
        errorCode = "S3H1";
      } else if ("H2".equals(responseCode)) {
        errorCode = "S3H2";
        // For "H2", the thread waits for the seconds left on the current empty-PIN code before
        // returning. A later attempt then cannot reuse the same code, and errorCode stays "S3H2"
        // unless the SDK call or the wait fails.
        try {
          // 現在のトークンコードの残り有効時間だけ待機
          AndroidSecurIDLib sdk = new AndroidSecurIDLib(this);
          Thread.sleep(sdk.getOtp(
              getAppObj().getSelectedTokenInfo().getSerialNumber(), new byte[0])
              .getTimeRemaining() * 1000);
          return;
        } catch (SecurIDLibException e) {
          errorCode = "A999";
          return;
        } catch (InterruptedException e) {
          errorCode = "A999";
          return;
        }
      } else if ("H9".equals(responseCode)) {
        errorCode = "S3H9";
      } else if ("EX".equals(responseCode)) {
        errorCode = "S3EX";
      } else if ("K1".equals(responseCode)) {
        errorCode = "S3K1";
      } else {
        errorCode = "S3" + responseCode;
      }
      return;
    }

    // レスポンスからトークン情報を取得
    updateToken = new TokenInfo();
    // 認証方式フラグ
    updateToken.setUseAuthMode(extractByte(response, 10, 1));
    if ("0".equals(updateToken.getUseAuthMode())) {
      // In mode "0" the reply must be exactly 92 bytes: 11 header bytes plus 81 token bytes. 91
      // bytes gives "A301" and 93 gives "A303".
      if (response.length < 92) {
        errorCode = "A301";
        return;
      } else if (response.length > 92) {
        errorCode = "A303";
        return;
      }
    }
    // S3トークンサービスID
    updateToken.setId(getAppObj().getSelectedTokenInfo().getId());
    updateToken.setServiceId(getAppObj().getSelectedTokenInfo().getServiceId().clone());
    updateToken.setName(getAppObj().getSelectedTokenInfo().getName());
    updateToken.setPinMode(getAppObj().getSelectedTokenInfo().getPinMode());
    updateToken.setDeviceId(getAppObj().getSelectedTokenInfo().getDeviceId());
    // 認証方式が統合の場合
    if ("0".equals(updateToken.getUseAuthMode())) {
      // Mode "0" keeps the 81-byte block from offset 11 as the token data, and mode "1" below
      // keeps everything from offset 11 to the end.
      updateToken.setCtf(extractByte(response, 11, 81).toCharArray());
      updateToken.setRsats(null);
    }
    // 認証方式が単独の場合
    if ("1".equals(updateToken.getUseAuthMode())) {
      try {
        updateToken.setRsats(extractByte(response, 11, response.length - 11).toCharArray());
      } catch (IllegalArgumentException e) {
        errorCode = "A999";
        return;
      }
      updateToken.setCtf(null);
    }
    // Eight bytes from offset 2 are parsed strictly further down. A parse failure gives "A308".
    String responseDate = extractByte(response, 2, 8);
    // トークンの有効期限
    updateToken.setCtfFlg(getAppObj().getSelectedTokenInfo().getCtfFlg());
    updateToken.setResynchAuthFlg(getAppObj().getSelectedTokenInfo().getResynchAuthFlg());
    // The serial number and the check start date are left null here. The serial is set after the
    // SDK import, and the check date is set in onFinished.
    updateToken.setSerialNumber(null);
    updateToken.setCtfUpdateCheckStartDate(null);
    updateToken.setBrokenDataFlg(false);
    updateToken.setBeginDate(getAppObj().getSelectedTokenInfo().getBeginDate());
    updateToken.setProvideAuthMode(getAppObj().getSelectedTokenInfo().getProvideAuthMode());
    updateToken.setMessageDisplayDate(getAppObj().getSelectedTokenInfo().getMessageDisplayDate());
    updateToken.setCustomName(getAppObj().getSelectedTokenInfo().getCustomName());
    updateToken.setRasUrl(getAppObj().getSelectedTokenInfo().getRasUrl());
    updateToken.setImgUrl(getAppObj().getSelectedTokenInfo().getImgUrl());
    updateToken.setRasUrlDR(getAppObj().getSelectedTokenInfo().getRasUrlDR());
    updateToken.setImgUrlDR(getAppObj().getSelectedTokenInfo().getImgUrlDR());
    updateToken.setDRFlgUrl(getAppObj().getSelectedTokenInfo().getDRFlgUrl());
    updateToken.setUiInfo(getAppObj().getSelectedTokenInfo().getUiInfo());
    updateToken.setPicList(getAppObj().getSelectedTokenInfo().getPicList());
    updateToken.setInquiryInfo(getAppObj().getSelectedTokenInfo().getInquiryInfo());
    updateToken.setCustomMessageList(getAppObj().getSelectedTokenInfo().getCustomMessageList());
    try {
      updateToken.setExpirationDate(SecurityUtils.parseDateStrict(responseDate));
    } catch (ParseException e) {
      errorCode = "A308";
      return;
    }
    // 認証方式フラグが不正
    if (!TokenInfoValidator.isValidAuthFlag(updateToken.getUseAuthMode())) {
      errorCode = "A314";
      return;
    }
    updateToken.setBiometricsInfo(
        getAppObj().getSelectedTokenInfo().getBiometricsInfo());
    updateToken.setBiometricsServiceInfo(
        getAppObj().getSelectedTokenInfo().getBiometricsServiceInfo());
    // The app holds the new token from this point, before the SDK import. onFinished saves it only
    // when errorCode is still empty.
    getAppObj().setUpdateTokenInfo(updateToken);

    // S3トークンのインポート
    AndroidSecurIDLib sdk = null;
    try {
      sdk = new AndroidSecurIDLib(this); // SDKの初期化
      // The old SDK token is deleted before importing the new one, and a missing token is ignored.
      // Any other SDK error stops the import with "A999".
      sdk.deleteToken(String.valueOf(getAppObj().getSelectedTokenInfo().getSerialNumber()));
    } catch (TokenNotFoundException e) {
      // 何もしない
    } catch (SecurIDLibException e) {
      errorCode = "A999";
      return;
    }
    try {
      String serialNumber;
      if ("0".equals(getAppObj().getUpdateTokenInfo().getUseAuthMode())) {
        // 認証方式が統合の場合
        serialNumber = sdk.importTokenFromCtf(
            String.valueOf(getAppObj().getUpdateTokenInfo().getCtf()),
            new byte[0]); // Blank PIN
        getAppObj().getUpdateTokenInfo().setSerialNumber(serialNumber);
      } else if ("1".equals(getAppObj().getUpdateTokenInfo().getUseAuthMode())) {
        // 認証方式が単独の場合
        String rsats = extractByte(response, 11, response.length - 11);
        byte[] rsatsDecode = Base64.decode(rsats, Base64.DEFAULT); // Base64デコード
        String fileName = SecurityUtils.getTokyoTimestampMillis() + ".rsats";
        String tempFilePath = getApplicationInfo().dataDir + File.separator + fileName; // CTF配布先のファイルパス
        FileUtils.saveFile(tempFilePath, rsatsDecode);
        serialNumber = sdk.importTokenFromFile(
            tempFilePath, new byte[0]);
        getAppObj().getUpdateTokenInfo().setSerialNumber(serialNumber);
        // A failed delete of the temporary file is ignored, so the import is still treated as
        // successful.
        try {
          FileUtils.deleteFile(tempFilePath);
        } catch (OtpException e) {
          // 何もしない
        }
      } else {
        // 認証方式が統合/単独以外の場合
        errorCode = "A999";
        return;
      }
    } catch (SecurIDLibException e) {
      // 認証方式に応じてエラーコードを設定
      if ("0".equals(getAppObj().getUpdateTokenInfo().getUseAuthMode())) {
        errorCode = "A307";
      } else if ("1".equals(getAppObj().getUpdateTokenInfo().getUseAuthMode())) {
        errorCode = "A315";
      } else {
        // 認証方式が統合/単独以外の場合
        errorCode = "A999";
      }
    }
  }

  /**
   * Resets errorCode to "" and zeroes the reply buffer in place before releasing it. Both
   * markRunning and each error exit depend on this reset.
   */
  private void clearResponseData() {
    errorCode = "";
    if (response != null) {
      for (int i = 0; i < response.length; i++) {
        response[i] = '\0';
      }
    }
    response = null;
  }

  /**
   * Calls destroy on both token objects and drops them. Only the activity-style error exit uses
   * this, so selectedToken is still available after a dialog error.
   */
  private void clearTokenData() {
    if (selectedToken != null) {
      selectedToken.destroy();
      selectedToken = null;
    }
    if (updateToken != null) {
      updateToken.destroy();
      updateToken = null;
    }
  }

  /**
   * Copies length bytes from start, decodes them as Shift-JIS and trims the result. Blank text
   * gives null. A range past the array end throws, which doInBackground catches as "A999".
   */
  private String extractByte(byte[] srcBytes, int start, int length) {
    int i;
    byte[] copyBytes = new byte[length];
    String value;

    for (i = 0; i < length; i++) {
      copyBytes[i] = srcBytes[i + start];
    }
    try {
      value = new String(copyBytes, "Shift-JIS").trim();
    } catch (UnsupportedEncodingException e) {
      // A decoding failure sets "A999" here as a side effect while also returning null.
      errorCode = "A999";
      return null;
    }

    return SecurityUtils.isNullOrEmpty(value) ? null : value;
  }

  /**
   * Turns errorCode into a cache clear and a message screen. Each error path ends in either an
   * error dialog, which keeps the token objects, or an error activity, which wipes the reply and
   * token data.
   */
  private void settingTaskError() {
    String strS51 = getResources().getString(R.string.S51_CTF_UPDATE);
    ArrayList<String> errorMsgList = new ArrayList<String>();

    // Most codes clear only token caches. Empty, "A307" and "A999" clear all session data instead.
    if (!SecurityUtils.isNullOrEmpty(errorCode) && (!"A307".equals(errorCode) && !"A999".equals(errorCode))) {
      TokenDataHelper.clearSessionData(); // トークン関連のメモリキャッシュ情報をクリア
    } else {
      TokenDataHelper.clearAllSessionData(); // メモリキャッシュクリア
    }

    if (SecurityUtils.isNullOrEmpty(errorCode)) {
      // システムエラーを表示
      showTaskErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
    } else if ("S3A1".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_A001), errorMsgList);
    } else if ("S3A2".equals(errorCode)) {
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_A002), errorMsgList);
    } else if ("S3A3".equals(errorCode)) {
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_A002), errorMsgList);
    } else if ("S3A5".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_A001), errorMsgList);
    } else if ("S3A6".equals(errorCode)) {
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_A6), errorMsgList);
    } else if ("S3B3".equals(errorCode)) {
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_B3), errorMsgList);
    } else if ("S3B5".equals(errorCode)) {
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_B5), errorMsgList);
    } else if ("S3D1".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_A001), errorMsgList);
    } else if ("S3D2".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_A001), errorMsgList);
    } else if ("S3D3".equals(errorCode)) {
      // The message for "S3D3" depends on the selected token's auth mode. Any mode other than "0"
      // or "1" is handled again as "A999" through a recursive call.
      if ("0".equals(this.selectedToken.getUseAuthMode())) {
        // 統合認証の場合
        errorMsgList.add(errorCode);
        showTaskErrorDialog(getString(R.string.SEH_ET1_D3), errorMsgList);
      } else if ("1".equals(this.selectedToken.getUseAuthMode())) {
        // 単独認証の場合
        errorMsgList.add(strS51);
        errorMsgList.add(errorCode);
        showTaskErrorDialog(getString(R.string.SEH_ET1_A001), errorMsgList);
      } else {
        // システムエラーを表示
        errorCode = "A999";
        settingTaskError();
      }
    } else if ("S3D4".equals(errorCode)) {
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_D4), errorMsgList);
    } else if ("S3E2".equals(errorCode)) {
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_E2_2), errorMsgList);
    } else if ("S3E4".equals(errorCode)) {
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_E4), errorMsgList);
    } else if ("S3G1".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_A001), errorMsgList);
    } else if ("S3H2".equals(errorCode)) {
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET1_H2), errorMsgList);
    } else if ("S3H1".equals(errorCode)) {
      // For "S3H1", PIN mode "0" is checked first. Auth mode "1" then chooses the standalone
      // message, and any other case shows the same message as the PIN-mode case.
      if ("0".equals(this.selectedToken.getPinMode())) {
        // PINなしトークンの場合
        errorMsgList.add(strS51);
        errorMsgList.add(errorCode);
        showTaskErrorDialog(getString(R.string.SEH_ET1_H1), errorMsgList);
      } else if ("1".equals(this.selectedToken.getUseAuthMode())) {
        // 単独トークンの場合
        errorMsgList.add(strS51);
        errorMsgList.add(errorCode);
        showTaskErrorDialog(getString(R.string.SEH_ET1_H1_2), errorMsgList);
      } else {
        // 統合PINトークンの場合
        errorMsgList.add(strS51);
        errorMsgList.add(errorCode);
        showTaskErrorDialog(getString(R.string.SEH_ET1_H1), errorMsgList);
      }
    } else if ("S3H9".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET2_A001), errorMsgList);
    } else if ("S3EX".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET2_A001), errorMsgList);
    } else if ("S3K1".equals(errorCode)) {
      // "S3K1" needs a non-empty data version to show in the message. Without one it falls back to
      // "A999".
      String version = TokenDataHelper.getDataVersion();
      if (!SecurityUtils.isNullOrEmpty(version)) {
        TokenDataHelper.clearAllSessionData();
        errorMsgList.add(version);
        errorMsgList.add(errorCode);
        showTaskErrorActivity(getString(R.string.SEH_ET1_K1), errorMsgList, false, true, true, true);
      } else {
        // システムエラーを表示
        errorCode = "A999";
        settingTaskError();
      }
    } else if ("A300".equals(errorCode)) {
      // "A300" shows a different message for auth modes "0" and "1". Any other mode becomes
      // "A999".
      if ("0".equals(this.selectedToken.getUseAuthMode())) {
        // 統合認証の場合
        errorMsgList.add(errorCode);
        showTaskErrorDialog(getString(R.string.SEH_ET3_A100), errorMsgList);
      } else if ("1".equals(this.selectedToken.getUseAuthMode())) {
        // 単独認証の場合
        errorMsgList.add(errorCode);
        showTaskErrorDialog(getString(R.string.SEH_ET3_A300), errorMsgList);
      } else {
        // システムエラーを表示
        errorCode = "A999";
        settingTaskError();
      }
    } else if ("A301".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET2_A001), errorMsgList);
    } else if ("A302".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET2_A001), errorMsgList);
    } else if ("A303".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET2_A001), errorMsgList);
    } else if ("A307".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorActivity(getString(R.string.SEH_ET2_A001), errorMsgList,
          false, false, true, true);
    } else if ("A308".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET2_A001), errorMsgList);
    } else if ("A314".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorDialog(getString(R.string.SEH_ET2_A001), errorMsgList);
    } else if ("A315".equals(errorCode)) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showTaskErrorActivity(getString(R.string.SEH_ET2_A001), errorMsgList,
          false, false, true, true);
    } else if (errorCode.startsWith("S3")) {
      errorMsgList.add(strS51);
      errorMsgList.add(errorCode);
      showErrorActivity(getString(R.string.SEH_ET2_A001), errorMsgList,
          false, false, true, true);
    } else {
      // システムエラーを表示
      showTaskErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
    }
  }

  /**
   * Clears the reply, destroys both token objects and drops the task before showing the error
   * screen.
   */
  private void showTaskErrorActivity(String message,
      ArrayList<String> displayedErrorList, boolean isSubTitleHeightEnabled, boolean isEmHeightMsg,
      boolean showReturnBtn, boolean isRemoveAutoUpdateTMCheckHint) {
    clearResponseData();
    clearTokenData();
    ctfTask = null;
    showErrorActivity(message, displayedErrorList, isSubTitleHeightEnabled, isEmHeightMsg,
        showReturnBtn, isRemoveAutoUpdateTMCheckHint);
  }

  /**
   * Clears the reply and drops the task but keeps the token objects. settingTaskError reads
   * selectedToken in several branches, so it must still exist when a dialog is chosen.
   */
  private void showTaskErrorDialog(String message, ArrayList<String> displayedErrorList) {
    clearResponseData();
    ctfTask = null;
    showErrorDialog(message, displayedErrorList);
  }

  /**
   * Confirmation screen shown after a successful renewal. Its content is supplied by the
   * MessageActivity hooks, and the left button is disabled.
   */
  public static class CompleteUpdateBeforeExpiredActivity extends MessageActivity {

    @Override
    protected void onClickForTitileLeftBtn(View view) {
      // Do nothing
    }

    @Override
    protected void onClickForTitileRightBtn(View view) {
      if (backKeyPressed) {
        return;
      }
      backKeyPressed = true;
      try {
        openBrowser(getString(R.string.MANUAL_URL_S56));
      } catch (OtpException e) {
        showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false,
            true, true);
      }
    }

    @Override
    protected void onClickForMainBtn(View view) {
      if (backKeyPressed) {
        return;
      }
      backKeyPressed = true;
      Intent nextIntent = new Intent(this, TabActivity.class);
      nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The saved S10 inputs and biometrics flag are passed from the app object's intent to the
      // tab screen, which is cleared back to the top.
      Intent currentIntent = getAppObj().getIntent();
      nextIntent.putExtra(
          "successBiometrics",
          currentIntent.getBooleanExtra("successBiometrics", false));
      String eT01 = currentIntent.getStringExtra(String
          .valueOf(R.id.S10_et_interface_input_01));
      String eT02 = currentIntent.getStringExtra(String
          .valueOf(R.id.S10_et_interface_input_02));
      String eT03 = currentIntent.getStringExtra(String
          .valueOf(R.id.S10_et_interface_input_03));
      String eT04 = currentIntent.getStringExtra(String
          .valueOf(R.id.S10_et_interface_input_04));
      String eT05 = currentIntent.getStringExtra(String
          .valueOf(R.id.S10_et_interface_input_05));
      nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_01), eT01);
      nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_02), eT02);
      nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_03), eT03);
      nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_04), eT04);
      nextIntent.putExtra(String.valueOf(R.id.S10_et_interface_input_05), eT05);
      nextActivityPotrait(nextIntent);
    }

    @Override
    protected String getTitleName() {
      return getString(R.string.S56_SUB_TITLE);
    }

    @Override
    protected String getTitleLeftBtnName() {
      return null;
    }

    @Override
    protected String getTitleRightBtnName() {
      return getResources().getString(R.string.HELP_BUTTON);
    }

    @Override
    protected String getServiceName() {
      return null;
    }

    @Override
    protected String getMessage() {
      // By this point onFinished has switched the stored token, so the name is read from the app's
      // selected token.
      return MessageFormat.format(getString(R.string.FORMS56_MSG1), getAppObj()
          .getSelectedTokenInfo().getNameAddCustomName());
    }

    @Override
    protected String getMainBtnName() {
      return getString(R.string.NEXT_BUTTON);
    }
  }

}
