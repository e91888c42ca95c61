/*
 * Template for single-message screens. It inflates the shared message layout and fills the title
 * bar, message text, optional service name and optional main button from the abstract name
 * getters. Taps on the title-bar buttons and the main button go to the abstract click handlers.
 * initLayout reads the getters each time it runs, so a subclass can call it again after loading
 * its own data.
 */
package jp.co.renriza.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.security.util.SecurityUtils;
import jp.co.renriza.R;
import jp.co.renriza.view.ButtonForImage;

public abstract class MessageActivity extends BaseActivity {
    /**
     * 開始時の処理
     * 
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initLayout, which looks up views in this layout.
        setContentView(R.layout.activity_message);
        getAppObj().getSelectedTokenInfo();

        // 画面を初期化
        initLayout();

        // レイアウトの調整
        updateLayout();

        // 文字色の調整
        settingFontColor((LinearLayout) findViewById(R.id.SMS_layout_msg));
    }

    /**
     * 画面を初期化
     */
    protected void initLayout() {
        /// 見出しの設定 ///
        // 表示名称の設定
        setTitleName(getTitleName());
        // 左ボタンの設定
        if (!SecurityUtils.isNullOrEmpty(getTitleLeftBtnName())) {
            // A name equal to the back-button text selects the dedicated back button, whose label
            // is left as is. Any other non-empty name is written onto the generic left button.
            Button leftBtn;
            if (getString(R.string.BACK_BUTTON).equals(getTitleLeftBtnName())) {
                leftBtn = (Button) getTitileLeftBtnForBack();
            } else {
                leftBtn = (Button) getTitileLeftBtn();
                leftBtn.setText(getTitleLeftBtnName());
            }
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickForTitileLeftBtn(view);
                }
            });
        }
        // 右ボタンの設定
        Button rightBtn = (Button) getTitileRightBtnForManual();
        // The right button is always shown and wired, whatever getTitleRightBtnName returns.
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickForTitileRightBtn(view);
            }
        });

        /// メッセージの表示 ///
        // メッセージ文字列の設定
        TextView msgView = (TextView) findViewById(R.id.SMS_tv_message);
        // getMessage runs on every layout pass, so any side effect a subclass puts in it happens
        // each time.
        msgView.setText(getMessage());

        // サービス名の表示
        if (SecurityUtils.isNullOrEmpty(getServiceName())) {
            // サービス名は存在しないので、非表示
            ((TextView) findViewById(R.id.SMS_tv_service_name)).setVisibility(View.GONE);
        } else {
            // サービス表示名称の設定
            TextView serviceText = (TextView) findViewById(R.id.SMS_tv_service_name);
            serviceText.setVisibility(View.VISIBLE);
            serviceText.setText(getServiceName());
            // When a service name is shown, the first-level margin goes to the service name view
            // instead of the message view.
            msgView = serviceText;
        }
        setLayoutMarginWidthLevel1(msgView, true, false);

        /// メイン（続ける）ボタンの表示 ///
        ButtonForImage nextBtn = (ButtonForImage) findViewById(R.id.SMS_btn_main);
        if (SecurityUtils.isNullOrEmpty(getMainBtnName())) {
            // GONE removes the button from the layout; MessageFragment uses INVISIBLE instead.
            nextBtn.setVisibility(View.GONE);
        } else {
            // 表示名称の設定
            nextBtn.setVisibility(View.VISIBLE);
            nextBtn.setText(getMainBtnName());
            nextBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onClickForMainBtn(view);
                }
            });
        }
        setLayoutMarginWidthLevel2(findViewById(R.id.SMS_layout_btns), false, true);
    }

    /**
     * 見出し表示名称
     * 
     * @return 見出し表示名称
     */
    protected abstract String getTitleName();

    /**
     * サービス名称表示
     * 
     * @return サービス名称(nullの場合、サービス名称は表示しない)
     */
    protected abstract String getServiceName();

    /**
     * 左ボタン名称表示
     * 
     * @return 左ボタン名称(nullの場合、左ボタンの表示しなし)
     */
    protected abstract String getTitleLeftBtnName();

    /**
     * メッセージ表示
     * 
     * @return メッセージ表示
     */
    protected abstract String getMessage();

    /**
     * 右ボタン名称表示
     * 
     * @return 右ボタン名称
     */
    protected abstract String getTitleRightBtnName();

    /**
     * メインボタン名称表示
     * 
     * @return メインボタン名称(nullの場合、メインボタンの表示しなし)
     */
    protected abstract String getMainBtnName();

    /**
     * 左ボタン押下時の処理
     * 
     * @param view
     *            現在表示されているView
     */
    protected abstract void onClickForTitileLeftBtn(View view);

    /**
     * 右ボタン押下時の処理
     * 
     * @param view
     *            現在表示されているView
     */
    protected abstract void onClickForTitileRightBtn(View view);

    /**
     * メインボタン押下時の処理
     * 
     * @param view
     *            現在表示されているView
     */
    protected abstract void onClickForMainBtn(View view);
}
