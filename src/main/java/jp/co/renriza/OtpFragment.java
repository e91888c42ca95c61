/*
 * OTP tab fragment. On resume it fetches the current one-time password for the selected token from
 * the OTP library, then counts the remaining seconds down on a Timer whose ticks are posted to the
 * main thread. When the count reaches zero it fetches the next password. interval keeps the
 * largest remaining time seen and serves as the progress bar's maximum. The Timer is stored in the
 * application object so stopTimer can cancel it on pause, on errors and before each new Timer. The
 * fragment also builds picture links and a biometric login section that use currentOtp and the
 * token's stored login ID.
 */
package jp.co.renriza;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import app.security.util.SecurityUtils;
import jp.co.renriza.auth.BiometricLoginHelper;
import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsLabelInfo;
import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.BiometricsUseInfo;
import jp.co.renriza.bean.InterfaceInfo;
import jp.co.renriza.bean.InterfaceInputItemInfo;
import jp.co.renriza.bean.PictureInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.biometric.BiometricAuthCallback;
import jp.co.renriza.biometric.BiometricAvailabilityHelper;
import jp.co.renriza.biometrics.BiometricsLoginUseSettingsTask;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.CipherUtils;
import jp.co.renriza.utils.TokenDataHelper;

/**
 * ワンタイムパスワード表示画面(OTPタブ)。
 * 選択中トークンのワンタイムパスワードを表示し、残り時間を1秒ごとに更新する。
 * 残り時間が0になると次のワンタイムパスワードを取得して表示する。
 * タイマーは MyApplication に保持し、画面の一時停止時に BaseActivity が止める。
 * トークンに画像があれば表示し、URL付きの画像を押すとブラウザで開く
 * (ワンタイムパスワード付加フラグが"1"の場合は表示中のワンタイムパスワードをURLに付加する)。
 * トークンの追加サービス情報(電文種別18)が生体認証ログインを提供し、端末が利用できる場合は
 * その設定(連携API"01")・ログイン(連携API"02")・解除(連携API"03")を行う欄を表示する。
 */
public class OtpFragment extends BaseFragment implements BiometricLoginHelper.BiometricLoginUseSettingsListener {

    /** 連携API"01"の入力項目(入力項目コード1～5)の入力欄 */
    private static final int[] INPUT_IDS = {R.id.S10_et_interface_input_01, R.id.S10_et_interface_input_02,
            R.id.S10_et_interface_input_03, R.id.S10_et_interface_input_04, R.id.S10_et_interface_input_05};

    /** 選択中のトークン情報 */
    private TokenInfo tokenInfo;

    /** 表示中のワンタイムパスワード */
    private String currentOtp;

    /** 残り時間(秒) */
    private int timeRemaining;

    /** ワンタイムパスワードの有効時間(秒): 残り時間の最大値 */
    private int interval;

    private TextView otpView;
    private TextView timeView;
    private ProgressBar timeBar;

    /**
     * Bound to the main looper, so Timer ticks, which run on the Timer's own thread, change fields
     * and views only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OtpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.activity_otp, container, false);

        // With no selected token the error screen is shown and the rest of setup is skipped.
        // onResume then finds tokenInfo null and starts no timer.
        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();
        if (tokenInfo == null) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return rootView;
        }

        // タイトル
        setTitleName(rootView, tokenInfo.getNameAddCustomName());
        // For any PIN mode other than "0", the left title button clears the held PIN and sends a
        // synthetic Back key-down to the hosting activity.
        if (!"0".equals(tokenInfo.getPinMode())) {
            // PINあり時のみ表示: PINを消去し、戻るキーでPIN入力画面へ
            getTitleLeftBtnForPinReinput(rootView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while backKeyPressed is set, so the PIN is not cleared in the middle
                    // of another transition.
                    if (tabActivity.backKeyPressed) {
                        return;
                    }
                    tabActivity.getAppObj().clearPin();
                    tabActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
            });
        } else {
            getTitleLeftBtn(rootView);
        }
        getTitileRightBtn(rootView);

        otpView = (TextView) rootView.findViewById(R.id.S10_tv_otp);
        timeView = (TextView) rootView.findViewById(R.id.S10_tv_time_remaining);
        timeBar = (ProgressBar) rootView.findViewById(R.id.S10_progress_time);

        // サービス名
        ((TextView) rootView.findViewById(R.id.S10_tv_service_name)).setText(tokenInfo.getName());

        showPictures((LinearLayout) rootView.findViewById(R.id.S10_layout_pictures));
        showBiometrics();

        // 初回表示時間
        if (tabActivity.getAppObj().getOtpActivityFirstViewTime() == null) {
            tabActivity.getAppObj().setOtpActivityFirstViewTime(SecurityUtils.getTokyoTime());
        }

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.S10_linear_layout);
        tabActivity.setLayoutMarginWidthLevel1(layout, true, false);
        updateLayout(rootView);
        settingFontColor(layout);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tokenInfo == null) {
            return;
        }
        // Each resume fetches a fresh OTP before the timer starts, so the countdown never
        // continues from a value shown before the pause.
        refreshOtp();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * トークンの画像を表示する。URL付きの画像は押すとブラウザで開く。
     */
    private void showPictures(LinearLayout pictureLayout) {
        List<PictureInfo> picList = tokenInfo.getPicList();
        if (picList == null) {
            return;
        }
        for (final PictureInfo picture : picList) {
            // Pictures without image data are skipped entirely, even when they carry a URL.
            if (picture.getImageData() == null) {
                continue;
            }
            ImageView imageView = new ImageView(tabActivity);
            imageView.setImageBitmap(picture.getImageData());
            imageView.setAdjustViewBounds(true);
            // Only pictures with a non-empty URL get a click handler; the others are display only.
            if (!SecurityUtils.isNullOrEmpty(picture.getUrl())) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tabActivity.backKeyPressed) {
                            return;
                        }
                        // The flag and the disabled tabs block further taps while the browser
                        // opens. This handler does not turn them back on.
                        tabActivity.backKeyPressed = true;
                        tabActivity.setTabEnabled(false);
                        String url = picture.getUrl();
                        // Example: a URL ending in "?otp=" with flag "1" and currentOtp "123456"
                        // opens "?otp=123456". The OTP is appended as is, and is left off while no
                        // OTP has been fetched yet.
                        if ("1".equals(picture.getOtpAddFlg()) && currentOtp != null) {
                            url = url + currentOtp;
                        }
                        try {
                            openBrowser(url);
                        } catch (OtpException e) {
                            // If the browser cannot be opened, all session data are cleared before
                            // the error screen.
                            TokenDataHelper.clearAllSessionData();
                            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                        }
                    }
                });
            }
            pictureLayout.addView(imageView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * ワンタイムパスワードを取得して表示する。
     * PIN表示方式が"0"の場合は空のPIN、それ以外は保持中のPINの複製を渡す(未入力ならPIN入力へ)。
     */
    private void refreshOtp() {
        byte[] pin = tabActivity.getAppObj().getPin();
        // A token that uses a PIN cannot produce an OTP without a held PIN. The timer is stopped
        // and a Back key press is sent instead of calling the library.
        if (!"0".equals(tokenInfo.getPinMode()) && pin == null) {
            // PIN未入力: 戻るキーでPIN入力画面へ(PIN再入力ボタンと同じ)
            stopTimer();
            tabActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return;
        }
        try {
            AndroidSecurIDLib library = new AndroidSecurIDLib(tabActivity);
            Otp otp;
            if ("0".equals(tokenInfo.getPinMode())) {
                otp = library.getOtp(tokenInfo.getSerialNumber(), new byte[0]);
            } else {
                // The library receives a clone, so the array it gets is not the one held in the
                // application object.
                otp = library.getOtp(tokenInfo.getSerialNumber(), pin.clone());
            }
            currentOtp = otp.getOtp();
            timeRemaining = otp.getTimeRemaining();
            // interval only grows. Example: a first fetch with 27 seconds left sets 27, a later
            // fetch at the start of a 30-second period raises it to 30, and smaller values leave
            // it there. The bar's maximum thus settles on the longest remaining time observed.
            interval = Math.max(interval, timeRemaining);
        } catch (SecurIDLibException e) {
            stopTimer();
            // A library failure stops the countdown and clears all session data before the error
            // screen is shown.
            TokenDataHelper.clearAllSessionData();
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        otpView.setText(currentOtp);
        showTimeRemaining();
    }

    private void showTimeRemaining() {
        // The remaining seconds fill the format argument of the string resource, and the bar shows
        // them against interval.
        timeView.setText(getString(R.string.OTP_TIME_REMAINING, timeRemaining));
        timeBar.setMax(interval);
        timeBar.setProgress(timeRemaining);
    }

    /**
     * 1秒ごとに残り時間を減らし、0になったら次のワンタイムパスワードを取得する。
     */
    private void startTimer() {
        // Any previous Timer is cancelled first, so repeated resumes never leave two countdowns
        // running.
        stopTimer();
        Timer timer = new Timer();
        tabActivity.getAppObj().setOtpTimer(timer);
        // The first tick comes one second after start, then one every second. Each tick subtracts
        // one, so the count can drift by scheduling delay until the next fetch resets it from the
        // library.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks that arrive after the fragment is detached are dropped, because
                        // getString and the views need an attached fragment.
                        if (!isAdded()) {
                            return;
                        }
                        timeRemaining--;
                        // Example: with timeRemaining at 1, the next tick makes it 0, and
                        // refreshOtp fetches the next password instead of showing 0.
                        if (timeRemaining <= 0) {
                            refreshOtp();
                        } else {
                            showTimeRemaining();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * 生体認証ログイン欄を表示する。生体機能テーブルがあり、端末が生体方式"01"を利用できる
     * (利用不可端末・対象OSバージョンの制限に当たらない)場合のみ表示する。
     * ログインID未設定: 連携API"01"の入力項目と設定ボタン。設定済み: ログインボタンと解除ボタン。
     */
    private void showBiometrics() {
        View layout = rootView.findViewById(R.id.S10_layout_biometrics);
        BiometricsServiceInfo service = tokenInfo.getBiometricsServiceInfo();
        BiometricsLimitInfo limit = tabActivity.getAppObj().getBiometricsLimitInfo();
        // The section is hidden unless the token has biometric service data with labels, limit
        // info exists, and filtering the token's method codes keeps "01". That filtering uses the
        // blacklist and the minimum and maximum OS version maps built from the limit info.
        if (service == null || service.getBioLabelInfo() == null || limit == null
                || !BiometricAvailabilityHelper.filterAvailableMethods(tabActivity, new ArrayList<>(service.getBioCodeList()),
                        true, SecurityUtils.toBlacklistMap(limit), SecurityUtils.toMinVersionMap(limit),
                        SecurityUtils.toMaxVersionMap(limit)).contains("01")) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
        BiometricsLabelInfo label = service.getBioLabelInfo();
        ((TextView) rootView.findViewById(R.id.S10_tv_bio_description)).setText(label.getDescriptionLabel());
        BiometricsInfo bioInfo = tokenInfo.getBiometricsInfo();
        // set means a non-empty login ID is stored for this token. It chooses between the setting
        // inputs with their button and the login and unsetting buttons.
        final boolean set = bioInfo != null && bioInfo.getBiometricsUseInfo() != null
                && !TextUtils.isEmpty(bioInfo.getBiometricsUseInfo().getLoginId());
        final InterfaceInfo setting = BiometricLoginHelper.findInterfaceInfo(tabActivity, "01");
        // All five inputs are hidden first, so a redraw after setting or unsetting leaves no stale
        // fields visible.
        for (int id : INPUT_IDS) {
            rootView.findViewById(id).setVisibility(View.GONE);
        }
        if (!set && setting != null && setting.getInputItemInfoList() != null) {
            for (InterfaceInputItemInfo item : setting.getInputItemInfoList()) {
                // Input item codes map to INPUT_IDS by code minus one; for example, code 3 uses
                // the third field. The item's label becomes the hint.
                EditText input = (EditText) rootView.findViewById(INPUT_IDS[item.getInputItemCode() - 1]);
                input.setHint(item.getLabel());
                // Mask flag "01" turns the field into a password field that hides the typed text.
                if ("01".equals(item.getMaskFlag())) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                input.setVisibility(View.VISIBLE);
            }
        }
        View settingBtn = rootView.findViewById(R.id.S10_btn_bio_setting);
        ((TextView) settingBtn).setText(label.getSettingLabel());
        settingBtn.setVisibility(!set && setting != null ? View.VISIBLE : View.GONE);
        // The listener is attached even while the button is hidden. Each call of showBiometrics
        // replaces all three listeners.
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 入力値を正規表現で確認し、生体認証の後に利用設定を要求する
                for (InterfaceInputItemInfo item : setting.getInputItemInfoList() != null
                        ? setting.getInputItemInfoList() : new ArrayList<InterfaceInputItemInfo>()) {
                    // Each item's text must match its regex in full, as String.matches requires.
                    // The first failure shows a dialog and stops before biometric authentication.
                    if (!inputText(item).matches(item.getRegex())) {
                        showErrorDialog(getString(R.string.FORMS24_MSG2), null);
                        return;
                    }
                }
                // The use-settings request is sent only after the device's biometric check
                // succeeds.
                authenticate(new Runnable() {
                    @Override
                    public void run() {
                        requestUseSettings(setting);
                    }
                });
            }
        });
        View loginBtn = rootView.findViewById(R.id.S10_btn_bio_login);
        ((TextView) loginBtn).setText(label.getBioLoginLabel());
        loginBtn.setVisibility(set ? View.VISIBLE : View.GONE);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate(new Runnable() {
                    @Override
                    public void run() {
                        openBiometricsLogin();
                    }
                });
            }
        });
        View unsettingBtn = rootView.findViewById(R.id.S10_btn_bio_unsetting);
        ((TextView) unsettingBtn).setText(label.getUnsettingLabel());
        unsettingBtn.setVisibility(set ? View.VISIBLE : View.GONE);
        unsettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsetting does not go through authenticate. It passes the current OTP, and on
                // success the stored biometric data are read back and the section is redrawn.
                BiometricLoginHelper.enableBiometricsLogin(tabActivity, new BiometricLoginHelper.UseSettingsCallback() {
                    @Override
                    public void success(String message) {
                        // 解除後の(初期化された)生体認証情報を読み直す
                        try {
                            // Replaces the in-memory token's biometric info, so the following
                            // showBiometrics sees the unset state.
                            tokenInfo.setBiometricsInfo(TokenDataHelper.getTokenDetail(tokenInfo.getId()).getBiometricsInfo());
                        } catch (OtpException e) {
                            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                            return;
                        }
                        showBiometrics();
                        showMessage(message);
                    }

                    @Override
                    public void error(String errMsg) {
                        showErrorActivity(errMsg, null, false, false, true, true);
                    }

                    @Override
                    public void errorDialogMessage(String errMsg) {
                        showErrorDialog(errMsg, null);
                    }
                }, currentOtp);
            }
        });
    }

    private String inputText(InterfaceInputItemInfo item) {
        // Uses the same code-minus-one mapping as the setup loop, so it reads the field that
        // showed this item's label.
        return ((EditText) rootView.findViewById(INPUT_IDS[item.getInputItemCode() - 1])).getText().toString();
    }

    /** 端末の生体認証(生体方式"01")を行い、成功したら next を実行する */
    private void authenticate(final Runnable next) {
        BiometricsLimitInfo limit = tabActivity.getAppObj().getBiometricsLimitInfo();
        // Builds the same three limit maps as showBiometrics and asks for method "01". Only
        // onAuthSuccess continues to the next step.
        BiometricAvailabilityHelper.startBiometricLogin(tabActivity, tabActivity.getSupportFragmentManager(), "01",
                SecurityUtils.toBlacklistMap(limit), SecurityUtils.toMinVersionMap(limit),
                SecurityUtils.toMaxVersionMap(limit), new BiometricAuthCallback() {
                    @Override
                    public void onAuthSuccess() {
                        next.run();
                    }

                    // ロックアウト・中断・キャンセル: 何もしない(ボタンから再度行える)
                    @Override
                    public void onAuthError(int errCode) {
                    }

                    @Override
                    public void cancel() {
                    }

                    @Override
                    public void onNegativeButton() {
                    }
                });
    }

    /**
     * 連携API"01"(生体認証ログイン利用設定)を要求する。URL・POSTデータの{inputNN}を
     * 入力項目コードNNの入力値(Shift-JISでURLエンコード)に置き換える。
     */
    private void requestUseSettings(InterfaceInfo setting) {
        String url = setting.getUrl();
        String postData = setting.getPostData();
        try {
            for (InterfaceInputItemInfo item : setting.getInputItemInfoList() != null
                    ? setting.getInputItemInfoList() : new ArrayList<InterfaceInputItemInfo>()) {
                // Example: item code 3 gives "{input03}". Its text, URL-encoded in Shift-JIS,
                // replaces every occurrence of that placeholder in the URL and, when present, in
                // the POST data.
                String key = String.format("{input%02d}", item.getInputItemCode());
                String value = URLEncoder.encode(inputText(item), "Shift-JIS");
                url = url.replace(key, value);
                // A null or empty POST body is passed on unchanged.
                if (!TextUtils.isEmpty(postData)) {
                    postData = postData.replace(key, value);
                }
            }
        } catch (UnsupportedEncodingException e) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        // The task reports back through this fragment's listener methods below.
        new BiometricsLoginUseSettingsTask(tabActivity, this, setting, url, postData).start();
    }

    /**
     * 連携API"02"(生体認証ログイン)のURLをブラウザで開く。{loginid}・{otp}・{param}は
     * 連携API"03"と同じ値(BiometricLoginHelper.enableBiometricsLogin)。
     */
    private void openBiometricsLogin() {
        InterfaceInfo login = BiometricLoginHelper.findInterfaceInfo(tabActivity, "02");
        // Only reached from the login button, which is shown only when a login ID is set.
        String loginId = tokenInfo.getBiometricsInfo().getBiometricsUseInfo().getLoginId();
        try {
            // The parameter is the encrypted UTF-8 bytes of the OTP and login ID joined by a
            // comma. Example: OTP 123456 and ID user1 encrypt "123456,user1".
            String param = CipherUtils.encryptBioLoginData((currentOtp + "," + loginId).getBytes("UTF-8"));
            // Each placeholder value is URL-encoded in Shift-JIS before it is substituted.
            openBrowser(login.getUrl().replace("{loginid}", URLEncoder.encode(loginId, "Shift-JIS"))
                    .replace("{otp}", URLEncoder.encode(currentOtp, "Shift-JIS"))
                    .replace("{param}", URLEncoder.encode(param, "Shift-JIS")));
        } catch (UnsupportedEncodingException | OtpException e) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
        }
    }

    private void showMessage(String message) {
        // An empty or null message shows no dialog.
        if (!TextUtils.isEmpty(message)) {
            showErrorDialog(message, null);
        }
    }

    /** 利用設定成功: 生体方式"01"・抽出したログインID・ログイン選択方式"01"を保存する */
    @Override
    public void biometricsLoginUseSettingsSuccess(String message, String loginId) {
        // Builds a fresh record rather than editing the old one: method list with "01" only, the
        // given login ID, and selected login method "01".
        BiometricsInfo bioInfo = new BiometricsInfo();
        bioInfo.setTokenInfoId(tokenInfo.getId());
        bioInfo.setBiometricsCodeList(new ArrayList<>(Arrays.asList("01")));
        BiometricsUseInfo useInfo = new BiometricsUseInfo();
        useInfo.setLoginId(loginId);
        useInfo.setSelectLoginMethod("01");
        bioInfo.setBiometricsUseInfo(useInfo);
        try {
            // Saved to storage before the in-memory token changes. A save failure shows the error
            // screen and leaves the section as it was.
            TokenDataHelper.saveBiometricsInfo(bioInfo);
        } catch (OtpException e) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        tokenInfo.setBiometricsInfo(bioInfo);
        showBiometrics();
        showMessage(message);
    }

    @Override
    public void biometricsLoginUseSettingsErrorMessage(String errMsg) {
        showErrorActivity(errMsg, null, false, false, true, true);
    }

    @Override
    public void biometricsLoginUseSettingsErrorDialogMessage(String errMsg, ArrayList<String> errMessageList) {
        showErrorDialog(errMsg, errMessageList);
    }

    private void stopTimer() {
        // The Timer is read from the application object, not from this instance. Clearing the
        // reference makes a second call do nothing.
        Timer timer = tabActivity.getAppObj().getOtpTimer();
        if (timer != null) {
            timer.cancel();
            tabActivity.getAppObj().setOtpTimer(null);
        }
    }
}
