/*
 * Shows the privacy policy as a standalone activity. The screen has a header help button that
 * opens a manual page in a browser, an underlined link that opens the policy URL, and an agree
 * button that stores the current policy version and finishes with result 101. Every click handler
 * checks and then sets the inherited backKeyPressed flag, so one tap starts at most one action. In
 * this file only the exit dialog's NO_BUTTON handler clears that flag. createDialog builds an exit
 * confirmation whose YES_BUTTON drops the app lock authorization and finishes with result 999.
 * Browser failures wipe session data and show the error screen.
 */
package jp.co.renriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.security.util.SecurityUtils;

import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

/**
 * S29 プライバシーポリシー画面.
 *
 */
public class PrivacyPolicyActivity extends BaseActivity {

	//ダイアログID定義
	private static final int P29_EXIT_DIALOG = 0;	//アプリ終了確認ダイアログ


	/**
	 * ダイアログ表示メソッド
	 */
	@Override
	protected Dialog createDialog( int id ) {
		// Only P29_EXIT_DIALOG is handled; any other id falls through and returns null.
		switch( id ) {
		case P29_EXIT_DIALOG:
			//アプリ終了確認ダイアログ
			final Intent intent = getAppObj().getIntent();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle( super.getString(R.string.SEH_EXIT_DIALOG_SUB_TITLE) );
			builder.setMessage( getString(R.string.FORMS30_MSG1) );
			// The dialog cannot be cancelled, so the user must press a button, and both handlers
			// clear the dispExitDialog extra and the exitDialog reference.
			builder.setCancelable(false);
			// The positive slot carries the NO_BUTTON label. It resets backKeyPressed so the
			// screen accepts taps again, and it keeps the activity open.
			builder.setPositiveButton( super.getString(R.string.NO_BUTTON), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//「いいえ」ボタン
					PrivacyPolicyActivity.super.backKeyPressed = false;
					intent.putExtra("dispExitDialog", false);
					exitDialog = null;
				}
			});
			// The negative slot carries the YES_BUTTON label. Result 999 lets the caller tell an
			// exit apart from an agreement, which returns 101.
			builder.setNegativeButton( super.getString(R.string.YES_BUTTON), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					//「はい」ボタン
					intent.putExtra("dispExitDialog", false);
					exitDialog = null;
					//アプリケーションロック解除フラグを無効にする。
					getAppObj().setAppliLockAuth(false);
					setResult( 999 );
					finish();
				}
			});
			return builder.create();

		}
		return null;
	}


	/**
	 * 画面初期化処理.
	 * @param savedInstanceState savedInstanceState
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_privacy_policy);
		//ヘッダーの設定
		TextView txtTitle = (TextView) findViewById(R.id.base_tv_title);
		txtTitle.setText(R.string.S29_NAME);
		ButtonForImage btnTitleRight = (ButtonForImage) findViewById(R.id.base_btn_title_right);
		Drawable helpIcon = getResources().getDrawable(R.drawable.help);
		btnTitleRight.setText(getString(R.string.HELP_BUTTON));
		btnTitleRight.setCompoundDrawablesWithIntrinsicBounds(null, helpIcon, null, null);
		btnTitleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// backKeyPressed is shared by every handler on this screen, so a second tap on any
				// control is ignored once one action has started.
				if(backKeyPressed) {
					return;
				}
				backKeyPressed = true;
				String url = getString(R.string.MANUAL_URL_S29);

				try {
					openBrowser(url);
				} catch (OtpException e) {
					// セッションデータ削除
					TokenDataHelper.clearAllSessionData();
					// Session data is cleared before the error screen, so nothing from the current
					// session is left behind.
					showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
					return;
				}
			}
		});

		// プライバシーポリシーURL
		TextView linkView = (TextView) findViewById(R.id.privacyPolicyLink);
		String linkString = getString(R.string.S29_PRIVACY_POLICY);
		Spannable linkSpan = Spannable.Factory.getInstance().newSpannable(linkString);
		// アンダーライン
		UnderlineSpan underlineSpan = new UnderlineSpan();
		// The underline runs from 0 to the string length and covers the whole label; for example,
		// a 10-character label is underlined over indices 0 to 10.
		linkSpan.setSpan(underlineSpan, 0, linkString.length(), linkSpan.getSpanFlags(underlineSpan));
		linkView.setText(linkSpan, TextView.BufferType.SPANNABLE);
		linkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( backKeyPressed ){
					return;
				}
				backKeyPressed = true;
				try{
					Context context = getApplicationContext();
					Activity activity = PrivacyPolicyActivity.this;
					// プライバシーポリシーのURL
					String url = context.getString(R.string.PRIVACY_POLICY_URL);
					// An empty URL resource becomes an OtpException, so it takes the same
					// session-clear and error-screen path as the help button.
					if (SecurityUtils.isNullOrEmpty(url)) {
						throw new OtpException();
					}
					// ブラウザ起動
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// This handler builds the ACTION_VIEW intent itself instead of calling
					// openBrowser, so any installed app that handles the URI can open it.
					activity.startActivity(intent);
				}catch( OtpException e ){
					// セッションデータ削除
					TokenDataHelper.clearAllSessionData();

        			showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
    				return;
				}
			}
		});

		Button agreeButton = (Button) findViewById(R.id.agreeButton);
		agreeButton.setText(R.string.S29_AGREE_GO);
		agreeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (backKeyPressed) {
					return ;
				}
				backKeyPressed = true;
				// 同意バージョンを保存
				Integer newAgreeVertion = getApplicationContext().getResources().getInteger(R.integer.PRIVACY_POLICY_VERSION);
				TokenDataHelper.saveAgreedPrivacyPolicyVersion(newAgreeVertion);
				// Result 101 tells the calling screen that the user agreed.
				setResult(101);
				finish();
			}
		});
		Button disagreeButton = (Button) findViewById(R.id.disagreeButton);
		// This activity offers only agreement, so the disagree button from the shared layout is
		// hidden.
		disagreeButton.setVisibility(View.GONE);
		// Layout and font colour settings run after every view is configured, so they apply to the
		// final views.
		super.updateLayout();
		LinearLayout layout = (LinearLayout) findViewById(R.id.S29_linear_layout);

		settingFontColor(layout);
	}
}
