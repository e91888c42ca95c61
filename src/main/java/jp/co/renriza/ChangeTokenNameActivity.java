/*
 * Lets the user change the nickname of the token selected in the app object, then moves on to the
 * next screen. onCreate fills the screen from the selected TokenInfo and wires up three handlers:
 * the manual button, the register button and the keyboard Done action. Each handler checks and
 * sets the shared backKeyPressed flag and returns early while that flag is set. Both submit paths
 * run processRun, which validates the new name, rejects a nickname already used by another token
 * of the same service, saves it through TokenDataHelper, updates the selected token and then calls
 * goNextView. onPause stores the typed text in the app object's intent so that onCreate can put it
 * back.
 */
package jp.co.renriza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.security.util.SecurityUtils;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.StringUtils;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

/**
 * サービス名称変更画面
 */
public class ChangeTokenNameActivity extends BaseActivity {

	/**
	 * Selected token read once in onCreate; processRun compares the field against its nickname and
	 * uses its id for the lookup and the update.
	 */
	private TokenInfo tokenInfo;
	private InputMethodManager inputMethodManager;
	private LinearLayout contentLayout;

	/**
	 * Picks the next screen from the registered token count and always returns true. With one
	 * token it clears the first view time and the PIN, then passes the selected token to
	 * navigateAfterExpirationCheck with the complete-init delete confirmation type. With two to
	 * ten tokens it clears the session data and opens the token selection screen in init mode. Any
	 * other count, including zero, and an OtpException on the single-token path, show the error
	 * activity.
	 */
	private boolean goNextView() {
		int registeredTokenCount = getAppObj().getRegisteredTokenCount();
		if (registeredTokenCount == 1) {
			// 登録トークンが1件のみの場合はトークン削除確認へ
			try {
				getAppObj().setOtpActivityFirstViewTime(null);
				getAppObj().clearPin();
				TokenDataHelper.navigateAfterExpirationCheck(getAppObj().getSelectedTokenInfo(),
						ChangeTokenNameActivity.this,
						DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromCompleteInit);
			} catch (OtpException e) {
				showErrorActivity(
						getString(R.string.SEH_ET6_A999),
						null, false, false, true, true);
			}
		} else if (registeredTokenCount > 1
				&& registeredTokenCount <= 10) {
			// 他のトークンが登録されている場合はトークン選択画面に遷移
			TokenDataHelper.clearAllSessionData();
			Intent intent = new Intent(ChangeTokenNameActivity.this,
					SelectTokenActivity.class);
			intent.putExtra(
					"type",
					SelectTokenActivity.SelectTokenType.SelectTokenTypeForInit);
			nextActivityPotrait(intent);
		} else {
			showErrorActivity(
					getString(R.string.SEH_ET6_A999),
					null, false, false, true, true);
		}
		return true;
	}

	/**
	 * Validates and saves the edited nickname. Returns false only when a character or length check
	 * fails, and true in every other case, including a duplicate nickname and a storage error.
	 */
	private boolean processRun() {
		// Closes the keyboard and moves focus to the layout before the field is read.
		inputMethodManager.hideSoftInputFromWindow(contentLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		contentLayout.requestFocus();
		EditText editNameTextView = (EditText) findViewById(R.id.S28_after_edit);
		String beforeName = tokenInfo.getCustomName();
		String afterName = editNameTextView.getText().toString();
		// ニックネームが変更されていない場合は次画面に遷移
		if (beforeName == null) {
			beforeName = "";
		}
		if (afterName == null) {
			afterName = "";
		}
		if (beforeName.equals(afterName)) {
			return goNextView();
		} else {
			// 使用不可文字・文字数チェック
			ArrayList<String> params = null;
			String message = null;
			// Rejects any name containing a control character, an ASCII or ideographic space, or
			// one of & ' " < > %. StringUtils.containsInvalidChar is a second check with the same
			// message, and only a name that passes both is checked against the limit of 16.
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
				// Reloads this token by id, then scans every stored token. Another id with the
				// same service id bytes (compared by content) and the same nickname, with null
				// read as empty, shows a dialog and stops the rename. For example, clearing the
				// field to empty collides with a sibling token whose nickname is null.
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

			// Copies the saved name into the app object's selected token so that later screens see
			// it without reloading.
			TokenInfo selectTokenInfo = getAppObj().getSelectedTokenInfo();
			selectTokenInfo.setCustomName(afterName);
			getAppObj().setSelectedTokenInfo(selectTokenInfo);

			return goNextView();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the views are built, because every label and both name fields are filled
		// from it.
		tokenInfo = getAppObj().getSelectedTokenInfo();

		setContentView(R.layout.activity_change_token_name);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		contentLayout = (LinearLayout) findViewById(R.id.S28_linear_layout);

		// タイトル設定
		setTitleName(getResources().getString(R.string.S28_TITLE_LABEL));

		Button btnManual = getTitileRightBtnForManual();
		btnManual.setTextColor(getResources()
				.getColor(R.color.title_text_color));
		// Closes the keyboard and opens the manual page in a browser. A failure clears the session
		// data and shows the error activity.
		btnManual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (backKeyPressed) {
					return;
				} else {
					backKeyPressed = true;
				}
				inputMethodManager.hideSoftInputFromWindow(contentLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
		TextView tvServiceName = (TextView) findViewById(R.id.S28_tv_service_name);
		tvServiceName.setText(tokenInfo.getNameAddCustomName());

		// 変更前ニックネーム設定
		EditText etBeforeName = (EditText) findViewById(R.id.S28_et_before_name);
		etBeforeName.setTextColor(Color.WHITE);
		if (!SecurityUtils.isNullOrEmpty(tokenInfo.getCustomName())) {
			etBeforeName.setText(tokenInfo.getCustomName());
		}
		// With no key listener the before-name field shows text but cannot be edited.
		etBeforeName.setKeyListener(null);

		// 変更後ニックネーム設定
		EditText etAfterName = (EditText) findViewById(R.id.S28_after_edit);
		if (!SecurityUtils.isNullOrEmpty(tokenInfo.getCustomName())) {
			etAfterName.setText(tokenInfo.getCustomName());
		}
		// リターン押下
		etAfterName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action submits, and its return value is processRun's result. Any
				// other action returns false.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (backKeyPressed) {
						return true;
					} else {
						backKeyPressed = true;
					}
					// 表示処理
					return processRun();
				}
				return false;
			}
		});

		// ニックネーム変更時の例表示ラベル
		TextView tvMsgExample = (TextView) findViewById(R.id.S28_msg_example);
		tvMsgExample.setText(MessageFormat.format(getResources().getString(
				R.string.S28_EXAMPLE_LABEL), tokenInfo.getName()));

		// 登録ボタン
		Button btnRegist = (ButtonForImage) findViewById(R.id.S28_btn_regist);
		btnRegist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (backKeyPressed) {
					return;
				} else {
					backKeyPressed = true;
				}
				// 表示処理
				processRun();
			}
		});

		// インテントに保存した入力値を復元
		Intent intent = getAppObj().getIntent();
		// A non-empty value saved by onPause replaces the stored nickname set above, so text typed
		// before the pause is shown again.
		if (!SecurityUtils.isNullOrEmpty(intent
				.getStringExtra(String.valueOf(R.id.S28_after_edit)))) {
			etAfterName.setText(intent.getStringExtra(String
					.valueOf(R.id.S28_after_edit)));
		}

		// スタイル調整
		GradientDrawable drawable = new GradientDrawable();
		// A transparent fill with a stroke in the title background color draws an outlined box
		// around the service name.
		drawable.setColor(0);
		drawable.setStroke((int) getResources().getDimension(R.dimen.S28_name_rect),
				getResources().getColor(R.color.title_bg_color));
		tvServiceName.setBackgroundDrawable(drawable);

		setLayoutMarginWidthLevel1(findViewById(R.id.S28_name_linear_layout),
				true, false);
		setLayoutMarginWidthLevel1(findViewById(R.id.S28_tv_operation), false,
				false);
		setLayoutMarginWidthLevel1(
				findViewById(R.id.S28_before_name_linear_layout), false, false);
		setLayoutMarginWidthLevel1(
				findViewById(R.id.S28_after_name_linear_layout), false, false);
		setLayoutMarginWidthLevel1(findViewById(R.id.S28_char_max_text), false,
				false);
		setLayoutMarginWidthLevel1(findViewById(R.id.S28_example_linear_layout),
				false, false);
		setLayoutMarginWidthLevel2(btnRegist, false, true);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the current field text under the edit view's id in the app object's intent, which
		// onCreate reads back. Nothing is saved when that intent is null.
		inputMethodManager.hideSoftInputFromWindow(contentLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		Intent intent = getAppObj().getIntent();
		if (intent != null) {
			EditText editText = (EditText) findViewById(R.id.S28_after_edit);
			intent.putExtra(String.valueOf(R.id.S28_after_edit), editText
					.getText().toString());
		}
	}
}
