/*
 * Shows an error screen whose message and buttons come from intent extras: an error text, optional
 * MessageFormat arguments, and flags for a continue, update or exit button and for clearing
 * session data. The base MessageActivity lays the screen out once before the extras are read.
 * onCreate then reads them, rejects contradictory button combinations by reopening itself with a
 * generic error, and lays the screen out again. getMessage and getMainBtnName feed that second
 * layout. onClickForMainBtn picks the next screen by comparing the raw error text with known
 * message resources and by checking the registered token count.
 */
package jp.co.renriza.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import app.security.util.SecurityUtils;
import jp.co.renriza.AppLockActivity;
import jp.co.renriza.DeleteTokenConfActivity;
import jp.co.renriza.InitActivity;
import jp.co.renriza.R;
import jp.co.renriza.SelectTokenActivity;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

/**
 * The six fields are filled only in onCreate from the extras. Before that they hold null or false,
 * so getMessage returns an empty string and getMainBtnName returns null.
 */
public class ErrorActivity extends MessageActivity {

    /** エラーメッセージ文字列 */
    private String errorMessage;
    /** エラーメッセージ引数配列 */
    private ArrayList<String> messageArguments;
    /** 「続ける」ボタンに表示するフラグ */
    private boolean nextButtonFlag;
    /** 「アップデートする」ボタンに表示するフラグ */
    private boolean updateButtonFlag;
    /** 「終了する」ボタンに表示するフラグ */
    private boolean exitButtonFlag;
    /** メモリ上のデータをクリアするフラグ */
    private boolean memoryClearFlag;

    @Override
    protected String getServiceName() {
        return null;
    }

    @Override
    protected String getTitleLeftBtnName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass already calls initLayout here while every field is still null or false,
        // so this first pass shows an empty message and no main button.
        super.onCreate(savedInstanceState);
        //エラーメッセージ画面へのインテント取得
        Intent intent = getIntent();
        errorMessage = intent.getStringExtra("errorMessage");
        messageArguments = intent.getStringArrayListExtra("messageArgument");
        nextButtonFlag = intent.getBooleanExtra("nextButtonFlg", false);
        updateButtonFlag = intent.getBooleanExtra("updateButtonFlg", false);
        exitButtonFlag = intent.getBooleanExtra("exitButtonFlg", false);
        memoryClearFlag = intent.getBooleanExtra("memoryClearFlg", false);

        // 「続ける」ボタンと「終了する」ボタンの両方がtrueの場合
        if ((nextButtonFlag) && (exitButtonFlag)) {
            // Reopens this screen with the generic error and returns at once. The exit button,
            // memory clearing and second layout pass are never set up for the rejected request.
            showUnexpectedError();
            return;
        }
        // 「続ける」ボタンと「アップデートする」ボタンの両方がtrueの場合
        if ((nextButtonFlag) && (updateButtonFlag)) {
            showUnexpectedError();
            return;
        }

        // Clearing happens when the screen is created, before any view setup, so the session data
        // is gone even if the user never taps a button.
        if (memoryClearFlag) {
            TokenDataHelper.clearAllSessionData();
        }

        //「終了する」ボタンの設定
        ButtonForImage exitBtn = (ButtonForImage) findViewById(R.id.SMS_btn_exit);

        // The exit button is only touched when the flag is set; otherwise its visibility is left
        // as the layout defines it.
        if (exitButtonFlag) {
            // 表示名称の設定
            exitBtn.setText(getString(R.string.EXIT_BUTTON));
            exitBtn.setVisibility(View.VISIBLE);
            //イベントリスナーの設定
            exitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 多重起動防止
                    if (backKeyPressed) {
                        return;
                    }
                    // The guard is set before the dialog opens and is not reset in this class, so
                    // later taps on any guarded button are ignored.
                    backKeyPressed = true;
                    showAppExitConfirmDialog();
                }
            });
        }

        // 共通項目の設定
        settingFontColor((LinearLayout) findViewById(R.id.SMS_layout_msg));
        // Second layout pass: the fields are now set, so initLayout shows the formatted message
        // and, when a flag asks for it, the continue or update button.
        updateLayout();
        initLayout();
    }

    /**
     * 予期せぬエラー画面に遷移する。
     */
    private void showUnexpectedError() {
        // The new instance gets the generic error, no arguments, only the exit button and memory
        // clearing. That combination passes the checks in onCreate and skips formatting in
        // getMessage, so it does not call this method again.
        Intent intent = new Intent(ErrorActivity.this, ErrorActivity.class);
        intent.putExtra("errorMessage", getString(R.string.SEH_ET6_A999));
        intent.putStringArrayListExtra("messageArgument", null);
        intent.putExtra("nextButtonFlg", false);
        intent.putExtra("updateButtonFlg", false);
        intent.putExtra("exitButtonFlg", true);
        intent.putExtra("memoryClearFlg", true);
        nextActivityLandscape(intent);
    }

    @Override
    protected String getTitleRightBtnName() {
        return getString(R.string.HELP_BUTTON);
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.SEH_TITLE);
    }

    @Override
    protected String getMessage() {
        //エラーメッセージが空の場合
        if (SecurityUtils.isNullOrEmpty(errorMessage)) {
            return "";
        }
        // Without arguments the text is used as is, so any {0} placeholders stay literal.
        String msg = errorMessage;
        //エラーメッセージ引数の処理
        if (messageArguments != null) {
            Object[] args = (Object[]) messageArguments.toArray();
            try {
                // MessageFormat replaces {n} with the n-th argument; for example, "{0} failed"
                // with ["Login"] gives "Login failed". A placeholder with no matching argument
                // stays as "{1}", and a malformed pattern such as an unclosed brace throws
                // IllegalArgumentException.
                msg = MessageFormat.format(errorMessage, args);
            } catch (IllegalArgumentException e) {
                // This runs inside initLayout, so a bad pattern opens the generic error screen
                // while the current one shows an empty message.
                showUnexpectedError();
                return "";
            }
        }
        return msg;
    }

    @Override
    protected String getMainBtnName() {
        // Continue wins if both names could apply, though onCreate has already rejected continue
        // together with update.
        if (nextButtonFlag) {
            return getString(R.string.NEXT_BUTTON);
        }
        if (updateButtonFlag) {
            return getString(R.string.UPDATE_CONF_BUTTON);
        }
        // Null hides the main button in initLayout.
        return null;
    }

    @Override
    protected void onClickForTitileLeftBtn(View view) {
        // なにもしない
    }

    @Override
    protected void onClickForTitileRightBtn(View view) {
        // 多重起動防止
        if (backKeyPressed) {
            return;
        }
        backKeyPressed = true;
        // マニュアルURLを開く
        try {
            openBrowser(getString(R.string.MANUAL_URL_SEH));
        } catch (OtpException e) {
            showUnexpectedError();
        }
    }

    @Override
    protected void onClickForMainBtn(View view) {
        // 多重起動防止
        if (backKeyPressed) {
            return;
        }
        backKeyPressed = true;
        List<TokenInfo> tokenDetailList = null;
        // 続ける
        if (nextButtonFlag) {
            // Matching uses the unformatted errorMessage extra, so a caller must pass exactly the
            // resource text for a branch to apply.
            if (getString(R.string.SEH_ET5_A916).equals(errorMessage)) {
                // トークンが1件のみ登録されている場合
                if (getAppObj().getRegisteredTokenCount() == 1) {
                    try {
                        tokenDetailList = TokenDataHelper.getTokenDetailList();
                    } catch (OtpException e) {
                        showUnexpectedError();
                        return;
                    }
                    // The loaded list must agree with the registered count: a null list or any
                    // size other than one is treated as an unexpected error.
                    if (tokenDetailList != null && tokenDetailList.size() == 1) {
                        getAppObj().setSelectedTokenInfo(tokenDetailList.get(0));
                        tokenDetailList.get(0).destroy();
                        tokenDetailList.clear();
                        try {
                            // トークン削除確認画面への遷移
                            TokenDataHelper.navigateAfterExpirationCheck(
                                    getAppObj().getSelectedTokenInfo(),
                                    ErrorActivity.this,
                                    DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromStart);
                        } catch (OtpException e) {
                            showUnexpectedError();
                            return;
                        }
                    } else {
                        showUnexpectedError();
                        return;
                    }
                } else {
                    // トークン選択画面へ遷移
                    Intent intent = new Intent(ErrorActivity.this, SelectTokenActivity.class);
                    // Any count other than one, including zero, leads to token selection in
                    // portrait.
                    nextActivityPotrait(intent);
                    return;
                }
            } else if (getString(R.string.FORMS24_MSG1).equals(errorMessage)) {
                // トークン選択画面へ遷移
                Intent intent = new Intent(ErrorActivity.this, SelectTokenActivity.class);
                nextActivityPotrait(intent);
                return;
            } else if (getString(R.string.FORMS00_MSG4).equals(errorMessage)) {
                try {
                    // アプリ承認ロックコードを設定していない場合、またはアプリ承認ロックで認証済みの場合
                    if (SecurityUtils.isNullOrEmpty(TokenDataHelper.getAppliLockCode())
                            || getAppObj().isAppliLockAuth()) {
                        // トークン選択画面へ遷移
                        Intent intent = new Intent(ErrorActivity.this, SelectTokenActivity.class);
                        nextActivityPotrait(intent);
                    } else {
                        // アプリ承認ロック解除画面へ遷移
                        Intent intent = new Intent(ErrorActivity.this, AppLockActivity.class);
                        intent.putExtra("returnErrorFlg", true);
                        nextActivityPotrait(intent);
                    }
                } catch (OtpException e) {
                    showUnexpectedError();
                    return;
                }
            } else {
                // トークンが未登録の場合
                if (getAppObj().getRegisteredTokenCount() == 0) {
                    Intent intent = new Intent(ErrorActivity.this, InitActivity.class);
                    showActivityNoAnime(intent);
                    return;
                } else if (getAppObj().getRegisteredTokenCount() == 1) {
                    try {
                        tokenDetailList = TokenDataHelper.getTokenDetailList();
                    } catch (OtpException e) {
                        showUnexpectedError();
                        return;
                    }
                    if (tokenDetailList != null && tokenDetailList.size() == 1) {
                        getAppObj().setSelectedTokenInfo(tokenDetailList.get(0));
                        tokenDetailList.clear();
                        try {
                            // トークン削除確認画面への遷移
                            TokenDataHelper.navigateAfterExpirationCheck(
                                    getAppObj().getSelectedTokenInfo(), ErrorActivity.this,
                                    DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromStart);
                        } catch (OtpException e) {
                            showUnexpectedError();
                            return;
                        }
                    } else {
                        showUnexpectedError();
                        return;
                    }
                } else {
                    // トークン選択画面へ遷移
                    Intent intent = new Intent(ErrorActivity.this, SelectTokenActivity.class);
                    showActivityNoAnime(intent);
                    return;
                }
            }
            // アップデートする
        } else if (updateButtonFlag) {
            // Opens the store address from resources; if that fails, the generic error screen is
            // shown.
            try {
                // ストアを開く
                openBrowser(getString(R.string.STORE_URL));
            } catch (OtpException e) {
                showUnexpectedError();
            }
        }
    }
}
