/*
 * Shows the privacy policy inside the settings tab as a fragment, using the same layout as the
 * activity version. Every handler checks and then sets the hosting tab activity's backKeyPressed
 * flag and disables the tabs, so one action runs per tap. Agreeing stores the bundled policy
 * version and replaces this fragment with SettingFragment. Disagreeing stores 0 and shows an error
 * dialog. The back button returns to settings only once the policy is accepted. The manual and
 * policy links open a browser; if that fails, session data is cleared and the error screen is
 * shown.
 */
package jp.co.renriza;

import android.os.Bundle;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.security.util.SecurityUtils;

import java.util.ArrayList;

import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

/**
 * プライバシーポリシー画面表示
 *
 */
public class PrivacyPolicyFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);
		// rootView is a base-class field; the same view is later passed to the header, layout and
		// font helpers and returned.
		rootView = (View) inflater.inflate(R.layout.fragment_privacy_policy, container, false);
		// ヘッダのタイトル設定
		setTitleName(rootView, getString(R.string.S29_NAME));
		// 画面左上の戻るボタンを押下
		ButtonForImage backBtn = getTitleLeftBtnForBack(rootView);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag lives on the tab activity, so an action started on any tab blocks taps
				// here until it is cleared there.
				if( tabActivity.backKeyPressed ){
					return;
				}
				tabActivity.backKeyPressed = true;
				// Tabs are disabled so the user cannot switch away while the transition is under
				// way.
				tabActivity.setTabEnabled(false);
				tabActivity.closeSoftKeyboad();
				try {
					// Until the policy is accepted, back shows the error dialog and the user stays
					// on this screen.
					if (!SecurityUtils.isPrivacyPolicyAccepted(getActivity())) {
						showErrorDialog(getString(R.string.FORMS29_MSG1), null);
					} else {
						// 設定一覧画面に戻り、画面を閉じる
						Fragment nextFragment = new SettingFragment();
						Bundle bundle = new Bundle();
						nextFragment.setArguments(bundle);
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						// The "tabIdSetting" tag matches the tag RootSettingTabFragment uses for
						// the same container.
						ft.replace(R.id.root_fragment, nextFragment, "tabIdSetting");
						ft.commit();
					}
				} catch (OtpException e) {
	    			// An exception from the acceptance check goes straight to the error screen,
	    			// and this path does not clear session data.
	    			showErrorActivity(
	    					getString(R.string.SEH_ET6_A999), new ArrayList<String>(), false, false, true, true);
				}
			}
		});
		// マニュアルURLボタン
		ButtonForImage btnRightForManual = getTitileRightBtnForManual(rootView);
		btnRightForManual.setOnClickListener(new View.OnClickListener() {
			//================
			// 画面上の「マニュアル」ボタンを押下
			//================
			@Override
			public void onClick(View view) {
				if( tabActivity.backKeyPressed ){
					return;
				}
				tabActivity.backKeyPressed = true;
    			tabActivity.setTabEnabled(false);

				String url = getString(R.string.MANUAL_URL_S29);

				try {
					openBrowser(url);
				} catch (OtpException e) {
					// セッションデータ削除
					TokenDataHelper.clearAllSessionData();
        			// エラー画面に遷移
	    			showErrorActivity(
	    					getString(R.string.SEH_ET6_A999), new ArrayList<String>(), false, false, true, true);
					return;
				}
			}
		});

		// 本体操作の説明
		TextView operation = (TextView) rootView.findViewById(R.id.S29_tv_operation);
		// The operation explanation text is set only in the fragment version of this screen.
		operation.setText(R.string.FORMS29_MSG3);

		// プライバシーポリシーURL
		TextView linkView = (TextView) rootView.findViewById(R.id.privacyPolicyLink);
		String linkString = getString(R.string.S29_PRIVACY_POLICY);
		Spannable linkSpan = Spannable.Factory.getInstance().newSpannable(linkString);
		// アンダーライン
		UnderlineSpan underlineSpan = new UnderlineSpan();
		linkSpan.setSpan(underlineSpan, 0, linkString.length(), linkSpan.getSpanFlags(underlineSpan));
		linkView.setText(linkSpan, TextView.BufferType.SPANNABLE);
		linkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( tabActivity.backKeyPressed ){
					return;
				}
				tabActivity.backKeyPressed = true;
    			tabActivity.setTabEnabled(false);

				// プライバシーポリシーのURL
				String url = getString(R.string.PRIVACY_POLICY_URL);

				// ブラウザ起動
				try {
					// The policy URL goes through the same openBrowser helper as the manual
					// button, and its OtpException takes the same session-clear path.
					openBrowser(url);
    			} catch (OtpException e) {
    				// セッションデータ削除
    				TokenDataHelper.clearAllSessionData();
    				// エラー画面に遷移
    				showErrorActivity(
    						getString(R.string.SEH_ET6_A999), new ArrayList<String>(), false, false, true, true);
    			}
			}
		});

		ButtonForImage agreeButton = (ButtonForImage) rootView.findViewById(R.id.agreeButton);
		ButtonForImage disagreeButton = (ButtonForImage) rootView.findViewById(R.id.disagreeButton);
		// 「同意して始める」ボタン押下時
		agreeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( tabActivity.backKeyPressed ){
					return;
				}
				tabActivity.backKeyPressed = true;
    			tabActivity.setTabEnabled(false);

    			// 同意バージョンを保存
				Integer newAgreeVertion = getActivity().getResources().getInteger(R.integer.PRIVACY_POLICY_VERSION);
				// The bundled PRIVACY_POLICY_VERSION is saved as the agreed version before leaving
				// the screen.
				TokenDataHelper.saveAgreedPrivacyPolicyVersion(newAgreeVertion);
				// 設定一覧画面に戻り、画面を閉じる
				tabActivity.closeSoftKeyboad();
				Fragment nextFragment = new SettingFragment();
				Bundle bundle = new Bundle();
				nextFragment.setArguments(bundle);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.root_fragment, nextFragment, "tabIdSetting");
				ft.commit();
			}
		});

		// 「同意しない」ボタン押下時
		disagreeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( tabActivity.backKeyPressed ){
					return;
				}
				tabActivity.backKeyPressed = true;
    			tabActivity.setTabEnabled(false);

    			// 同意バージョンを0にする
				TokenDataHelper.saveAgreedPrivacyPolicyVersion(0);
				showErrorDialog(getString(R.string.FORMS29_MSG1), null);
			}
		});

		// 設定反映
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.S29_linear_layout);
		// Font colour and then font size are applied after all listeners are attached, and they
		// run over the whole layout.
		settingFontColor( layout );
		//フォントサイズの設定
		updateLayout( rootView );

		return rootView;
	}
}
