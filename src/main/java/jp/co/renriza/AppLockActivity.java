/*
 * Lock screen that checks an entered numeric code before the app continues. unlock validates the
 * format and compares SecurityUtils.md5Hex of the code's UTF-8 bytes with the stored lock code. On
 * a match it marks the session unlocked in the application object and calls goNext. goNext routes
 * first by the returnErrorFlg extra, then by the start-up type held in the application object, and
 * may start an OTP request whose lifecycle onPause and onResume follow. Hashing, storage and
 * routing failures all lead to the same error screen.
 */
package jp.co.renriza;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.security.util.SecurityUtils;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.biometrics.OtpAuthenticator;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.TokenDataHelper;

/**
 * アプリロック解除画面。
 * 入力されたコードの MD5(大文字16進)を保存済みのロックコードと比べ、一致すれば
 * このセッションを解除済みにして、起動種別(0:アイコン 1:メール 2:プッシュ)に応じた画面へ進む。
 * エラー画面から来た場合(returnErrorFlg)はトークン選択画面へ進む。
 */
public class AppLockActivity extends BaseActivity {

    /** ロック解除コード入力欄 */
    private EditText codeEdit;

    /** プッシュ起動時のOTP要求処理 */
    private OtpAuthenticator otpAuthenticator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);

        setTitleName(getString(R.string.APP_LOCK_NAME));
        getTitileLeftBtn();
        getTitileRightBtn();

        codeEdit = (EditText) findViewById(R.id.app_lock_et_code);
        // The keyboard's Done action runs the same check as the button. Returning true consumes
        // the action; any other action falls through to default handling.
        codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    unlock();
                    return true;
                }
                return false;
            }
        });
        Button unlockBtn = (Button) findViewById(R.id.app_lock_btn_unlock);
        unlockBtn.setText(getString(R.string.DECIDE_BUTTON));
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });

        LinearLayout layout = (LinearLayout) findViewById(R.id.app_lock_linear_layout);
        setLayoutMarginWidthLevel1(layout, true, false);
        updateLayout();
        settingFontColor(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // otpAuthenticator is only set by goNext for a push start. It stays null until then, so
        // nothing is resumed before an unlock.
        if (otpAuthenticator != null) {
            otpAuthenticator.resumeRequest();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The typed code is cleared every time the screen leaves the foreground. The null check
        // covers a pause before onCreate has assigned the field.
        if (codeEdit != null) {
            codeEdit.setText("");
        }
        if (otpAuthenticator != null) {
            otpAuthenticator.cancelRequest();
        }
    }

    /**
     * 入力コードを照合する。
     * 形式(数字のみ、32桁以内)はアプリロック設定と同じ規則。
     */
    private void unlock() {
        // backKeyPressed is set once the code matches. Taps or Done actions after a successful
        // unlock are ignored.
        if (backKeyPressed) {
            return;
        }
        String code = codeEdit.getText().toString();
        // Example: "12a4" or a 33-digit code is rejected here with a format dialog, before any
        // hashing, and the entry is kept.
        if (!SecurityUtils.isDigitsOnly(code) || code.length() > 32) {
            ArrayList<String> args = new ArrayList<String>();
            args.add("A914");
            showErrorDialog(getString(R.string.SEH_ET5_A001), args);
            return;
        }
        try {
            String stored = TokenDataHelper.getAppliLockCode();
            // The stored code is read again on every attempt. A mismatch empties the field so the
            // next try starts blank.
            if (!SecurityUtils.md5Hex(code.getBytes("UTF-8")).equals(stored)) {
                codeEdit.setText("");
                showErrorDialog(getString(R.string.APP_LOCK_MISMATCH), null);
                return;
            }
        } catch (UnsupportedEncodingException e) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        } catch (NoSuchAlgorithmException e) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        } catch (OtpException e) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        // Set before any navigation to block a second unlock while the next screen starts. This
        // class never resets it.
        backKeyPressed = true;
        codeEdit.setText("");
        // Recorded before routing, so the session counts as unlocked even when goNext then throws.
        getAppObj().setAppliLockAuth(true);
        try {
            goNext();
        } catch (OtpException e) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
        }
    }

    /**
     * 解除後の遷移(StartActivity のロック判定後と同じ振り分け)。
     */
    private void goNext() throws OtpException {
        MyApplication appObj = getAppObj();
        // Coming back from the error screen skips the start-up routing and always goes to token
        // selection.
        if (getIntent().getBooleanExtra("returnErrorFlg", false)) {
            nextActivityPotrait(new Intent(this, SelectTokenActivity.class));
            return;
        }
        // Both case 1 and the default branch send users with no registered token to InitActivity.
        // They differ only when tokens exist.
        switch (appObj.getStartUpInfo()) {
        case 1:
            // メールURL起動: 登録可否の判定は済んでいる
            if (appObj.getRegisteredTokenCount() == 0) {
                showActivityNoAnime(new Intent(this, InitActivity.class));
            } else {
                showActivityNoAnime(new Intent(this, AddTokenActivity.class));
            }
            return;
        case 2:
            // プッシュ起動: PINなし or PIN入力済みならOTP要求、それ以外はPIN入力へ
            TokenInfo tokenInfo = appObj.getSelectedTokenInfo();
            // A push start needs a selected token. Without one, the OtpException reaches unlock's
            // catch and the error screen.
            if (tokenInfo == null) {
                throw new OtpException();
            }
            // With PIN mode "0", or a PIN already held, the OTP request starts here. Otherwise
            // InputPinActivity receives the authenticator's class name as its next step and starts
            // the request after the PIN is entered.
            if ("0".equals(tokenInfo.getPinMode()) || appObj.getPin() != null) {
                // Kept in a field so onPause and onResume can cancel and resume the request.
                otpAuthenticator = new OtpAuthenticator(this);
                otpAuthenticator.startOtpRequest();
            } else {
                appObj.setInputPinNextClassName(OtpAuthenticator.class.getName());
                showActivityNoAnime(new Intent(this, InputPinActivity.class));
            }
            return;
        default:
            // アイコンタップ起動: 登録件数で振り分け
            if (appObj.getRegisteredTokenCount() == 0) {
                showActivityNoAnime(new Intent(this, InitActivity.class));
            } else if (appObj.getRegisteredTokenCount() == 1) {
                // With exactly one registered token, the stored detail list must also hold exactly
                // one entry. A null list or any other size is raised as OtpException.
                List<TokenInfo> tokenInfoList = TokenDataHelper.getTokenDetailList();
                if (tokenInfoList == null || tokenInfoList.size() != 1) {
                    throw new OtpException();
                }
                appObj.setSelectedTokenInfo(tokenInfoList.get(0));
                TokenDataHelper.navigateAfterExpirationCheck(appObj.getSelectedTokenInfo(), this,
                        DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromStart);
            } else {
                showActivityNoAnime(new Intent(this, SelectTokenActivity.class));
            }
            return;
        }
    }
}
