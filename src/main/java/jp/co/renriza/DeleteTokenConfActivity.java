/*
 * Shows the confirmation screen for deleting one token and carries out the deletion. onCreate
 * reads the caller type from the "type" extra and takes the token from the app object's
 * delete-token slot when opened from the delete-token tab, or from its selected-token slot for
 * every other type. The message, button label and colors are then built from that token. The
 * delete button removes the SDK token by serial number, then the local record by id, and lowers
 * the registered count. It then routes to the all-deleted screen, the token selection screen or
 * back to TabActivity. Every failure clears session data and opens the error screen, and the
 * shared backKeyPressed flag lets only the first tap act.
 */
package jp.co.renriza;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.text.MessageFormat;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.MessageActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.TabActivity;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

public class DeleteTokenConfActivity extends BaseActivity {
	//DeleteTokenConfActivity呼び出し元のタイプ
	public enum DeleteTokenConfType {
		DeleteTokenConfTypeFromDeleteToken,
		DeleteTokenConfTypeFromSelectToken,
		DeleteTokenConfTypeFromResume,
		DeleteTokenConfTypeFromCompleteInit,
		DeleteTokenConfTypeFromStart
	}

	/**
	 * Set once in onCreate from the "type" extra. When it is null, onCreate stops at the error
	 * screen before anything else is built.
	 */
	private DeleteTokenConfType confType;
	/**
	 * The token shown and deleted here. It comes from getDeleteTokenInfo for the delete-token
	 * caller and from getSelectedTokenInfo for every other caller.
	 */
	private TokenInfo			tokenInfo;

	@Override
	protected void btnBackHardkeyPressed() {
		// The hardware back key reuses the header back handling only for the delete-token caller;
		// other callers get the base class behavior.
		if (confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) {
		    //[削除トークン選択]　フラグメントの時のみonClickForTitileLeftBtn() をコールする。
		    onClickForTitileLeftBtn();
		} else {
		    super.btnBackHardkeyPressed();
		}
	}

	protected void onClickForTitileLeftBtn() {
		// The first tap sets the flag, so further taps do nothing.
		if (backKeyPressed) {
			return;
		}
		backKeyPressed = true;
		switch (confType) {
			case DeleteTokenConfTypeFromDeleteToken:
				// The pending delete choice is dropped because the user leaves without deleting.
				getAppObj().clearDeleteTokenInfo();

				Intent intent = new Intent(this, TabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// DeleteTokenFragment stores the intent that launched this screen in the app
				// object. So the biometrics flag and the five S10 input strings read here are the
				// values it passed on, and they are handed back to the new TabActivity.
				Intent parentIntent= getAppObj().getIntent();
				boolean successBiometrics = parentIntent.getBooleanExtra("successBiometrics", false);
				intent.putExtra("successBiometrics", successBiometrics);
				String authPasswordStr = parentIntent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_01));
				String authPasscodeStr = parentIntent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_02));
				String authHybridCodeStr = parentIntent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_03));
				String onlyPasswordStr = parentIntent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_04));
				String onlyPasscodeStr = parentIntent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_05));
				intent.putExtra(String.valueOf(R.id.S10_et_interface_input_01), authPasswordStr);
				intent.putExtra(String.valueOf(R.id.S10_et_interface_input_02), authPasscodeStr);
				intent.putExtra(String.valueOf(R.id.S10_et_interface_input_03), authHybridCodeStr);
				intent.putExtra(String.valueOf(R.id.S10_et_interface_input_04), onlyPasswordStr);
				intent.putExtra(String.valueOf(R.id.S10_et_interface_input_05), onlyPasscodeStr);
				// This pair marks a return from this screen with no deletion. The delete path
				// sends the same pair with deletedTokenFlg set to true.
				intent.putExtra("returnDeleteTokenFlg", true);
				intent.putExtra("deletedTokenFlg", false);
				nextActivityPotrait(intent);
				break;
			// No other caller type has a back route in this method, so session data is cleared and
			// the error screen is shown.
			default:
				//SEH-ET6-A999
				//不正な画面遷移
				TokenDataHelper.clearAllSessionData();
				showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//レイアウトファイルを指定
		setContentView(R.layout.activity_delete_token_conf);

		//呼び出し元の画面タイプを取得
		confType = (DeleteTokenConfType) getIntent().getSerializableExtra("type");
		// getSerializableExtra yields null when the "type" extra is absent, so a launch without a
		// type goes straight to the error screen.
		if (confType == null) {
			//SEH-ET6-A999
			//不正な画面遷移
			TokenDataHelper.clearAllSessionData();
			showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
			return;
		}

		//呼び出し元の画面タイプの種類によって、TokenInfo を取得
		switch (confType) {
			case DeleteTokenConfTypeFromDeleteToken:
				tokenInfo = getAppObj().getDeleteTokenInfo();
				break;
			default:
				tokenInfo = getAppObj().getSelectedTokenInfo();
				break;
		}

		//タイトル
		setTitleName(getString(R.string.S25_NAME));

		// The delete-token caller gets a visible back button and records DeleteTokenFragment as
		// the back class name. The other four types leave the header without a back handler.
		switch (confType) {
		//呼び出し元の画面タイプの種類
			case DeleteTokenConfTypeFromDeleteToken:
				//ヘッダの戻るをセットし、クリックイベントを登録する
				Button btnLeft =getTitileLeftBtnForBack();
				btnLeft.setVisibility(View.VISIBLE);
				getAppObj().setBackClassName(DeleteTokenFragment.class.getName());
				btnLeft.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickForTitileLeftBtn();
					}
				} );
				break;
			case DeleteTokenConfTypeFromSelectToken:
			case DeleteTokenConfTypeFromResume:
			case DeleteTokenConfTypeFromCompleteInit:
			case DeleteTokenConfTypeFromStart:
				break;
			default:
				//SEH-ET6-A999
				TokenDataHelper.clearAllSessionData();
				showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
				return;
		}

		//ヘッダの操作マニュアルを取得
		//ヘッダの右ボタン「操作マニュアル」を取得
		Button btnIndexRight =getTitileRightBtnForManual();
		//クリックイベントを登録する
		btnIndexRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same one-shot guard covers the manual button, so a manual tap also blocks
				// later back or delete taps.
				if (backKeyPressed) {
					return;
				}
				backKeyPressed = true;
				//サービス利用手順書URL
				String url = getString(R.string.MANUAL_URL_S25);
				try {
					openBrowser(url);
				} catch (OtpException e) {
					//SEH-ET6-A999
					//サービス利用手順書へ遷移失敗
					TokenDataHelper.clearAllSessionData();
					showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
				}
			}
		});

		//　メッセージ表示
		TextView tvMessage = (TextView)findViewById(R.id.S25_tv_message);
		String tokenName = tokenInfo.getNameAddCustomName();
		try {
			// A broken record shows FORMS25_MSG3, formatted with a one-element array that holds
			// null, so no token name is filled in. Otherwise MSG1 is used for the delete-token
			// caller and MSG2 for the rest, each given the name with the custom name added. A
			// malformed pattern makes MessageFormat throw IllegalArgumentException, which is
			// caught below.
			tvMessage.setText(tokenInfo.getBrokenDataFlg() ?//壊れたデータか判断する
					MessageFormat.format(getString(R.string.FORMS25_MSG3), new Object[1]) :
					(confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) ?
						MessageFormat.format(getString(R.string.FORMS25_MSG1), tokenName) :
						MessageFormat.format(getString(R.string.FORMS25_MSG2), tokenName));
		} catch (IllegalArgumentException e) {
			TokenDataHelper.clearAllSessionData();
			//SEH-ET6-A999
			showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
			return;
		}

		//　削除ボタン
		final ButtonForImage btnForImage = (ButtonForImage)findViewById(R.id.S25_btn_delete);
		try {
			// Broken records skip the expiration lookup and get the delete label. Otherwise an
			// expiration state whose ordinal is 2 switches the label to the confirm text. Both
			// labels run the same delete handler below.
			boolean isExpirationState = (tokenInfo.getBrokenDataFlg() ?//壊れたデータか判断する
					false : TokenDataHelper.getExpirationState(tokenInfo, getResources()).ordinal() == 2);
			btnForImage.setText(isExpirationState ?
					getString(R.string.CONFIRM_BUTTON) :
					getString(R.string.DELETE_BUTTON));
		} catch (OtpException e) {
				// [共通]SEHエラー
				// SEH-ET6-A999
				TokenDataHelper.clearAllSessionData();
				showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
				return;
		}

		btnForImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (backKeyPressed) {
					return;
				}
				backKeyPressed = true;
				// With a null or empty serial number the SDK step is skipped and only the local
				// record is removed.
				if (!android.text.TextUtils.isEmpty(tokenInfo.getSerialNumber())) {
					// A token missing from the SDK store is not treated as an error: its empty
					// catch falls through to the local deletion. Database, parameter and other
					// library errors stop at the error screen.
					try {
						// SDKトークンのシリアル番号を指定して、SDKトークンを削除する
						new AndroidSecurIDLib(DeleteTokenConfActivity.this).deleteToken(tokenInfo.getSerialNumber());
					} catch (DatabaseException e) {
						TokenDataHelper.clearAllSessionData();
						//SEH-ET6-A999
						showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
						return;
					} catch (TokenNotFoundException e) {
						// TokenNotFoundException:削除対象のトークンが見つからない場合は処理を続行する
					} catch (InvalidParameterException e) {
						TokenDataHelper.clearAllSessionData();
						//SEH-ET6-A999
						showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
						return;
					} catch (SecurIDLibException e) {
						TokenDataHelper.clearAllSessionData();
						//SEH-ET6-A999
						//SecurIDLibException:その他の以外の場合
						showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
						return;
					}
				}
				try {
					// The local record is removed only after the SDK step succeeds or finds no
					// token, so any SDK error leaves it in place.
					TokenDataHelper.deleteToken(tokenInfo.getId());
				} catch (OtpException e1) {
					TokenDataHelper.clearAllSessionData();
					//SEH-ET6-A999
					showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
					return;
				}
				// The cached count is lowered by one rather than recounted. For example, 1
				// registered token becomes 0 and takes the all-deleted branch below.
				int tokenCount = getAppObj().getRegisteredTokenCount();
				getAppObj().setRegisteredTokenCount(tokenCount-1);
				if (confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) {
					getAppObj().clearDeleteTokenInfo();
				}
				// With no tokens left, the startup info is reset to 0 and session data is cleared
				// before the all-deleted message screen opens in landscape.
				if (getAppObj().getRegisteredTokenCount() < 1) {
					getAppObj().setStartUpInfo(0);
					TokenDataHelper.clearAllSessionData();
					Intent intent = new Intent(DeleteTokenConfActivity.this, AllTokenDeletedActivity.class);
					nextActivityLandscape(intent);
				} else {
					// Deleting the currently selected token clears session data and forces a new
					// choice on SelectTokenActivity, in portrait from the tab screen and in
					// landscape otherwise. For non-tab callers, tokenInfo came from
					// getSelectedTokenInfo in onCreate, so it is compared against that same
					// source.
					if (tokenInfo.getId().intValue() == getAppObj().getSelectedTokenInfo().getId().intValue()) {
						TokenDataHelper.clearAllSessionData();
						Intent intent = new Intent(DeleteTokenConfActivity.this, SelectTokenActivity.class);
						if (confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) {
							nextActivityPotrait(intent);
						} else {
							nextActivityLandscape(intent);
						}
					} else {
						// Deleting any other token returns to TabActivity with the same carried
						// extras as the back button, but with deletedTokenFlg set to true.
						Intent intent = new Intent(DeleteTokenConfActivity.this, TabActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Intent parentIntent= getAppObj().getIntent();
						boolean successBiometrics = parentIntent.getBooleanExtra("successBiometrics", false);
						intent.putExtra("successBiometrics", successBiometrics);
						String authPasswordStr = parentIntent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_01));
						String authPasscodeStr = parentIntent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_02));
						String authHybridCodeStr = parentIntent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_03));
						String onlyPasswordStr = parentIntent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_04));
						String onlyPasscodeStr = parentIntent.getStringExtra(String.valueOf(R.id.S10_et_interface_input_05));
						intent.putExtra(String.valueOf(R.id.S10_et_interface_input_01), authPasswordStr);
						intent.putExtra(String.valueOf(R.id.S10_et_interface_input_02), authPasscodeStr);
						intent.putExtra(String.valueOf(R.id.S10_et_interface_input_03), authHybridCodeStr);
						intent.putExtra(String.valueOf(R.id.S10_et_interface_input_04), onlyPasswordStr);
						intent.putExtra(String.valueOf(R.id.S10_et_interface_input_05), onlyPasscodeStr);
						intent.putExtra("returnDeleteTokenFlg", true);
						intent.putExtra("deletedTokenFlg", true);
						nextActivityPotrait(intent);
					}
				}
			}
		} );

		// The delete-token caller takes the tab screen's font color setting. The other callers get
		// fixed header, title, manual button, message and button colors from resources.
		if (confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) {
			//色の設定
			settingFontColor((LinearLayout)findViewById(R.id.S25_linear_layout));
			//レイアウトの更新
			updateLayout();
		} else {
			Resources res = getResources();
			// ヘッダの背景色の設定
			LinearLayout headLayout = (LinearLayout) findViewById(R.id.base_layout_title);
			headLayout.setBackgroundColor(res.getColor(R.color.title_bg_color));
			// タイトルの文字色を設定
			TextView headTitle = (TextView) findViewById(R.id.base_tv_title);
			headTitle.setTextColor(res.getColor(R.color.title_text_color));
			btnIndexRight.setTextColor(getResources().getColor(R.color.title_text_color));
			tvMessage.setTextColor(res.getColor(R.color.text_color));
			btnForImage.setTextColor(res.getColor(R.color.text_color));
		}

		//余白の設定
		setLayoutMarginWidthLevel1(tvMessage, true, false);
		setLayoutMarginWidthLevel2(btnForImage, false, true);
	}

	/**
	 * Message screen shown once the last token is deleted. It has a help button on the right, and
	 * its main button opens InitActivity in landscape.
	 */
	public static class AllTokenDeletedActivity extends MessageActivity {

		@Override
		protected String getTitleName() {
			return getString(R.string.SNS_SUB_TITLE);
		}

		/**
		 * Returns no left button name, and the matching click handler below does nothing.
		 */
		@Override
		protected String getTitleLeftBtnName() {
			//ヘッダの左ボタン「戻る」
			return null;
		}

		@Override
		protected String getTitleRightBtnName() {
			//ヘッダの右ボタン「操作マニュアル」
			return getString(R.string.HELP_BUTTON);
		}

		@Override
		protected String getServiceName() {
			return null;
		}

		@Override
		protected String getMessage() {
			return getString(R.string.SNS_MSG_01);
		}

		@Override
		protected String getMainBtnName() {
			return getString(R.string.NEXT_BUTTON);
		}

		@Override
		protected void onClickForTitileLeftBtn(View v) {

		}

		@Override
		protected void onClickForTitileRightBtn(View v) {
			// This guard makes a manual tap and a main-button tap exclusive: whichever comes first
			// wins.
			if (backKeyPressed) {
				return;
			}
			backKeyPressed = true;
			//サービス利用手順書URL
			String url = getString(R.string.MANUAL_URL_SNS);
			try {
				openBrowser(url);
			} catch (OtpException e) {
				//SEH-ET6-A999
				//サービス利用手順書へ遷移失敗
				TokenDataHelper.clearAllSessionData();
				showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
			}

		}

		@Override
		protected void onClickForMainBtn(View v) {
			if (backKeyPressed) {
				return;
			}
			backKeyPressed = true;
			Intent intent = new Intent(this, InitActivity.class);
			nextActivityLandscape(intent);
		}
	}
}
