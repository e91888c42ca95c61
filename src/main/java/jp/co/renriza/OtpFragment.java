package jp.co.renriza;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import app.security.util.SecurityUtils;
import jp.co.renriza.bean.PictureInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.TokenDataHelper;

/**
 * ワンタイムパスワード表示画面(OTPタブ)。
 * 選択中トークンのワンタイムパスワードを表示し、残り時間を1秒ごとに更新する。
 * 残り時間が0になると次のワンタイムパスワードを取得して表示する。
 * タイマーは MyApplication に保持し、画面の一時停止時に BaseActivity が止める。
 * トークンに画像があれば表示し、URL付きの画像を押すとブラウザで開く
 * (ワンタイムパスワード付加フラグが"1"の場合は表示中のワンタイムパスワードをURLに付加する)。
 */
public class OtpFragment extends BaseFragment {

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

    private final Handler handler = new Handler(Looper.getMainLooper());

    public OtpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.activity_otp, container, false);

        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();
        if (tokenInfo == null) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return rootView;
        }

        // タイトル
        setTitleName(rootView, tokenInfo.getNameAddCustomName());
        if (!"0".equals(tokenInfo.getPinMode())) {
            // PINあり時のみ表示: PINを消去し、戻るキーでPIN入力画面へ
            getTitleLeftBtnForPinReinput(rootView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
            if (picture.getImageData() == null) {
                continue;
            }
            ImageView imageView = new ImageView(tabActivity);
            imageView.setImageBitmap(picture.getImageData());
            imageView.setAdjustViewBounds(true);
            if (!SecurityUtils.isNullOrEmpty(picture.getUrl())) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tabActivity.backKeyPressed) {
                            return;
                        }
                        tabActivity.backKeyPressed = true;
                        tabActivity.setTabEnabled(false);
                        String url = picture.getUrl();
                        if ("1".equals(picture.getOtpAddFlg()) && currentOtp != null) {
                            url = url + currentOtp;
                        }
                        try {
                            openBrowser(url);
                        } catch (OtpException e) {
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
                otp = library.getOtp(tokenInfo.getSerialNumber(), pin.clone());
            }
            currentOtp = otp.getOtp();
            timeRemaining = otp.getTimeRemaining();
            interval = Math.max(interval, timeRemaining);
        } catch (SecurIDLibException e) {
            stopTimer();
            TokenDataHelper.clearAllSessionData();
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        otpView.setText(currentOtp);
        showTimeRemaining();
    }

    private void showTimeRemaining() {
        timeView.setText(getString(R.string.OTP_TIME_REMAINING, timeRemaining));
        timeBar.setMax(interval);
        timeBar.setProgress(timeRemaining);
    }

    /**
     * 1秒ごとに残り時間を減らし、0になったら次のワンタイムパスワードを取得する。
     */
    private void startTimer() {
        stopTimer();
        Timer timer = new Timer();
        tabActivity.getAppObj().setOtpTimer(timer);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        timeRemaining--;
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

    private void stopTimer() {
        Timer timer = tabActivity.getAppObj().getOtpTimer();
        if (timer != null) {
            timer.cancel();
            tabActivity.getAppObj().setOtpTimer(null);
        }
    }
}
