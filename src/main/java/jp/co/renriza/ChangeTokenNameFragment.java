/*
 * Rename screen for a token's nickname, shown as a fragment inside the host referenced by
 * tabActivity. onCreateView inflates the same layout, fills it from the selected token in the app
 * object, applies the theme colors and margins, and wires up the manual button, the register
 * button and the keyboard Done action. Those three handlers share the host's backKeyPressed flag.
 * processRun validates the new nickname, rejects a duplicate within the same service, saves it and
 * updates the selected token, then swaps a SettingFragment into the root container. onPause stores
 * the typed text in the app object's intent so that the next onCreateView restores it.
 */
package jp.co.renriza;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.security.util.SecurityUtils;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.StringUtils;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

/**
 * サービス名称変更画面
 */
public class ChangeTokenNameFragment extends BaseFragment {
	
	/** サービス情報 */
	private TokenInfo tokenInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		super.onCreateView(inflater, container, savedInstanceState);
		// The selected token is read before inflating, because the labels, both name fields and
		// processRun all depend on it.
		tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();

		rootView = inflater.inflate(R.layout.activity_change_token_name, container,
				false);
		final LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.S28_linear_layout);
		
		// タイトル設定
		setTitleName(rootView, getResources().getString(R.string.S28_TITLE_LABEL));
		// 前画面戻るボタン
		getTitleLeftBtnForBack(rootView);

		Button btnManual = getTitileRightBtnForManual(rootView);
		// Disables the tabs and closes the keyboard before opening the manual in a browser. A
		// failure clears the session data and shows the error activity.
		btnManual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tabActivity.backKeyPressed) {
					return;
				} else {
					tabActivity.backKeyPressed = true;
				}
				tabActivity.setTabEnabled(false);
				tabActivity.closeSoftKeyboad();
				contentLayout.requestFocus();
				String url = getString(R.string.MANUAL_URL_S28);
				try {
					openBrowser(url);
				} catch (OtpException e) {
					TokenDataHelper.clearAllSessionData();
					showErrorActivity(
							getString(R.string.SEH_ET6_A999),
							null, false, false, true, true);
				}
			}
		});

		// サービス名設定
		TextView tvServiceName = (TextView) rootView.findViewById(R.id.S28_tv_service_name);
		tvServiceName.setText(tokenInfo.getNameAddCustomName());

		// 変更前ニックネーム設定
		EditText etBeforeName = (EditText) rootView.findViewById(R.id.S28_et_before_name);
		// Only a non-empty stored nickname is shown. Otherwise both fields keep the layout's
		// default text.
		if (!SecurityUtils.isNullOrEmpty(tokenInfo.getCustomName())) {
			etBeforeName.setText(tokenInfo.getCustomName());
		}
		// With no key listener the before-name field cannot be edited.
		etBeforeName.setKeyListener(null);

		// 変更後ニックネーム設定
		EditText etAfterName = (EditText) rootView.findViewById(R.id.S28_after_edit);
		if (!SecurityUtils.isNullOrEmpty(tokenInfo.getCustomName())) {
			etAfterName.setText(tokenInfo.getCustomName());
		}

		// Tapping the edit field hides the host's tab view.
		etAfterName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabActivity.setTabView(View.GONE);
			}
		} );

		// リターン押下
		etAfterName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true for Done, either when the flag is already set or when processRun
				// reports success. Any other action returns false.
				boolean processed = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (tabActivity.backKeyPressed) {
						processed = true;
					} else {
						// The host flag is set and the tabs disabled before validation, so
						// repeated presses return early.
						tabActivity.backKeyPressed = true;
						tabActivity.setTabEnabled(false);
						tabActivity.closeSoftKeyboad();
						contentLayout.requestFocus();

						// 表示処理
						processed = processRun(rootView);
					}
				}
				return processed;
			}
		});

		// ニックネーム変更時の例表示ラベル
		TextView tvMsgExample = (TextView) rootView.findViewById(R.id.S28_msg_example);
		tvMsgExample.setText(MessageFormat.format(getResources().getString(
				R.string.S28_EXAMPLE_LABEL), tokenInfo.getName()));

		// 登録ボタン
		Button btnRegist = (ButtonForImage) rootView.findViewById(R.id.S28_btn_regist);
		btnRegist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Follows the same steps as the Done action, but processRun's result is ignored.
				if (tabActivity.backKeyPressed) {
					return;
				} else {
					tabActivity.backKeyPressed = true;
				}
				tabActivity.setTabEnabled(false);
				tabActivity.closeSoftKeyboad();
				contentLayout.requestFocus();
				// 表示処理
				processRun(rootView);
			}
		});

		// インテントに保存した入力値を復元
		Intent intent = tabActivity.getAppObj().getIntent();
		// A non-empty value saved by onPause overrides the stored nickname put in the field above.
		if (!SecurityUtils.isNullOrEmpty(intent
				.getStringExtra(String.valueOf(R.id.S28_after_edit)))) {
			etAfterName.setText(intent.getStringExtra(String
					.valueOf(R.id.S28_after_edit)));
		}

		//レイアウトのスタイル調整を行う共通関数を実行する
		settingFontColor(contentLayout);
		// The shared BaseFragment styling is applied first. The heading, title frame and
		// service-name outline below then take the title colors.
		updateLayout(rootView);

		//ニックネーム見出しの文字色・背景を設定
		TextView tvName = (TextView) rootView.findViewById(R.id.S28_name_text);
		tvName.setTextColor(getTitleFontColor());
		tvName.setBackgroundDrawable(getResources().getDrawable(R.drawable.light));
		
		//タイトル背景色設定
		FrameLayout nameFlameLayout = (FrameLayout) rootView
				.findViewById(R.id.S28_name_flame_layout);
		nameFlameLayout.setBackgroundColor(getTitleBackgroundColor());
		
		// スタイル調整
		GradientDrawable drawable = new GradientDrawable();
		// A transparent fill with a stroke in the title background color outlines the service name
		// box.
		drawable.setColor(0);
		drawable.setStroke((int) getResources().getDimension(R.dimen.S28_name_rect),
				getTitleBackgroundColor());
		tvServiceName.setBackgroundDrawable(drawable);
		
		//変更前ニックネーム文字色を設定
		etBeforeName.setTextColor(Color.WHITE);

		// Margins are set through the host activity, using the same levels as the activity version
		// of this screen.
		tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_name_linear_layout),
				true, false);
		tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_tv_operation), false,
				false);
		tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_before_name_linear_layout), false, false);
		tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_after_name_linear_layout), false, false);
		tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_char_max_text), false,
				false);
		tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_example_linear_layout),
				false, false);
		tabActivity.setLayoutMarginWidthLevel2(btnRegist, false, true);

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the field text under the edit view's id in the app object's intent, which
		// onCreateView restores. Nothing is saved when that intent is null.
		Intent intent = tabActivity.getAppObj().getIntent();
		if (intent != null) {
			EditText editText = (EditText) rootView.findViewById(R.id.S28_after_edit);
			intent.putExtra(String.valueOf(R.id.S28_after_edit), editText
					.getText().toString());
		}
	}

	/**
	 * 画面表示情報に即した画面制御処理を実行する。
	 * @param view View
	 */
	private boolean processRun(View view) {
		// Unlike the activity version, this method neither hides the keyboard nor picks the next
		// screen by token count. Every outcome except a failed character or length check returns
		// true.
		EditText editNameTextView = (EditText) view.findViewById(R.id.S28_after_edit);
		String beforeName = tokenInfo.getCustomName();
		String afterName = editNameTextView.getText().toString();
		// ニックネームが変更されていない場合は設定画面に遷移
		if (beforeName == null) {
			beforeName = "";
		}
		if (afterName == null) {
			afterName = "";
		}
		if (beforeName.equals(afterName)) {
			// 設定画面に遷移
			SettingFragment settingFragment = new SettingFragment();
			settingFragment.setArguments(new Bundle());
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.root_fragment, settingFragment, "tabIdSetting");
			transaction.commit();
			return true;
		} else {
			// 使用不可文字・文字数チェック
			ArrayList<String> params = null;
			String message = null;
			// Rejects any name containing a control character, an ASCII or ideographic space, or
			// one of & ' " < > %. containsInvalidChar is a second check with the same message, and
			// only a name that passes both is checked against 16.
			if (afterName.matches(".*(\\p{Cntrl}| |\u3000|\t|&|'|\"|<|>|%).*")) {
				message = getString(R.string.SEH_ET5_A921);
			} else if (StringUtils.containsInvalidChar(afterName)) {
				message = getString(R.string.SEH_ET5_A921);
			} else if (StringUtils.getLength(afterName) > 16) {
				message = getString(R.string.SEH_ET5_A922);
			}
			if (message != null) {
				params = new ArrayList<String>();
				showErrorDialog(message, params);
				return false;
			}

			try {
				// ニックネーム一覧取得
				List<TokenInfo> list = TokenDataHelper.getTokenDetailList();
				// 自トークン情報を取得
				TokenInfo tokenInfo = TokenDataHelper.getTokenDetail(this.tokenInfo.getId());
				// Reloads this token by id and scans every stored token. Another id with equal
				// service id bytes and the same nickname, with null read as empty, shows a dialog
				// and stops the rename. For example, "" collides with a sibling token whose
				// nickname is null.
				for (int i = 0; i < list.size(); i++) {
					if (!list.get(i).getId().equals(tokenInfo.getId())
							&& Arrays.equals(list.get(i).getServiceId(), tokenInfo.getServiceId())) {
						String nickname = list.get(i).getCustomName();
						if (nickname == null) {
							nickname = "";
						}
						// 同一サービスに同じニックネームが存在する場合はエラー
						boolean nicknameCheckNull = nickname.equals(afterName);
						if(nicknameCheckNull){
							params = new ArrayList<String>();
							showErrorDialog(
									getString(R.string.FORMS28_MSG2),
									params);
							return true;
						}
					}
				}

				// A cleared field is saved as null rather than as an empty string.
				if ("".equals(afterName)) {
					afterName = null;
				}
				TokenDataHelper.updateCustomName(this.tokenInfo.getId(),
						afterName);
			} catch (OtpException e) {
				// On a storage failure the session data is cleared and the error activity shown,
				// and the selected token keeps its old nickname.
				TokenDataHelper.clearAllSessionData();
				showErrorActivity(
						getResources().getString(R.string.SEH_ET6_A999), null,
						false, false, true, true);
				return true;
			}

			// Copies the saved name into the app object's selected token so that the settings
			// screen sees it.
			TokenInfo selectTokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();
			selectTokenInfo.setCustomName(afterName);
			tabActivity.getAppObj().setSelectedTokenInfo(selectTokenInfo);

			// 設定画面に遷移
			SettingFragment settingFragment = new SettingFragment();
			settingFragment.setArguments(new Bundle());
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// No back stack entry is added, so the rename screen is replaced rather than kept
			// beneath the settings screen.
			transaction.replace(R.id.root_fragment, settingFragment, "tabIdSetting");
			transaction.commit();

			return true;
		}
	}
}
