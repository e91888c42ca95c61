/*
 * Builds the settings screen for the currently selected token and sends each button to its own
 * sub-screen. onCreateView reads the selected token info from the app object held by tabActivity,
 * inflates the layout, shows the token name and attaches a click listener to each button. Each
 * listener first checks the shared tabActivity.backKeyPressed flag and, if it is clear, sets it
 * and disables the tabs. It then either opens the manual in a browser or replaces the fragment in
 * R.id.root_fragment with the target screen under the tag "tabIdSetting". The PIN change and
 * resynchronization buttons are wired only when the token's matching flag equals "1"; otherwise
 * they are removed from the layout.
 */
package jp.co.renriza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

/**
 * 設定画面
 */
public class SettingFragment extends BaseFragment {
    /**
     * Token that is selected in the app object when the view is created. It decides the name shown
     * and which optional buttons are kept, and it is fetched again every time onCreateView runs.
     */
    private TokenInfo tokenInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 選択中のトークン情報を取得する
        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();
        // レイアウト取得
        View view = inflater.inflate(R.layout.activity_setting, container, false);

        // マニュアルボタンをセットします
        getTitileRightBtnForManual(view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared guard: once any button on this screen has set backKeyPressed, further
                // taps on this or any other button here return at this point without acting.
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                // Tabs are disabled together with the flag, so the tab bar is blocked as well as
                // this screen's buttons.
                tabActivity.setTabEnabled(false);
                String url = getString(R.string.MANUAL_URL_S11);
                try {
                    openBrowser(url);
                } catch (OtpException e) {
                    // All session data is cleared before the error screen is shown, so the error
                    // path starts with no stored session.
                    TokenDataHelper.clearAllSessionData();
                    showErrorActivity(getString(R.string.SEH_ET6_A999),
                            null,
                            false,
                            false,
                            true,
                            true);
                }
            }
        });

        // 認証鍵名称レイアウト取得
        TextView tokenNameView = (TextView) view.findViewById(R.id.S11_service_name);
        // 認証鍵名称
        tokenNameView.setText(tokenInfo.getNameAddCustomName());
        // The name view gets level-1 margins with the flags (true, false), while the button list
        // below gets level-2 margins with (false, true).
        tabActivity.setLayoutMarginWidthLevel1(tokenNameView, true, false);
        // ボタン取得
        ButtonForImage btn = (ButtonForImage) view.findViewById(R.id.S11_btn_change_custom_name);
        // ボタン背景色
        btn.setBackgroundDrawable(createButtonDrawable(100, getFontColor()));
        // ボタンリスナーを設定します
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);
                // This path, like add token, PIN change and app lock, calls clearExtras before
                // switching screens; delete, resync, privacy policy and version do not.
                clearExtras();
                // フラグメントをnewします
                ChangeTokenNameFragment fragment = new ChangeTokenNameFragment();
                // フラグメントに空の引数を渡す
                fragment.setArguments(new Bundle());
                // フラグメントを遷移します
                FragmentManager ft = getFragmentManager();
                FragmentTransaction ftt = ft.beginTransaction();
                // replace removes the fragment currently in root_fragment (this settings screen)
                // and puts the new one there. Every destination uses the same tag "tabIdSetting",
                // so the tag alone does not tell these screens apart.
                ftt.replace(R.id.root_fragment, fragment, "tabIdSetting");
                // commit only schedules the transaction; the screen switch happens later on the
                // main thread, not before onClick returns.
                ftt.commit();
            }
        });

        // ボタン取得
        btn = (ButtonForImage) view.findViewById(R.id.S11_btn_add_token);
        // ボタン背景色
        btn.setBackgroundDrawable(createButtonDrawable(100, getFontColor()));
        // ボタンリスナーを設定します
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);
                // Token limit check: with 10 or more registered tokens an error dialog is shown
                // and no screen opens. For example, 9 registered tokens pass and AddTokenFragment
                // is opened, while 10 are refused.
                if (tabActivity.getAppObj().getRegisteredTokenCount() >= 10) {
                    // エラーダイアログ表示
                    showErrorDialog(tabActivity.getString(R.string.FORMS24_MSG1), null);
                    return;
                }
                // clearExtras runs only after the limit check passes, so a refused add leaves the
                // extras as they were.
                clearExtras();
                // フラグメントをnewします
                AddTokenFragment fragment = new AddTokenFragment();
                // フラグメントに空の引数を渡す
                fragment.setArguments(new Bundle());
                // フラグメントを遷移します
                FragmentManager ft = getFragmentManager();
                FragmentTransaction ftt = ft.beginTransaction();
                ftt.replace(R.id.root_fragment, fragment, "tabIdSetting");
                ftt.commit();
            }
        });
        // ボタン取得
        btn = (ButtonForImage) view.findViewById(R.id.S11_btn_delete_token);
        // ボタン背景色
        btn.setBackgroundDrawable(createButtonDrawable(100, getFontColor()));
        // ボタンリスナーを設定します
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                // Unlike most other buttons here, the delete path goes straight to the transition
                // without calling clearExtras.
                tabActivity.setTabEnabled(false);
                // フラグメントをnewします
                DeleteTokenFragment fragment = new DeleteTokenFragment();
                // フラグメントに空の引数を渡す
                fragment.setArguments(new Bundle());
                // フラグメントを遷移します
                FragmentManager ft = getFragmentManager();
                FragmentTransaction ftt = ft.beginTransaction();
                ftt.replace(R.id.root_fragment, fragment, "tabIdSetting");
                ftt.commit();
            }
        });
        // ボタン取得
        btn = (ButtonForImage) view.findViewById(R.id.S11_btn_change_pin);
        // PIN mode must be exactly the string "1"; any other value, including null, hides the
        // button. Putting the literal first makes a null PIN mode give false instead of throwing.
        if (("1").equals(tokenInfo.getPinMode())) {
            // ボタン背景色
            btn.setBackgroundDrawable(createButtonDrawable(100, getFontColor()));
            // ボタンリスナーを設定します
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabActivity.backKeyPressed) {
                        return;
                    }
                    tabActivity.backKeyPressed = true;
                    tabActivity.setTabEnabled(false);
                    clearExtras();
                    // フラグメントをnewします
                    ChangePinFragment fragment = new ChangePinFragment();
                    // フラグメントに空の引数を渡す
                    fragment.setArguments(new Bundle());
                    // フラグメントを遷移します
                    FragmentManager ft = getFragmentManager();
                    FragmentTransaction ftt = ft.beginTransaction();
                    ftt.replace(R.id.root_fragment, fragment, "tabIdSetting");
                    ftt.commit();
                }
            });
        } else {
            // GONE also removes the button's space, so the remaining buttons close up. No listener
            // is attached in this branch.
            btn.setVisibility(View.GONE);
        }

        // ボタン取得
        btn = (ButtonForImage) view.findViewById(R.id.S11_btn_syncro);
        // 再同期認証フラグを確認
        if (("1").equals(tokenInfo.getResynchAuthFlg())) {
            // ボタン背景色
            btn.setBackgroundDrawable(createButtonDrawable(100, getFontColor()));
            // ボタンリスナーを設定します
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabActivity.backKeyPressed) {
                        return;
                    }
                    tabActivity.backKeyPressed = true;
                    // The resync path also skips clearExtras before opening SyncroConfFragment.
                    tabActivity.setTabEnabled(false);
                    // フラグメントをnewします
                    SyncroConfFragment fragment = new SyncroConfFragment();
                    // フラグメントに空の引数を渡す
                    fragment.setArguments(new Bundle());
                    // フラグメントを遷移します
                    FragmentManager ft = getFragmentManager();
                    FragmentTransaction ftt = ft.beginTransaction();
                    ftt.replace(R.id.root_fragment, fragment, "tabIdSetting");
                    ftt.commit();
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }

        // ボタン取得
        btn = (ButtonForImage) view.findViewById(R.id.S11_btn_app_lock);
        // ボタン背景色
        btn.setBackgroundDrawable(createButtonDrawable(100, getFontColor()));
        // ボタンリスナーを設定します
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                tabActivity.setTabEnabled(false);
                // App lock settings clear the extras before the transition, like the name, add and
                // PIN paths.
                clearExtras();
                // フラグメントをnewします
                SettingAppLockFragment fragment = new SettingAppLockFragment();
                // フラグメントに空の引数を渡す
                fragment.setArguments(new Bundle());
                // フラグメントを遷移します
                FragmentManager ft = getFragmentManager();
                FragmentTransaction ftt = ft.beginTransaction();
                ftt.replace(R.id.root_fragment, fragment, "tabIdSetting");
                ftt.commit();
            }
        });
        // ボタン取得
        btn = (ButtonForImage) view.findViewById(R.id.S11_btn_privacy_policy);
        // ボタン背景色
        btn.setBackgroundDrawable(createButtonDrawable(100, getFontColor()));
        // ボタンリスナーを設定します
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                // Privacy policy and version below use the same guard and transition steps as the
                // other buttons, again without clearExtras.
                tabActivity.setTabEnabled(false);
                // フラグメントをnewします
                PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
                // フラグメントに空の引数を渡す
                fragment.setArguments(new Bundle());
                // フラグメントを遷移します
                FragmentManager ft = getFragmentManager();
                FragmentTransaction ftt = ft.beginTransaction();
                ftt.replace(R.id.root_fragment, fragment, "tabIdSetting");
                ftt.commit();
            }
        });
        // ボタン取得
        btn = (ButtonForImage) view.findViewById(R.id.S11_btn_version);
        // ボタン背景色
        btn.setBackgroundDrawable(createButtonDrawable(100, getFontColor()));
        // ボタンリスナーを設定します
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabActivity.backKeyPressed) {
                    return;
                }
                tabActivity.backKeyPressed = true;
                // Version info is reached by the same replace into root_fragment, so it takes this
                // settings screen's place in the container.
                tabActivity.setTabEnabled(false);
                // フラグメントをnewします
                AppVersionInfoFragment fragment = new AppVersionInfoFragment();
                // フラグメントに空の引数を渡す
                fragment.setArguments(new Bundle());
                // フラグメントを遷移します
                FragmentManager ft = getFragmentManager();
                FragmentTransaction ftt = ft.beginTransaction();
                ftt.replace(R.id.root_fragment, fragment, "tabIdSetting");
                ftt.commit();
            }
        });
        // ボタン一覧にレベル2のマージンを設定します
        tabActivity.setLayoutMarginWidthLevel2(view.findViewById(R.id.S11_linear_layout_btns), false, true);
        // タイトル名を設定します
        setTitleName(view, getString(R.string.S11_NAME));
        // フォントカラーを設定します
        settingFontColor((LinearLayout) view.findViewById(R.id.S11_linear_layout));
        // レイアウトを更新します
        updateLayout(view);


        // The view is returned only after the title, font colour and layout update have been
        // applied to it. The font colour is set over the S11_linear_layout container rather than
        // on each button.
        return view;
    }
}
