/*
 * Abstract base screen that the app's activities extend. It records the Intent of each screen
 * change on the application object. It saves the exit-confirm and error dialog state as extras on
 * that Intent so a later resume can show them again. On resume after a pause it checks
 * privacy-policy consent, whether a token is selected, its broken-data flag and its expiration
 * state, and then opens the policy, update or delete screen or just restores dialogs. Exit is
 * broadcast locally as "OTP_B_FINISH", which each instance listens for between onCreate and
 * onDestroy. It also applies token-specific colours and screen-relative margins.
 */
package jp.co.renriza.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import app.security.util.SecurityUtils;
import jp.co.renriza.DeleteTokenConfActivity;
import jp.co.renriza.InputPinActivity;
import jp.co.renriza.MyApplication;
import jp.co.renriza.PrivacyPolicyActivity;
import jp.co.renriza.PrivacyPolicyFragment;
import jp.co.renriza.R;
import jp.co.renriza.StartActivity;
import jp.co.renriza.UpdateBeforeExpiredActivity;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.biometrics.TaskRegistry;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;
import jp.co.renriza.view.WrapTextView;

public abstract class BaseActivity extends FragmentActivity {

	// プライバシーポリシー同意後の遷移先ID
	protected int privacyPolicyStep = -1;
	// ポーズ状態フラグ
	public boolean paused = false;
	// startActivityForResultから戻ってきた時のonActivityResultを抑止するフラグ
	public boolean suppressResult = false;

	// アクティビティの戻るボタンでのアプリケーション終了ダイアログ
	protected Dialog exitDialog = null;
	// エラーダイアログ
	protected AlertDialog errorDialog;
	/**
	 * アプリ終了通知を受け取り、画面を閉じる
	 */
	private BroadcastReceiver otpFinishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every instance registers this receiver in onCreate, so one broadcast closes every
			// open screen. Each one clears the stored Intent, closes the database, wipes session
			// data, sends the task to the back and finishes.
			if ("OTP_B_FINISH".equals(intent.getAction())) {
				getAppObj().setIntent(null);
				TokenDataHelper.closeDatabase();
				TokenDataHelper.clearAllSessionData();
				moveTaskToBack(true);
				finish();
			}
		}

	};

	/**
	 * 上下左右のマージンを設定するメソッド
	 * @param layout: 設定を行う箇所のレイアウト
	 * @param topratioFlg: 上に画面の5%のマージンを設定する場合"true"
	 * @param bottomratioFlg: 下に画面の5%のマージンを設定する場合"true"
	 * @param sideratioFlg: 左右に画面幅のratio%のマージンを設定する場合"true"
	 */
	private void setLayoutMarginWidthLevel(View layout, boolean topratioFlg, boolean bottomratioFlg, boolean sideratioFlg, int ratio) {
		// A null view is a no-op. Otherwise the view's params must be MarginLayoutParams, or the
		// cast below throws ClassCastException.
		if (layout == null) return;
		int topmargin;
		int bottommargin;
		int leftmargin;
		int rightmargin;

		// 画面サイズの取得
		getScreenSize();

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
		// 現在のマージンを取得
		topmargin = lp.topMargin;
		bottommargin = lp.bottomMargin;
		leftmargin = lp.leftMargin;
		rightmargin = lp.rightMargin;

		int top, bottom, left, right;
		if (topratioFlg == true) {
			// screenHeight already has the title bar height subtracted, so 5% of a measured height
			// of 2106 gives a top margin of 105.
			top = (int) (screenHeight * 0.05);
		} else {
			top = topmargin;
		}
		if (bottomratioFlg == true) {
			bottom = (int) (screenHeight * 0.05);
		} else {
			bottom = bottommargin;
		}
		if (sideratioFlg == true) {
			// screenWidth is a double, so the percentage is computed in floating point and then
			// truncated. For example, 1080 at ratio 10 gives 108 on both sides. Any side whose
			// flag is false keeps its current margin.
			left = (int) (screenWidth * ratio / 100);
			right = left;
		} else {
			left = leftmargin;
			right = rightmargin;
		}
		lp.setMargins(left, top, right, bottom);
		// Assigning the params back is what makes the view re-layout with the new margins.
		layout.setLayoutParams(lp);
	}

	/**
	 * 横向き時に、画面遷移する
	 */
	public void backActivityLandscape(Intent intent) {
		// The Intent is stored on the application before starting, so the next screen's onResume
		// and checkRedisplayDialog read this Intent. Finishing keeps the current screen out of the
		// back stack. The in_left/out_right animation plays as a backward move.
		getAppObj().setIntent(intent);
		startActivity(intent);
		overridePendingTransition(R.anim.in_left, R.anim.out_right);
		finish();
	}

	/**
	 * 縦向き時に、画面遷移する
	 */
	public void backActivityPotrait(Intent intent) {
		// Same flow as backActivityLandscape but with a slide-down exit animation.
		getAppObj().setIntent(intent);
		startActivity(intent);
		overridePendingTransition(R.anim.in_no_move, R.anim.out_down);
		finish();
	}

	/**
	 * ハードキーの戻るボタンを押下時の処理
	 */
	protected void btnBackHardkeyPressed() {
		// 連続発生させない
		if (backKeyPressed) {
			return;
		}

		// This guard blocks repeated back presses while the exit dialog is up. It is cleared by
		// checkRedisplayDialog, by the exit dialog's "No" button and by the error dialog's button.
		backKeyPressed = true;

		showAppExitConfirmDialog();
	}

	// 戻るボタン押下処理中フラグ
	public boolean backKeyPressed = false;

	/**
	 * Called at the end of most onResume paths. It reopens whichever dialog was flagged on the
	 * stored Intent before the pause or screen switch, and re-arms the back key.
	 */
	public void checkRedisplayDialog() {
		backKeyPressed = false;
		Intent intent = getAppObj().getIntent();

		if (intent != null) {
			boolean dispErrorDialog = intent.getBooleanExtra("dispErrorDialog", false);
			boolean dispExitDialog = intent.getBooleanExtra("dispExitDialog", false);

			// When both flags are set, neither dialog is reopened. The generic error screen
			// replaces them.
			if (dispErrorDialog && dispExitDialog) {
				this.showErrorActivity(getString(R.string.SEH_ET6_A999), new ArrayList<>(), false, false, true, true);
			} else if (dispErrorDialog) {
				// The message text and its arguments were saved here by showErrorDialog.
				showErrorDialog(intent.getStringExtra("errorDialogMes"), intent.getStringArrayListExtra("errorDialogMesArg"));
			} else if (dispExitDialog) {
				showAppExitConfirmDialog();
			}
		}
	}

	/**
	 * Cached sizes in pixels. Zero means not measured yet, and getScreenSize fills them once and
	 * then returns early.
	 */
	private double screenWidth = 0;
	private double screenHeight = 0;

	public TaskRegistry manager;

	/**
	 * The fill is white at the given alpha with 8px corners and a 2px frame. The drawable is
	 * registered only for the not-pressed state, so while the button is pressed no state matches
	 * and no background is drawn. settingFontColor passes alpha 0, which leaves only the frame
	 * visible.
	 */
	protected StateListDrawable createButtonDrawable(int alpha, int frameColor) {

		// 枠だけのボタン
		GradientDrawable buttondrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { Color.argb(alpha, 255, 255, 255),
						Color.argb(alpha, 255, 255, 255) });
		buttondrawable.setCornerRadius(8);
		buttondrawable.setStroke(2, frameColor);

		// ボタンが押されていない時の状態指定
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { -android.R.attr.state_pressed },
				buttondrawable);

		return stateListDrawable;
	}

	protected Dialog createDialog(int id) {

		// Only id 0, the exit confirmation, is built. Any other id yields null, which
		// showAppExitConfirmDialog checks before showing.
		if (id == 0) {

			// ダイアログ表示状態を更新するためのIntentを保持
			final Intent currentIntent = getAppObj().getIntent();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.SEH_EXIT_DIALOG_SUB_TITLE));
			builder.setMessage(getString(R.string.FORMS30_MSG1));
			builder.setCancelable(false);

			// いいえのボタン作成
			builder.setPositiveButton(getString(R.string.NO_BUTTON), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					backKeyPressed = false;
					if (currentIntent != null) currentIntent.putExtra("dispExitDialog", false);
					exitDialog = null;

				}
			});

			// はいのボタン作成
			builder.setNegativeButton(getString(R.string.YES_BUTTON), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (currentIntent != null) currentIntent.putExtra("dispExitDialog", false);
					exitDialog = null;
					// App-lock authentication is reset before the finish broadcast, so the app
					// must authenticate again on its next start.
					getAppObj().setAppliLockAuth(false);
					// アプリ終了を通知
					LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(new Intent("OTP_B_FINISH"));
				}
			});

			return builder.create();
		}
		return null;
	}

	/**
	 * 各画面のボタン押下時処理
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's down event is intercepted. It is consumed and replaced by the exit
		// confirmation. Every other key and action goes to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// 戻ろうとした場合
			case KeyEvent.KEYCODE_BACK:
				btnBackHardkeyPressed();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public MyApplication getAppObj() {
		// The cast requires the manifest's application class to be MyApplication.
		return (MyApplication) getApplication();
	}

	/**
	 * エラーダイアログ表示に関するメソッド群
	 *
	 * @param formattedMessageMainPart:フォーマット前のメッセージ
	 * @param formatMessage:メッセージに埋め込む引数
	 * @return ダイアログ表示用のメッセージサマリ
	 */
	protected String getDialogMessage(String formattedMessageMainPart, ArrayList<String> formatMessage) throws OtpException {
		// A null or empty template yields "". A null argument list returns the template
		// unformatted. A non-null list, even an empty one, goes through MessageFormat, so quote
		// and brace rules apply; for example "Code {0}" with ["E1"] becomes "Code E1". A malformed
		// pattern's IllegalArgumentException is rethrown wrapped in OtpException.
		String returnDialogMessage = "";
		// 引数の判断
		if (SecurityUtils.isNullOrEmpty(formattedMessageMainPart)) {
			return returnDialogMessage;
		}
		returnDialogMessage = formattedMessageMainPart;

		// フォーマット用メッセージ引数が無い場合はそのまま表示
		if (formatMessage != null) {
			Object[] temp = formatMessage.toArray();
			// フォーマット
			try {
				returnDialogMessage = MessageFormat.format(formattedMessageMainPart, temp);
			} catch (IllegalArgumentException e) {
				throw new OtpException(e);
			}
		}

		return returnDialogMessage;
	}

	public int getFontColor() {
		// The default colour resource is used when no token is selected or the token has no font
		// colour. Otherwise the stored hex gets "#" prepended, so "FF0000" parses as red. A
		// malformed value makes Color.parseColor throw IllegalArgumentException.
		if (getAppObj().getSelectedTokenInfo() == null || getAppObj().getSelectedTokenInfo().getUiInfo().getFontColor() == null) {
			return getResources().getColor(R.color.text_color);
		} else {
			return Color.parseColor("#" + getAppObj().getSelectedTokenInfo().getUiInfo().getFontColor());
		}

	}

	/**
	 * 機種の画面サイズを取得するメソッド
	 */
	protected void getScreenSize() {

		// Both sizes must be positive to skip measuring, so a measurement that leaves the height
		// at zero or below is redone on the next call.
		if (screenWidth > 0 && screenHeight > 0) {
			return;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			final WindowMetrics metrics = getWindow().getWindowManager().getCurrentWindowMetrics();
			Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			screenWidth = metrics.getBounds().width() - insets.left - insets.right;
			// On API 30 and later, the left and right system-bar insets are removed from the
			// width, but only the bottom inset is removed from the height. For example, bounds of
			// 1080x2400 with a bottom inset of 126 give 1080x2274 before the title is subtracted.
			screenHeight = metrics.getBounds().height() - insets.bottom;
		} else {
			final Display display = getWindowManager().getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}

		// The title bar height in pixels is subtracted so margins are relative to the content
		// area. With a title of 168, 2274 becomes 2106.
		screenHeight = screenHeight - getResources().getDimensionPixelSize(R.dimen.title_height);

	}

	public int getTitleBackgroundColor() {
		// Same fallback and "#"-prefixed parsing as getFontColor, using the token's title
		// background colour.
		if (getAppObj().getSelectedTokenInfo() == null || getAppObj().getSelectedTokenInfo().getUiInfo().getTitleBgColor() == null) {
			return getResources().getColor(R.color.title_bg_color);
		} else {
			return Color.parseColor("#" + getAppObj().getSelectedTokenInfo().getUiInfo().getTitleBgColor());
		}
	}

	public int getTitleFontColor() {
		// Same fallback and parsing as getFontColor, using the token's title text colour.
		if (getAppObj().getSelectedTokenInfo() == null || getAppObj().getSelectedTokenInfo().getUiInfo().getTitleFontColor() == null) {
			return getResources().getColor(R.color.title_text_color);
		} else {
			return Color.parseColor("#" + getAppObj().getSelectedTokenInfo().getUiInfo().getTitleFontColor());
		}
	}

	public boolean isForeground() {
		// 画面ロックされている場合は、フォアグランドではないものとする
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// A locked keyguard always counts as not in the foreground.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			return false;
		}
		ActivityManager am = (ActivityManager) getAppObj().getSystemService(Context.ACTIVITY_SERVICE);

		boolean isfore = false;

		for (ActivityManager.RunningAppProcessInfo process : am
				.getRunningAppProcesses()) {
			// The match is a substring test on the process name, so processes whose names contain
			// this package's name are also matched. The first match that is foreground with reason
			// code 0 decides the result.
			if (process.processName.contains(this.getPackageName())
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& process.importanceReasonCode == 0) {
				// A match still counts as not in the foreground when the application's phone-use
				// state is 2. When no process matches, the result stays false.
				isfore = (2 != getAppObj().getStateUsePhone());
				break;
			}
		}
		return isfore;
	}

	/**
	 *
	 * 利用機種がタブレットかどうかの判定メソッド
	 *
	 */
	protected boolean isTablet() {
		Resources resources = getAppObj().getResources();
		Configuration config = resources.getConfiguration();
		int smallestScreenWidthDp;

		try {
			// Reads smallestScreenWidthDp by reflection. On any exception it falls back to the
			// smaller display side divided by density.
			Field f = Configuration.class.getDeclaredField("smallestScreenWidthDp");
			smallestScreenWidthDp = (Integer) f.get(config);
		} catch (Exception ignored) {
			DisplayMetrics metrics = resources.getDisplayMetrics();
			int smallestScreenWidthPx = Math.min(metrics.widthPixels, metrics.heightPixels);
			smallestScreenWidthDp = Math.round(smallestScreenWidthPx / metrics.density);
		}

		// The threshold is 600dp. For example, 1080px at density 3.0 is 360dp, so not a tablet,
		// while 1600px at 2.0 is 800dp, so a tablet.
		return 600 <= smallestScreenWidthDp;
	}

	/**
	 * EditTextからマスク設定用メソッド
	 */

	@SuppressWarnings("deprecation")
	protected EditText maskViewEditText(int resId, StringBuilder sb) {
		EditText editText = (EditText) findViewById(resId);

		// The numeric password variation is ORed into the existing input type, which keeps the
		// field's class and flags. In a number field this makes the typed digits masked.
		editText.setInputType(editText.getInputType()
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		return editText;
	}

	/**
	 * 横向き時に、画面遷移する
	 */
	public void nextActivityLandscape(Intent intent) {

		// Forward counterpart of backActivityLandscape. It stores the Intent, starts the screen,
		// plays a right-to-left slide and finishes.
		getAppObj().setIntent(intent);
		startActivity(intent);
		overridePendingTransition(R.anim.in_right, R.anim.out_left);
		finish();
	}

	/**
	 * 縦向き時に、画面遷移する
	 */
	public void nextActivityPotrait(Intent intent) {
		// Forward counterpart of backActivityPotrait, using a slide-in-from-bottom animation.
		getAppObj().setIntent(intent);
		startActivity(intent);
		overridePendingTransition(R.anim.in_down, R.anim.out_no_move);
		finish();
	}

	/**
	 * プライバシーポリシー画面からの戻り処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 11, which showPrivacyPolicy uses, is handled. Subclasses can set
		// suppressResult to skip this routing.
		if (!suppressResult && requestCode == 11) {
			// Result 101 means the user agreed. The route comes from privacyPolicyStep: 1 opens
			// StartActivity, 5 the delete confirmation and 6 the update confirmation. Any other
			// step opens the generic error screen.
			if (resultCode == 101) {
				// 同意後の遷移先へ
				int step = privacyPolicyStep;
				if (step == 1) {
					showActivityNoAnime(new Intent(this, StartActivity.class));
					return;
				}
				if (step == 5) {
					showDeleteTokenConfOnResume();
					return;
				}
				if (step == 6) {
					showUpdateExpiredConfOnResume();
					return;
				}
				showErrorActivity(getString(R.string.SEH_ET6_A999), new ArrayList<>(), false, false, true, true);
			} else if (resultCode == 999) {
				// アプリ終了を通知
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OTP_B_FINISH"));
				finish();
			} else {
				// Any result other than agree (101) or exit (999) reopens the policy screen. The
				// user can only move on by agreeing or exiting.
				showPrivacyPolicy(privacyPolicyStep);
			}
		}
	}

	/**
	 * エラー画面処理で本メソッドを使用する
	 *
	 * @param message
	 * @param messageArgument
	 * @param nextButtonFlg
	 * @param updateButtonFlg
	 * @param exitButtonFlg
	 * @param memoryClearFlg
	 */
	public void showErrorActivity(String message, ArrayList<String> messageArgument, boolean nextButtonFlg, boolean updateButtonFlg, boolean exitButtonFlg, boolean memoryClearFlg) {
		// エラー画面起動する
		Intent intent = new Intent(this, ErrorActivity.class);

		intent.putExtra("errorMessage", message);
		// A null argument list is replaced by an empty one, so ErrorActivity always receives a
		// list.
		intent.putStringArrayListExtra("messageArgument", messageArgument == null ? new ArrayList<String>() : messageArgument);
		intent.putExtra("nextButtonFlg", nextButtonFlg);
		intent.putExtra("updateButtonFlg", updateButtonFlg);
		intent.putExtra("exitButtonFlg", exitButtonFlg);
		intent.putExtra("memoryClearFlg", memoryClearFlg);
		showActivityNoAnime(intent);
	}

	/**
	 * Every non-animated screen switch goes through here. The Intent is stored before starting,
	 * (0, 0) disables both transition animations, and the current screen finishes.
	 */
	public void showActivityNoAnime(Intent intent) {
		getAppObj().setIntent(intent);
		startActivity(intent);
		// no animation
		overridePendingTransition(0, 0);

		// finish
		finish();
	}

	protected void showAppExitConfirmDialog() {

		getSupportFragmentManager();
		// Returning while the dialog is already showing prevents stacking a second exit dialog.
		if (exitDialog != null && exitDialog.isShowing()) {
			return;
		}
		exitDialog = createDialog(0);

		// 表示
		if (exitDialog != null) {
			exitDialog.show();
		}

		// 再表示用にダイアログ表示中であることをIntentに保持
		Intent currentIntent = getAppObj().getIntent();
		if (currentIntent != null) {
			// This flag lets checkRedisplayDialog reopen the exit dialog on the next resume or
			// after switching screens.
			currentIntent.putExtra("dispExitDialog", true);
		}
	}


	/**
	 * トークン削除確認画面へ遷移する
	 */
	protected void showDeleteTokenConfOnResume() {

		Intent currentIntent = new Intent(this, DeleteTokenConfActivity.class);
		// The type extra tells DeleteTokenConfActivity that it was opened from the resume
		// expiration check.
		currentIntent.putExtra("type", DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromResume);

		showActivityNoAnime(currentIntent);
	}

	protected void showErrorDialog(final String errMesINfoCd, ArrayList<String> errBindInfo) {

		try {
			Intent intent = getAppObj().getIntent();
			// A visible error dialog is not replaced. The new message is dropped.
			if (errorDialog != null && errorDialog.isShowing())
				return;

			String message = getDialogMessage(errMesINfoCd, errBindInfo);
			// Dialog生成
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			String okBtnStr = getResources().getString(R.string.OK_BUTTON);
			// The parameter is compared against the resolved text of FORMS29_MSG1, not against a
			// resource id. That message gets a "Back" button label instead of "OK".
			if (errMesINfoCd.equals(getString(R.string.FORMS29_MSG1))) {
				okBtnStr = getResources().getString(R.string.BACK_BUTTON);
			}
			builder.setPositiveButton(okBtnStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					backKeyPressed = false;
					// Dismissing clears the saved flag, text and arguments, so
					// checkRedisplayDialog does not reopen the dialog.
					if (intent != null) {
						intent.putExtra("dispErrorDialog", false);
						intent.putExtra("errorDialogMes", "");
						intent.putStringArrayListExtra("errorDialogMesArg", new ArrayList<String>());

					}
				}
			});
			builder.setCancelable(false);
			errorDialog = builder.create();
			errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The dialog is only shown while the activity is not finishing. The flags below are
			// still saved, so the next screen's resume shows it instead.
			if (!isFinishing()) {
				errorDialog.show();
			}
			if (intent != null) {
				intent.putExtra("dispErrorDialog", true);
				intent.putExtra("errorDialogMes", errMesINfoCd);
				intent.putStringArrayListExtra("errorDialogMesArg", errBindInfo);

			}

		} catch (OtpException oe) {
			// A formatting failure in getDialogMessage escalates to the error screen. The null
			// argument list becomes an empty one in showErrorActivity.
			showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
		}
	}

	/**
	 * プライバシーポリシー画面を開く処理
	 *
	 * @param privacyPolicyStep = 同意後に遷移すべきidを指定。
	 */
	protected void showPrivacyPolicy(int privacyPolicyStep) {
		Intent intent = getAppObj().getIntent();
		// The stored Intent is reused when it already targets PrivacyPolicyActivity, which keeps
		// its extras. Otherwise a fresh one is built.
		if (intent == null || !intent.getComponent().getClassName().contains(PrivacyPolicyActivity.class.getName())) {
			intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
		}
		intent.putExtra("afterAgreedId", privacyPolicyStep);
		getAppObj().setIntent(intent);
		// The step is kept both in the field and as the "afterAgreedId" extra, because
		// onActivityResult routes on the field after the user agrees.
		this.privacyPolicyStep = privacyPolicyStep;
		startActivityForResult(intent, 11);
	}

	protected void showUpdateExpiredConfOnResume() {

		Intent currentIntent = getAppObj().getIntent();

		Intent nextIntent;
		//暗証番号が設定かつ未入力の場合は、暗証番号入力画面へ
		if ((!"0".equals(getAppObj().getSelectedTokenInfo().getPinMode()) && getAppObj().getPin() == null)) {
			getAppObj().setInputPinNextClassName(UpdateBeforeExpiredActivity.class.getName());
			nextIntent = new Intent(this, InputPinActivity.class);
			if (currentIntent.getExtras() != null)
				nextIntent.putExtras(currentIntent.getExtras());
		} else {
			nextIntent = new Intent(this, UpdateBeforeExpiredActivity.class);
			if (currentIntent.getExtras() != null)
				nextIntent.putExtras(currentIntent.getExtras());
		}
		// Extras are copied from the current Intent, then these dialog flags are dropped so the
		// next screen does not reopen this screen's dialogs.
		nextIntent.removeExtra("showTsOkConfDialog");
		nextIntent.removeExtra("showTsCancelConfDialog");
		nextIntent.removeExtra("dispErrorDialog");
		nextIntent.removeExtra("dispExitDialog");
		showActivityNoAnime(nextIntent);
	}

	/**
	 * レイアウトに設定した色を表示するメソッド
	 */
	protected void updateLayout() {
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.base_layout_title);

		// A gradient with the same start and end colour gives a solid title background. The layout
		// must contain all four title views, because each lookup is cast and used without a null
		// check.
		GradientDrawable orient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { getTitleBackgroundColor(),
						getTitleBackgroundColor() });
		topLayout.setBackground(orient);

		TextView titleName = (TextView) findViewById(R.id.base_tv_title);
		titleName.setTextColor(getTitleFontColor());

		ButtonForImage leftbutton = (ButtonForImage) findViewById(R.id.base_btn_title_left);
		leftbutton.setTextColor(getTitleFontColor());

		ButtonForImage rightButton = (ButtonForImage) findViewById(R.id.base_btn_title_right);
		rightButton.setTextColor(getTitleFontColor());
	}

	/**
	 * 左上ボタンのラベルを消去するメソッド
	 */
	protected ButtonForImage getTitileLeftBtn() {
		// Clears the left title button's text and icons and returns it so the caller can reuse the
		// button.
		ButtonForImage leftbutton = (ButtonForImage) findViewById(R.id.base_btn_title_left);
		// 左の戻るボタンの文言削除
		leftbutton.setText("");
		// 左の戻るボタンの画像削除
		leftbutton.setCompoundDrawables(null, null, null, null);
		return leftbutton;
	}

	/**
	 * 左上ボタンを戻るボタンとして表示するメソッド
	 */
	protected ButtonForImage getTitileLeftBtnForBack() {
		// The icon goes in the top slot, so the back image sits above its label.
		ButtonForImage leftbutton = (ButtonForImage) findViewById(R.id.base_btn_title_left);
		// 左の戻るボタンの文言セット
		Drawable leftImage = getResources()
				.getDrawable(R.drawable.back);
		leftbutton.setText(getString(R.string.BACK_BUTTON));
		// 左の戻るボタンの画像セット
		leftbutton.setCompoundDrawablesWithIntrinsicBounds(null, leftImage, null, null);
		return leftbutton;
	}

	/**
	 * 右上ボタンのラベルを消去するメソッド
	 */
	protected ButtonForImage getTitileRightBtn() {
		// Clears the right title button's text and icons in the same way as getTitileLeftBtn.
		ButtonForImage rigthButton = (ButtonForImage) findViewById(R.id.base_btn_title_right);
		// 右上ボタンの文言削除
		rigthButton.setText("");
		// 右上ボタンの画像削除
		rigthButton.setCompoundDrawables(null, null, null, null);
		return rigthButton;
	}

	/**
	 * 右上ボタンをヘルプボタンとして表示するメソッド
	 */
	protected ButtonForImage getTitileRightBtnForManual() {
		// Sets the help label with its icon in the top slot, above the text.
		ButtonForImage rigthButton = (ButtonForImage) findViewById(R.id.base_btn_title_right);
		// 右上ボタンの文言セット
		Drawable rightImage = getResources().getDrawable(R.drawable.help);
		rigthButton.setText(getString(R.string.HELP_BUTTON));
		// 右上ボタンの画像セット
		rigthButton.setCompoundDrawablesWithIntrinsicBounds(null, rightImage, null, null);
		return rigthButton;
	}

	/**
	 * 左右のマージンを画面幅の5%に設定するメソッド
	 */
	public void setLayoutMarginWidthLevel1(View layout, boolean topratioFlg, boolean bottomratioFlg) {
		// Level 1 fixes the side margins at 5% of the screen width, for example 54px on a
		// 1080px-wide screen.
		setLayoutMarginWidthLevel(layout, topratioFlg, bottomratioFlg, true, 5);
	}

	/**
	 * 左右のマージンを画面幅の5%に設定するメソッド(左右の設定有無を指定)
	 */
	public void setLayoutMarginWidthLevel1(View layout, boolean topratioFlg, boolean bottomratioFlg, boolean sideratioFlg) {
		setLayoutMarginWidthLevel(layout, topratioFlg, bottomratioFlg, sideratioFlg, 5);
	}

	/**
	 * 左右のマージンを画面幅の10%に設定するメソッド
	 */
	public void setLayoutMarginWidthLevel2(View layout, boolean topratioFlg, boolean bottomratioFlg) {
		// Level 2 fixes the side margins at 10%, for example 108px on a 1080px-wide screen.
		setLayoutMarginWidthLevel(layout, topratioFlg, bottomratioFlg, true, 10);
	}

	/**
	 * 左右のマージンを画面幅の10%に設定するメソッド(左右の設定有無を指定)
	 */
	public void setLayoutMarginWidthLevel2(View layout, boolean topratioFlg, boolean bottomratioFlg, boolean sideratioFlg) {
		setLayoutMarginWidthLevel(layout, topratioFlg, bottomratioFlg, sideratioFlg, 10);
	}

	/**
	 * リストのレイアウトパラメータを再設定するメソッド
	 */
	public void setListLayoutMargin(View layout) {
		// Measures the screen, then assigns the view's current params back unchanged, which
		// requests a layout without changing any margin.
		if(layout == null) return;
		// 画面サイズの取得
		getScreenSize();
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
		layout.setLayoutParams(lp);
	}

	protected void setTitleName(String titleName) {
		TextView nameTv = (TextView) findViewById(R.id.base_tv_title);
		nameTv.setText(titleName);
	}

	protected void settingFontColor(ViewGroup layout) {
		// 全レイアウト内のオブジェクトに色を指定
		for (int i = 0; i < layout.getChildCount(); i++) {

			View view = layout.getChildAt(i);

			// Views are matched by exact class with ==, so subclasses of these widgets keep their
			// own colours. Only LinearLayout, RelativeLayout and a ScrollView whose first child is
			// exactly a LinearLayout are descended into.
			if (view.getClass() == TextView.class) {
				((TextView) view).setTextColor(getFontColor());
			}

			if (view.getClass() == WrapTextView.class) {
				((WrapTextView) view).setTextColor(getFontColor());
			}

			if (view.getClass() == ButtonForImage.class) {
				((ButtonForImage) view).setBackground(createButtonDrawable(0, getFontColor()));

				// テキストの色
				((ButtonForImage) view).setTextColor(getFontColor());
			}

			if (view.getClass() == Button.class) {
				((Button) view).setTextColor(getFontColor());
			}

			if (view.getClass() == EditText.class) {
				((EditText) view).setTextColor(getFontColor());
			}

			if (view.getClass() == LinearLayout.class) {
				settingFontColor((LinearLayout) view);
			}

			if (view.getClass() == RelativeLayout.class) {
				settingFontColor((RelativeLayout) view);
			}

			if (view.getClass() == ScrollView.class) {
				ViewGroup groupView = ((ScrollView) view);
				View subView = groupView.getChildAt(0);

				if (subView.getClass() == LinearLayout.class) {
					settingFontColor((LinearLayout) subView);
				}
			}

		}
	}
	protected void openBrowser(String startPage) throws OtpException {
		// A null or empty address throws OtpException. Otherwise an ACTION_VIEW Intent is started.
		// If no installed app can handle it, startActivity throws ActivityNotFoundException.
		if(SecurityUtils.isNullOrEmpty(startPage)){
			throw new OtpException();
		}else{
			Uri uri = Uri.parse(startPage);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Application-wide state is written into the bundle here and read back in onCreate when
		// the screen is recreated.
		super.onSaveInstanceState(outState);
		//アプリのMyApplicationの情報を退避
		getAppObj().saveToBundle(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {

			// saveInstanceState から MyApplicationの情報を復元
			getAppObj().restoreFromBundle(savedInstanceState);
		}
		// Registration must be paired with the unregister call in onDestroy.
		manager = getAppObj().getManager();
		// アプリ終了通知の受信登録
		LocalBroadcastManager.getInstance(this).registerReceiver(otpFinishReceiver, new IntentFilter("OTP_B_FINISH"));


		List<String> ignoreActivities = new ArrayList<>();
		ignoreActivities.add(StartActivity.class.getName());
		ignoreActivities.add(ErrorActivity.class.getName());

		// Biometrics limit info is loaded once per application. StartActivity and ErrorActivity
		// never load it, and later screens skip loading once it is cached.
		if (ignoreActivities.contains(getComponentName().getClassName()) || getAppObj().getBiometricsLimitInfo() != null) return;

		try {
			getAppObj().setBiometricsLimitInfo(TokenDataHelper.getBiometricsLimitInfo());
		} catch (OtpException oe) {
			this.showErrorActivity(getString(R.string.SEH_ET6_A999), new ArrayList<>(), false, false, true, true);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		// Delegates to createDialog, so id 0 yields the exit dialog and any other id yields null.
		return createDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Call super so that the regular app menu items are displayed
		super.onCreateOptionsMenu(menu);

		// Add a new Exit App button to the menu
		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.EXIT_BUTTON));
		// The item id 0 added here is the one onOptionsItemSelected treats as exit.
		menu.getItem(0).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// On API 28 and later, destroying any screen except PrivacyPolicyActivity also finishes
		// the other activities in its task.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && !(this instanceof PrivacyPolicyActivity)) {
			this.finishAffinity();
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(otpFinishReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action buttons
		switch (item.getItemId()) {

			// Exit the app
			case 0:
				// アプリロック認証状態を解除
				getAppObj().setAppliLockAuth(false);
				// アプリ終了を通知
				LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(new Intent("OTP_B_FINISH"));
				break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The paused flag makes the next onResume run the full consent and expiration check. The
		// shared OTP timer is cancelled while the screen is not visible.
		paused = true;
		if (getAppObj().getOtpTimer() != null) {
			getAppObj().getOtpTimer().cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag starts false, so the first resume after creation only restores dialogs. Later
		// resumes, which follow a pause, run the checks below.
		if (paused) {
			paused = false;
		} else {
			// 一時停止からの復帰でない場合はダイアログの再表示のみ行う
			checkRedisplayDialog();
			return;
		}

		boolean privacyPolicyAccepted = false;

		try {

			privacyPolicyAccepted = SecurityUtils.isPrivacyPolicyAccepted(getApplicationContext());

		} catch (OtpException ote) {
			this.showErrorActivity(getString(R.string.SEH_ET6_A999), new ArrayList<>(), false, false, true, true);
			return;
		}

		// prepare temporary
		boolean privacyPolicyAppearentOnly = false;
		Intent intent = getAppObj().getIntent();
		TokenInfo token = getAppObj().getSelectedTokenInfo();
		String intentName = "";
		// A stored Intent with no component gives an empty class name, which counts as not being
		// on the policy screen.
		if (intent.getComponent() != null)
			intentName = intent.getComponent().getClassName();
		privacyPolicyAppearentOnly = intentName.contains(PrivacyPolicyActivity.class.getName());

		// A TabActivity showing PrivacyPolicyFragment counts as the policy screen too.
		if (intentName.contains(TabActivity.class.getName())) {
			Class<?> tabActDir = (Class<?>) intent.getSerializableExtra("resumeFragmnetSetting");
			if (null != tabActDir && tabActDir.getName().contains(PrivacyPolicyFragment.class.getName())) {
				privacyPolicyAppearentOnly = true;
			}

		}

		//トークン未設定の場合
		if (token == null) {
			//ポリシー未同意の場合
			if (!privacyPolicyAccepted) {
				// プライバシーポリシー画面表示中の場合
				if (privacyPolicyAppearentOnly) {
					checkRedisplayDialog();
					return;
				}

				// Without a token or consent, and not already on the policy screen, session data
				// is wiped and the policy opens with step 1. Agreeing later goes to StartActivity.
				TokenDataHelper.clearAllSessionData();
				showPrivacyPolicy(1);
				return;
			} else {//ポリシー同意済みの場合
				checkRedisplayDialog();
				return;
			}
		} else {//トークンが存在の場合
			//データ破損判定
			if (token.getBrokenDataFlg()) {
				// ポリシー同意済みの場合
				if (privacyPolicyAccepted) {
					checkRedisplayDialog();
					return;
				}
				// プライバシーポリシー画面表示中の場合
				if (privacyPolicyAppearentOnly) {
					checkRedisplayDialog();
					return;
				}

				// clear Bindata
				TokenDataHelper.clearAllSessionData();
				showPrivacyPolicy(1);
				return;
			}

			TokenInfo.ExpirationState expState = null;
			try {
				// 有効期限チェック
				expState = TokenDataHelper.getExpirationState(token, getResources());
			} catch (OtpException oe) {
				showErrorActivity(getString(R.string.SEH_ET6_A999), new ArrayList<>(), false, false, true, true);
				return;
			}

			//ポリシー同意済みの場合
			if (privacyPolicyAccepted) {
				//有効期限判定
				switch (expState.ordinal()) {
					case 1:// 更新確認画面遷移
						getAppObj().setOtpActivityFirstViewTime(null);
						showUpdateExpiredConfOnResume();
						break;
					case 2:// トークン削除確認画面遷移
						// OTP.初期表示時間クリア
						getAppObj().setOtpActivityFirstViewTime(null);
						showDeleteTokenConfOnResume();
						break;
					default:
						checkRedisplayDialog();
						return;
				}
				return;
			} else {
				// プライバシーポリシー画面以外のアクティビティの場合
				if (!privacyPolicyAppearentOnly) {
					TokenDataHelper.clearAllSessionData();
					showPrivacyPolicy(1);
					return;
				}
				//有効期限判定
				switch (expState.ordinal()) {
					case 1:// 同意後に更新確認画面へ遷移
						getAppObj().setOtpActivityFirstViewTime(null);
						showPrivacyPolicy(6);
						break;
					case 2:// 同意後にトークン削除確認画面へ遷移
						// OTP.初期表示時間クリア
						getAppObj().setOtpActivityFirstViewTime(null);
						showPrivacyPolicy(5);
						break;
					default:
						checkRedisplayDialog();
						return;
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {

			Rect rect = new Rect();
			View view = getWindow().getDecorView();
			view.getWindowVisibleDisplayFrame(rect);
			int sizeHeight = rect.bottom;

			// Only a larger visible bottom edge is stored, so the value keeps the largest height
			// seen. For example, stored 0 and a bottom of 2274 gives 2274, and a later 1500 while
			// the keyboard is open leaves it at 2274.
			if (0 < sizeHeight && sizeHeight > getAppObj().getViewHeight()) {
				getAppObj().setViewHeight(sizeHeight);
			}
		}
	}
}
