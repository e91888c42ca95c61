/*
 * PIN entry screen that validates a 4 to 8 digit PIN, stores its UTF-8 bytes in the application
 * object and continues with the step named by getInputPinNextClassName. goNext compares that name
 * with class names. The OTP authenticator's name starts a push OTP request on this screen.
 * UpdateBeforeExpiredActivity and the three tab fragments open their screens with this intent's
 * extras copied over. Any other value, including null, leads to the error screen. onPause clears
 * the field and cancels a running OTP request, which onResume resumes.
 */
package jp.co.renriza;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.biometrics.OtpAuthenticator;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.TabActivity;

/**
 * 暗証番号(PIN)入力画面。
 * 入力された PIN を保持し、MyApplication.getInputPinNextClassName() が示す次の処理へ進む。
 * <ul>
 *   <li>OtpFragment / RootTsTabFragment / TsWaitFragment: タブ画面(TS の場合は TS タブを初期表示)</li>
 *   <li>UpdateBeforeExpiredActivity: 有効期限前更新画面</li>
 *   <li>OtpAuthenticator: プッシュ起動時の OTP 要求</li>
 * </ul>
 * この画面を開いた時のインテントの追加情報は、次の画面へそのまま渡す。
 */
public class InputPinActivity extends BaseActivity {

    /** PIN入力欄 */
    private EditText pinEdit;

    /** プッシュ起動時のOTP要求処理 */
    private OtpAuthenticator otpAuthenticator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_pin);

        // Without a selected token the error screen is shown and no views are wired, so pinEdit
        // stays null; onPause checks for that.
        TokenInfo tokenInfo = getAppObj().getSelectedTokenInfo();
        if (tokenInfo == null) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        // タイトルセット(左右のボタンは使わない)
        setTitleName(tokenInfo.getNameAddCustomName());
        getTitileLeftBtn();
        getTitileRightBtn();

        pinEdit = (EditText) findViewById(R.id.input_pin_et_pin);
        // Done on the keyboard runs the same check as the button; other editor actions are not
        // consumed.
        pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    decide();
                    return true;
                }
                return false;
            }
        });
        Button decideBtn = (Button) findViewById(R.id.input_pin_btn_decide);
        decideBtn.setText(getString(R.string.DECIDE_BUTTON));
        decideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decide();
            }
        });

        LinearLayout layout = (LinearLayout) findViewById(R.id.input_pin_linear_layout);
        setLayoutMarginWidthLevel1(layout, true, false);
        updateLayout();
        settingFontColor(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause で止めた OTP 要求を再開する
        if (otpAuthenticator != null) {
            otpAuthenticator.resumeRequest();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 入力中の PIN は画面に残さない
        if (pinEdit != null) {
            pinEdit.setText("");
        }
        if (otpAuthenticator != null) {
            otpAuthenticator.cancelRequest();
        }
    }

    /**
     * 入力チェック後、PINを保持して次の処理へ進む。
     * PIN は 4～8 桁の数字(暗証番号変更と同じ規則)。
     */
    private void decide() {
        // 連打抑止
        if (backKeyPressed) {
            return;
        }
        String pin = pinEdit.getText().toString();
        // Example: "1234" and "12345678" pass. "123", "123456789" and "12a4" show the format
        // dialog, and backKeyPressed stays false so the user can try again.
        if (!pin.matches("^[0-9]{4,8}$")) {
            ArrayList<String> args = new ArrayList<String>();
            args.add("A912");
            showErrorDialog(getString(R.string.SEH_ET5_A001), args);
            return;
        }
        // Set before the PIN is stored, so further presses are ignored. It stays set on the
        // encoding-error path as well.
        backKeyPressed = true;
        try {
            // The PIN is held as bytes rather than a String. OtpFragment later hands a clone of
            // these bytes to the OTP library.
            getAppObj().setPin(pin.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        pinEdit.setText("");
        goNext();
    }

    /**
     * PIN入力後の遷移先へ進む。
     */
    private void goNext() {
        String next = getAppObj().getInputPinNextClassName();

        // Push start: no screen opens here. The request is kept in a field so onPause and onResume
        // can cancel and resume it.
        if (OtpAuthenticator.class.getName().equals(next)) {
            // プッシュ起動: OTP要求(成功時は OtpAuthenticator がタブ画面へ遷移する)
            otpAuthenticator = new OtpAuthenticator(this);
            otpAuthenticator.startOtpRequest();
            return;
        }

        Intent intent;
        if (UpdateBeforeExpiredActivity.class.getName().equals(next)) {
            intent = new Intent(this, UpdateBeforeExpiredActivity.class);
        } else if (OtpFragment.class.getName().equals(next)
                || RootTsTabFragment.class.getName().equals(next)
                || TsWaitFragment.class.getName().equals(next)) {
            // CLEAR_TOP brings back an existing tab screen and removes what is above it, instead
            // of stacking a second one.
            intent = new Intent(this, TabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            // 取引署名認証の画面から来た場合は取引署名認証タブへ戻る
            intent.putExtra("changeTsStartFlg", !OtpFragment.class.getName().equals(next));
            // The extras are copied before changeTsStartFlg is put, so the flag overrides any
            // extra of the same name. The flag is true for the two transaction-signing fragments
            // and false for OtpFragment; for example, next equal to TsWaitFragment's name gives
            // true. This branch returns before the shared copy below.
            nextActivityPotrait(intent);
            return;
        } else {
            // A null or unknown next name ends on the error screen, with backKeyPressed still set.
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        // Reached only for UpdateBeforeExpiredActivity, which receives the opening intent's extras
        // unchanged.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        nextActivityPotrait(intent);
    }
}
