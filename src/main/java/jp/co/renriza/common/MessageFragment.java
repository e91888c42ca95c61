/*
 * Fragment form of the message-screen template for screens hosted in the tab activity.
 * onCreateView inflates the shared message layout into rootView and caches the selected token from
 * the app object. It then fills the title bar, message, optional service name and main button from
 * the abstract getters. View lookups go through rootView and the margin helpers through
 * tabActivity, so rootView must be assigned before initLayout runs. Subclasses that override
 * onCreateView therefore inflate it themselves first.
 */
package jp.co.renriza.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.security.util.SecurityUtils;
import jp.co.renriza.R;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.view.ButtonForImage;

public abstract class MessageFragment extends BaseFragment {

    /** トークン情報クラス */
    protected TokenInfo tokenInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // 当画面のViewを生成
        rootView = inflater.inflate(R.layout.activity_message, container, false);

        // Captured once per view creation into the protected field for subclasses. A later
        // setSelectedTokenInfo on the app object does not update this field until the view is
        // created again.
        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();

        // 画面を初期化
        initLayout();

        // レイアウトの調整
        updateLayout(rootView);

        // 文字色の調整
        settingFontColor((LinearLayout) rootView.findViewById(R.id.SMS_layout_msg));

        return rootView;
    }

    /**
     * 画面を初期化
     */
    protected void initLayout() {

        /// 見出しの設定 ///
        // 表示名称の設定
        setTitleName(rootView, getTitleName());
        // 左ボタンの設定
        if (!SecurityUtils.isNullOrEmpty(getTitleLeftBtnName())) {
            Button leftBtn;
            if (getString(R.string.BACK_BUTTON).equals(getTitleLeftBtnName())) {
                // Back-labelled names reuse the dedicated back button without changing its text;
                // other names are set on the generic left button.
                leftBtn = (Button) getTitleLeftBtnForBack(rootView);
            } else {
                leftBtn = (Button) getTitleLeftBtn(rootView);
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
        Button rightBtn = (Button) getTitileRightBtnForManual(rootView);
        // Always visible and wired, independent of getTitleRightBtnName.
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickForTitileRightBtn(view);
            }
        });

        /// メッセージの表示 ///
        // メッセージ文字列の設定
        TextView msgView = (TextView) rootView.findViewById(R.id.SMS_tv_message);
        // Because getMessage runs here, a subclass must have its message data ready before calling
        // initLayout.
        msgView.setText(getMessage());

        // サービス名の表示
        if (SecurityUtils.isNullOrEmpty(getServiceName())) {
            // サービス名は存在しないので、非表示
            ((TextView) rootView.findViewById(R.id.SMS_tv_service_name)).setVisibility(View.GONE);
        } else {
            // サービス表示名称の設定
            TextView serviceText = (TextView) rootView.findViewById(R.id.SMS_tv_service_name);
            serviceText.setVisibility(View.VISIBLE);
            serviceText.setText(getServiceName());
            // When shown, the service name view takes the first-level margin in place of the
            // message view.
            msgView = serviceText;
        }
        // The margin helpers belong to the tab activity, so tabActivity must be set before the
        // view is created.
        tabActivity.setLayoutMarginWidthLevel1(msgView, true, false);

        /// メイン（続ける）ボタンの表示 ///
        ButtonForImage nextBtn = (ButtonForImage) rootView.findViewById(R.id.SMS_btn_main);
        if (SecurityUtils.isNullOrEmpty(getMainBtnName())) {
        	// INVISIBLE keeps the button's space in the layout, unlike the GONE used by
        	// MessageActivity, so the button row keeps its height.
        	nextBtn.setVisibility(View.INVISIBLE);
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
        tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.SMS_layout_btns), false, true);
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
