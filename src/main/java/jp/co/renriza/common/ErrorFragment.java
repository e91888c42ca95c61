/*
 * Fragment form of the error screen, hosted in a tab activity. It reads the same error text,
 * MessageFormat arguments and button flags from its argument bundle instead of intent extras. The
 * owning tab activity supplies the shared tap guard, tab enabling and the exit dialog. Unlike
 * ErrorActivity, it inflates its own root view and calls initLayout once, after the fields are
 * set, instead of going through MessageFragment.onCreateView. Each failure path starts
 * ErrorActivity with the generic error and finishes the tab activity.
 */
package jp.co.renriza.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import app.security.util.SecurityUtils;
import jp.co.renriza.AppLockActivity;
import jp.co.renriza.DeleteTokenConfActivity;
import jp.co.renriza.R;
import jp.co.renriza.SelectTokenActivity;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

public class ErrorFragment extends MessageFragment {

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // 当画面のViewを生成
        rootView = inflater.inflate(R.layout.activity_message, container, false);

        // フラグメント引数の取得
        Bundle args = getArguments();

        // The keys are the same ones ErrorActivity reads from its intent.
        errorMessage = args.getString("errorMessage");
        messageArguments = args.getStringArrayList("messageArgument");
        nextButtonFlag = args.getBoolean("nextButtonFlg", false);
        updateButtonFlag = args.getBoolean("updateButtonFlg", false);
        exitButtonFlag = args.getBoolean("exitButtonFlg", false);
        memoryClearFlag = args.getBoolean("memoryClearFlg", false);

        // 「続ける」ボタンと「終了する」ボタンの両方がtrueの場合
        if ((nextButtonFlag) && (exitButtonFlag)) {
            showUnexpectedError();
            // Returning null leaves the fragment without a view; showUnexpectedError has already
            // started the error activity and finished the host.
            return null;
        }

        // 「続ける」ボタンと「アップデートする」ボタンの両方がtrueの場合
        if ((nextButtonFlag) && (updateButtonFlag)) {
            showUnexpectedError();
            return null;
        }

        // メモリ上のデータをクリアするフラグがtrueの場合
        if (memoryClearFlag) {
            TokenDataHelper.clearAllSessionData();
        }

        //「終了する」ボタンの設定
        ButtonForImage exitBtn = (ButtonForImage) rootView.findViewById(R.id.SMS_btn_exit);

        if (exitButtonFlag) {
            // 表示名称の設定
            exitBtn.setText(getString(R.string.EXIT_BUTTON));
            exitBtn.setVisibility(View.VISIBLE);
            //イベントリスナーの設定
            exitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The guard flag lives on the tab activity, so it is shared with everything
                    // else that checks tabActivity.backKeyPressed.
                    if (tabActivity.backKeyPressed) {
                        return;
                    }
                    tabActivity.backKeyPressed = true;
                    // Unlike ErrorActivity, the tab bar is also switched off before the dialog
                    // opens.
                    tabActivity.setTabEnabled(false);

                    // 「終了」ボタン押下時の処理
                    tabActivity.showAppExitConfirmDialog();
                }
            });
        }

        // 共通項目の設定
        settingFontColor((LinearLayout) rootView.findViewById(R.id.SMS_layout_msg));
        updateLayout(rootView);
        initLayout();
        return rootView;
    }

    /**
     * 予期せぬエラー画面に遷移する。
     */
    private void showUnexpectedError() {
        // The fragment cannot replace itself, so it starts ErrorActivity from the host and then
        // finishes that host. The extras form the combination ErrorActivity accepts, with exit
        // only and memory clearing.
        Intent intent = new Intent(tabActivity, ErrorActivity.class);
        intent.putExtra("errorMessage", getString(R.string.SEH_ET6_A999));
        intent.putStringArrayListExtra("messageArgument", null);
        intent.putExtra("nextButtonFlg", false);
        intent.putExtra("updateButtonFlg", false);
        intent.putExtra("exitButtonFlg", true);
        intent.putExtra("memoryClearFlg", true);
        startActivity(intent);

        tabActivity.finish();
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
        String msg = errorMessage;
        //エラーメッセージ引数の処理
        if (messageArguments != null) {
            Object[] args = (Object[]) messageArguments.toArray();
            try {
                // Same formatting rules as ErrorActivity: missing arguments leave their {n}
                // placeholder, and a malformed pattern throws IllegalArgumentException.
                msg = MessageFormat.format(errorMessage, args);
            } catch (IllegalArgumentException e) {
                // Called from initLayout during onCreateView, so a bad pattern finishes the tab
                // activity while this view is still being built.
                showUnexpectedError();
                return "";
            }
        }
        return msg;
    }

    @Override
    protected String getMainBtnName() {
        if (nextButtonFlag) {
            return getString(R.string.NEXT_BUTTON);
        }
        if (updateButtonFlag) {
            return getString(R.string.UPDATE_CONF_BUTTON);
        }
        return null;
    }

    @Override
    protected void onClickForTitileLeftBtn(View view) {
        // なにもしない
    }

    @Override
    protected void onClickForTitileRightBtn(View view) {
        // 多重起動防止
        if (tabActivity.backKeyPressed) {
            return;
        }
        tabActivity.backKeyPressed = true;
        // Tabs are turned off before the browser opens and are not turned back on in this class.
        tabActivity.setTabEnabled(false);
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
        if (tabActivity.backKeyPressed) {
            return;
        }
        // Unlike the exit and help paths, the main button sets the guard but leaves the tabs
        // enabled.
        tabActivity.backKeyPressed = true;
        // 続ける
        if (nextButtonFlag) {
            List<TokenInfo> tokenDetailList = null;
            if (getString(R.string.SEH_ET5_A916).equals(errorMessage)) {
                // For this message the list is loaded before the count is checked. A null result
                // is turned into OtpException so that both failures share one handler.
                try {
                    tokenDetailList = TokenDataHelper.getTokenDetailList();
                    if (tokenDetailList == null) {
                        throw new OtpException();
                    }
                } catch (OtpException e) {
                    showUnexpectedError();
                    return;
                }
                // トークンが1件のみ登録されている場合
                if (tabActivity.getAppObj().getRegisteredTokenCount() == 1) {
                    // トークンが1件のみの場合
                    if (tokenDetailList.size() == 1) {
                        tabActivity.getAppObj().setSelectedTokenInfo(tokenDetailList.get(0));
                        tokenDetailList.get(0).destroy();
                        tokenDetailList.clear();
                        try {
                            // トークン削除確認画面への遷移
                            TokenDataHelper.navigateAfterExpirationCheck(
                                    tabActivity.getAppObj().getSelectedTokenInfo(),
                                    tabActivity,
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
                    Intent intent = new Intent(tabActivity, SelectTokenActivity.class);
                    startActivity(intent);
                    tabActivity.finish();
                }
            } else if (getString(R.string.FORMS24_MSG1).equals(errorMessage)) {
                // トークン選択画面へ遷移
                Intent intent = new Intent(tabActivity, SelectTokenActivity.class);
                startActivity(intent);
                tabActivity.finish();
            } else if (getString(R.string.FORMS00_MSG4).equals(errorMessage)) {
                try {
                    // アプリ承認ロックコードを設定していない場合、
                    // またはアプリ承認ロックで認証済みの場合
                    if (SecurityUtils.isNullOrEmpty(TokenDataHelper.getAppliLockCode())
                            || tabActivity.getAppObj().isAppliLockAuth()) {
                        // トークン選択画面へ遷移
                        Intent intent = new Intent(tabActivity, SelectTokenActivity.class);
                        startActivity(intent);
                        tabActivity.finish();
                    } else {
                        // アプリ承認ロック解除画面へ遷移
                        Intent intent = new Intent(tabActivity, AppLockActivity.class);
                        intent.putExtra("returnErrorFlg", true);
                        startActivity(intent);
                        tabActivity.finish();
                    }
                } catch (OtpException e) {
                    showUnexpectedError();
                    return;
                }
            }
            // アップデートする
        } else if (updateButtonFlag) {
            // Opens the store page from resources; if that fails, the generic error replaces the
            // tab host.
            try {
                // ストアを開く
                openBrowser(getString(R.string.STORE_URL));
            } catch (OtpException e) {
                showUnexpectedError();
            }
        }
    }

}
