/*
 * Builds the completion view for the TS tab once a token is selected, and leaves it for the
 * waiting screen through the OK button. The message text is kept in the app object's intent rather
 * than in fragment state, so a rebuilt fragment reads the same text back. The default string is
 * shown and saved only when no text is stored yet. backOnFragment returns true without doing
 * anything.
 */
package jp.co.renriza;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseFragment;

/**
 * 取引署名認証の完了画面(TSタブ)。
 * 承認の完了を表示し、ボタンで取引署名認証の待機画面へ戻る。
 * 表示メッセージはアプリのインテントに R.id.S61_ts_comp_message の文字列をキーとして保持し、
 * 画面の再生成(resumeFragmnetTs)でも同じ内容を表示する。待機画面はこのキーを削除する。
 */
public class TsCompFragment extends BaseFragment {

    public TsCompFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.activity_ts_comp, container, false);

        TokenInfo tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();
        // Without a selected token the error screen is shown and the bare inflated view is
        // returned, skipping the title, message and button setup.
        if (tokenInfo == null) {
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return rootView;
        }
        setTitleName(rootView, tokenInfo.getNameAddCustomName());
        getTitleLeftBtn(rootView);
        getTitileRightBtn(rootView);

        String messageKey = String.valueOf(R.id.S61_ts_comp_message);
        String message = null;
        Intent intent = tabActivity.getAppObj().getIntent();
        if (intent != null) {
            message = intent.getStringExtra(messageKey);
        }
        // A stored message takes priority. The default is written back only if an intent exists,
        // so with no intent the default is shown but not kept.
        if (message == null) {
            message = getString(R.string.TS_COMP_MSG);
            if (intent != null) {
                intent.putExtra(messageKey, message);
            }
        }
        TextView messageView = (TextView) rootView.findViewById(R.id.S61_ts_comp_message);
        messageView.setText(message);
        tabActivity.setLayoutMarginWidthLevel1(messageView, true, false);

        Button backBtn = (Button) rootView.findViewById(R.id.S61_btn_back);
        backBtn.setText(getString(R.string.OK_BUTTON));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared backKeyPressed flag lets only the first tap start a transaction.
                // Later taps return early, and the tabs are disabled while the replacement runs.
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.root_fragment, new TsWaitFragment(), "tabIdTs");
                ft.commit();
            }
        });

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.S61_linear_layout);
        updateLayout(rootView);
        settingFontColor(layout);

        return rootView;
    }

    @Override
    public boolean backOnFragment() {
        // 戻るキーでは何もしない(ボタンで待機画面へ戻る)
        return true;
    }
}
