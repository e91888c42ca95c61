/*
 * Shows a pending transaction taken from stored token data and lets the user refresh it, reject it
 * or approve it. Each action runs as a background NetworkRequest task against URLs from
 * TokenDataHelper.refreshTokenUrls. onCreateView decodes the stored tab-separated record, decrypts
 * its text fields and fills the screen, and the buttons either open confirmation dialogs or start
 * UpdateTask, CancelTask or OkTask. Each task sends a Shift-JIS URL-encoded query, parses the
 * short reply into the shared errorCode field, and in onFinished posts a local broadcast. The
 * receiver registered in onAttach then moves to another fragment, or routes errorCode through a
 * settingXxxTaskError method to a dialog, an error screen or TsWaitFragment. A successful reject
 * chains straight into an update with isCancelToUpdate set, and onPause/onResume carry input, open
 * dialogs and running tasks across recreation through the app object's Intent.
 */
package jp.co.renriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.security.util.SecurityUtils;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.MaxSignaturesExceededException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.biometrics.NetworkRequest;
import jp.co.renriza.utils.CipherUtils;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

public class TsFragment extends BaseFragment {
	/**
	 * Connection used by whichever task is running. Each task's markRunning releases and nulls the
	 * previous one, doInBackground creates a new one from the URL map, and the task's finally
	 * block releases it.
	 */
	private ServerUrlConfig session;

	/**
	 * Result code shared by the tasks and the receivers. An empty string means success; any other
	 * value selects a branch in the settingXxxTaskError methods. Worker threads write it, the
	 * broadcast carries its value, and the receiver writes it back on the main thread.
	 */
	private String errorCode;
	/**
	 * Raw reply of the last request, re-encoded as Shift-JIS. For an update it holds a 2-byte
	 * status, a 10-byte transaction id and a Base64 payload. clearResponseData zero-fills it
	 * before dropping it.
	 */
	private byte[] responseBytes;
	private AlertDialog cancelDialog;
	private AlertDialog okDialog;
	/**
	 * Decrypted field 0 of the stored record, shown as the transaction text.
	 */
	private String transactionInfo;
	/**
	 * Decrypted field 3. An empty value means the screen has no manual input step.
	 */
	private String manualInputHint;
	/**
	 * Decrypted field 4, the value that the user's manual input must equal exactly before OkTask
	 * starts.
	 */
	private String expectedConfirm;
	/**
	 * The five raw, still encrypted tab-separated fields of the stored record. OkTask signs fields
	 * 0 and 4 from here, not the decrypted text.
	 */
	private String[] splitFields;

	/**
	 * References to the running task. They are cleared by the task's onFinished, by its receiver
	 * and by the error helpers, and re-bound in onResume from manager so that onPause can dismiss
	 * their dialogs.
	 */
	private CancelTask cancelTask;
	private OkTask okTask;
	private UpdateTask updateTask;

	private TokenInfo tokenInfo;
	/**
	 * True only when field 3 decrypted to a non-empty hint. It decides whether the input box is
	 * shown, whether it is validated, and whether field 4 is included in the signed data.
	 */
	private boolean hasManualInput;
	/**
	 * Snapshot of the input box and checkbox, taken by acceptOk when the user confirms approval.
	 */
	private String manualInput;
	private boolean checkboxChecked;
	/**
	 * Set when an update follows a successful reject. UpdateTask sends it in its broadcast, and
	 * settingUpdateTaskError then sends errors to TsWaitFragment instead of a dialog.
	 */
	private boolean isCancelToUpdate = false;

	/**
	 * 取引詳細画面情報更新の非同期タスククラス.<br>
	 */
	public class UpdateTask extends NetworkRequest {
		/**
		 * URL map from refreshTokenUrls. It is checked for completeness before any network use.
		 */
		Map<String, String> params;
		/**
		 * Code read from the token in doInBackground and sent as tokencode.
		 */
		String otpValue;

		public UpdateTask(Map<String, String> params) {
			super(tabActivity);
			this.params = params;
		}

		@Override
		protected void markRunning() {
			// Runs before the background work. It clears the errorCode and responseBytes left by a
			// previous request and releases any connection still held, so the new run starts from
			// empty state.
			super.markRunning();
			clearResponseData();
			if (session != null) {
				session.release();
				session = null;
			}
		}

		@Override
		protected Throwable doInBackground(Void... arg0) {
			// An incomplete URL map is returned as a Throwable rather than thrown. The receiver
			// turns any non-null Throwable into A999.
			if (TokenDataHelper.isUrlMapIncomplete(params)) {
				return new OtpException();
			}

			// Kept in the shared field so that the next task's markRunning and the finally block
			// below can release it.
			session = new ServerUrlConfig(params);

			try {
				Otp otp = null;
				AndroidSecurIDLib library = new AndroidSecurIDLib(tabActivity);

				// Pin mode "0" passes an empty byte array as the PIN. Any other mode uses the PIN
				// held by the app object.
				if ("0".equals(tokenInfo.getPinMode())) {
					// PINが不要
					otp = library.getOtp(tokenInfo.getSerialNumber(),
							new byte[0]);
				} else {
					// PINが必要
					byte[] pin = tabActivity.getAppObj().getPin();
					// clone() hands the library a copy, so whatever it does with the array leaves
					// the stored PIN unchanged.
					otp = library.getOtp(tokenInfo.getSerialNumber(),
							pin.clone());
				}

				otpValue = otp.getOtp();
			} catch (SecurIDLibException e) {
				// Token library errors end the task here, before any request is sent.
				return e;
			}

			try {

				// Every parameter is URL-encoded as Shift-JIS. Example: serial "000123" and OTP
				// "456789" give the query ?type=15&serial=123&tokencode=456789.
				String type = URLEncoder.encode("15", "Shift-JIS");
				// replaceFirst with "0*" strips leading zeros: "000123" becomes "123", "0120"
				// becomes "120", and a serial made only of zeros becomes empty.
				String serialNumber = URLEncoder.encode(tokenInfo
						.getSerialNumber().replaceFirst("0*", ""), "Shift-JIS");
				String otpCode = URLEncoder.encode(otpValue, "Shift-JIS");

				StringBuilder sb = new StringBuilder("?");
				sb.append("type").append("=").append(type).append("&")
						.append("serial").append("=").append(serialNumber)
						.append("&").append("tokencode").append("=")
						.append(otpCode);
				String query = sb.toString();

				// Ordinal 1 of the request result is recorded as A600. Ordinal 2 leaves errorCode
				// empty without reading a reply. Any other result is parsed by acceptTsUpdate,
				// unless the task was cancelled.
				int ordinal = requestWithValue(session, query).ordinal();
				if (ordinal == 1) {
					errorCode = "A600";
				} else if (ordinal != 2 && !isCancelled()) {
					acceptTsUpdate(session.getInputStream());
				}
			} catch (Throwable e) {
				return e;
			} finally {
				// Released on success and on failure once the connection exists.
				if (session != null) {
					session.release();
				}
			}

			return null;
		}

		@Override
		protected void onFinished(final Throwable th) {
			// Clearing the reference means onPause and onResume no longer treat this task as
			// running.
			super.onFinished(th);
			updateTask = null;

			// Success path. Only when no Throwable came back and acceptTsUpdate left errorCode
			// empty is the reply in responseBytes split and checked, before anything is saved.
			if (th == null
					&& SecurityUtils.isNullOrEmpty(TsFragment.this.errorCode)) {
				try {
					// Bytes 2 to 11 hold the transaction id, which must be digits only after
					// extractByte trims it. Example: a reply starting "OK0000004711" gives the id
					// "0000004711".
					String transactionId = extractByte(responseBytes, 2, 10);
					if (!SecurityUtils.isDigitsOnly(transactionId)) {
					    throw new OtpException();
					}

					// Everything from byte 12 on is Base64 text. A malformed string makes
					// Base64.decode throw IllegalArgumentException, which is mapped to A999 below.
					String tdp = extractByte(responseBytes, 12,
							responseBytes.length - 12);
					byte[] tdpBytes = Base64.decode(tdp, Base64.DEFAULT);

					AndroidSecurIDLib library = new AndroidSecurIDLib(tabActivity);
					// The library unpacks the decoded payload. Its tdpTransactionData entry is the
					// UTF-8, tab-separated record that onCreateView later reads back.
					Map<?, ?> mapReturnValues = library
							.getDataFromTdp(tdpBytes);
					byte[] b_TransactionData = (byte[]) mapReturnValues
							.get("tdpTransactionData");
					String transactionData = new String(b_TransactionData,
							"UTF-8");
					// Limit -1 keeps trailing empty fields, so "a\tb\t\t\t" yields five fields,
					// the last three empty, instead of two.
					String[] data = transactionData.split("\t", -1);
					
					// Same shape rule as onCreateView: exactly five fields, the first two
					// non-empty, and fields 3 and 4 either both empty or both filled.
					if (data.length != 5
					        || SecurityUtils.isNullOrEmpty(data[0])
					        || SecurityUtils.isNullOrEmpty(data[1])
					        || (SecurityUtils.isNullOrEmpty(data[3]) && !SecurityUtils.isNullOrEmpty(data[4]))
					        || (!SecurityUtils.isNullOrEmpty(data[3]) && SecurityUtils.isNullOrEmpty(data[4]))) {
					    throw new OtpException();
					}

					// Only a record that passes every check is stored. The new TsFragment created
					// by updateReceiver reads these values in onCreateView.
					tabActivity.getAppObj().setTransactionId(transactionId);
					tabActivity.getAppObj().setTdpData(b_TransactionData);

				} catch (IllegalArgumentException e) {
					// Every parse and library failure collapses into A999, which
					// settingUpdateTaskError treats as a session-clearing error.
					errorCode = "A999";
				} catch (SecurIDLibException e) {
					errorCode = "A999";
				} catch (UnsupportedEncodingException e) {
					errorCode = "A999";
				} catch (OtpException e) {
				    errorCode = "A999";
				}
			}

			// The result is posted to the main looper and sent as a local broadcast, so
			// updateReceiver handles it on the main thread. The Throwable travels as a
			// Serializable extra, and isCancelToUpdate is read at the moment of posting.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(TsFragment.class
							.getName() + "Update");
					intent.putExtra("ChangeFragmentIntentThrowable", th);
					intent.putExtra("ChangeFragmentIntentErrorCode", errorCode);
					intent.putExtra("IsCancelToUpdate", isCancelToUpdate);
					LocalBroadcastManager.getInstance(tabActivity).sendBroadcast(intent);
				}
			});
		}
	}

	/**
	 * 取引詳細画面取消処理の非同期タスククラス.<br>
	 * 
	 */
	public class CancelTask extends NetworkRequest {
		Map<String, String> params; // 接続情報

		/**
		 * コンストラクター.<br>
		 * 
		 * @param params
		 *            接続情報
		 */
		public CancelTask(Map<String, String> params) {
			super(tabActivity);
			this.params = params;
		}

		@Override
		protected void markRunning() {
			// Same reset as UpdateTask.markRunning: clears the previous reply and error code and
			// releases any leftover connection.
			super.markRunning();
			clearResponseData();
			if (session != null) {
				session.release();
				session = null;
			}
		}

		@Override
		protected Throwable doInBackground(Void... arg0) {
			try {
				// Unlike in UpdateTask, the URL check sits inside the try, so the finally block
				// also runs on this early return; session is still null at that point.
				if (TokenDataHelper.isUrlMapIncomplete(params)) {
					return new OtpException();
				}

				session = new ServerUrlConfig(params);

				// The transaction id saved by the last successful UpdateTask is required. Without
				// it the task ends with A999 and no request is sent.
				String transactionId = tabActivity.getAppObj().getTransactionId();
				if (SecurityUtils.isNullOrEmpty(transactionId)) {
					errorCode = "A999";
					return null;
				}

				// Reject query with result=0 and an empty signature. Example:
				// ?type=16&serial=123&result=0&transactionid=0000004711&signature=.
				String type = URLEncoder.encode("16", "Shift-JIS");
				String serialNumber = URLEncoder.encode(tokenInfo
						.getSerialNumber().replaceFirst("0*", ""), "Shift-JIS");
				String result = URLEncoder.encode("0", "Shift-JIS");
				String transactionIdStr = URLEncoder.encode(transactionId,
						"Shift-JIS");
				String signatureStr = URLEncoder.encode("", "Shift-JIS");

				StringBuilder sb = new StringBuilder("?");
				sb.append("type").append("=").append(type).append("&")
						.append("serial").append("=").append(serialNumber)
						.append("&").append("result").append("=").append(result)
						.append("&").append("transactionid").append("=")
						.append(transactionIdStr).append("&").append("signature")
						.append("=").append(signatureStr);
				String query = sb.toString();

				// Ordinal 1 becomes A700. A reply is parsed by acceptTsCancel only for results
				// other than 1 and 2, and only if the task was not cancelled.
				int ordinal = requestWithValue(session, query).ordinal();
				if (ordinal == 1) {
					errorCode = "A700";
				} else if (ordinal != 2 && !isCancelled()) {
					acceptTsCancel(session.getInputStream());
				}
			} catch (Throwable e) {
				return e;
			} finally {
				if (session != null) {
					session.release();
				}
			}

			return null;
		}

		@Override
		protected void onFinished(final Throwable th) {
			// Clears the reference. cancelReceiver clears it again and, on success, starts the
			// follow-up UpdateTask.
			super.onFinished(th);
			cancelTask = null;

			// Sends the Throwable and errorCode to cancelReceiver under the Cancel action name.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(TsFragment.class
							.getName() + "Cancel");
					intent.putExtra("ChangeFragmentIntentThrowable", th);
					intent.putExtra("ChangeFragmentIntentErrorCode", errorCode);
					LocalBroadcastManager.getInstance(tabActivity).sendBroadcast(intent);
				}
			});
		}

	}

	/**
	 * 取引詳細画面承認のREQUEST処理の非同期タスククラス
	 * 
	 */
	public class OkTask extends NetworkRequest {
		Map<String, String> params; // 接続情報
		/**
		 * Long signature from the token library, and its lowercase hex form that is sent as the
		 * signature parameter.
		 */
		byte[] signature;
		String signatureHex;

		/**
		 * コンストラクター
		 * 
		 * @param params
		 *            接続情報
		 */
		public OkTask(Map<String, String> params) {
			super(tabActivity);
			this.params = params;
		}

		@Override
		protected void markRunning() {
			// Same reset as the other tasks, so an approval never sees the reply or code of an
			// earlier request.
			super.markRunning();
			clearResponseData();
			if (session != null) {
				session.release();
				session = null;
			}
		}

		@Override
		protected Throwable doInBackground(Void... arg0) {
			if (TokenDataHelper.isUrlMapIncomplete(params)) {
				return new OtpException();
			}

			session = new ServerUrlConfig(params);

			try {

				AndroidSecurIDLib library = new AndroidSecurIDLib(tabActivity);
				byte[] pin = null;

				// Same PIN rule as UpdateTask: mode "0" signs with an empty PIN.
				if ("0".equals(tokenInfo.getPinMode())) {
					// PINが不要の場合
					pin = new byte[0];
				} else {
					// PINが必要の場合
					pin = tabActivity.getAppObj().getPin();
				}

				// The signed data is field 0 and a tab, followed by field 4 only when manual input
				// exists. Both fields are the raw encrypted ones, encoded as UTF-8. Example:
				// fields "X" and "Y" sign "X\tY"; without manual input the data is "X\t".
				signature = library.generateSignature(
						tokenInfo.getSerialNumber(), pin.clone(),
						(hasManualInput ? splitFields[0]
								+ "\t" + splitFields[4] : splitFields[0] + "\t")
								.getBytes("UTF-8")).getLongSignature();

				// Each byte becomes two lowercase hex digits, with negative bytes written as their
				// unsigned value: {0x0a, -1} becomes "0aff".
				StringBuilder sb = new StringBuilder("");
				for (byte b : signature) {
					sb.append(String.format("%02x", b));
				}
				signatureHex = sb.toString();
			} catch (MaxSignaturesExceededException e) {
				errorCode = "A919";
				return null;
			} catch (SecurIDLibException e) {
				return e;
			} catch (UnsupportedEncodingException e) {
				return e;
			}

			try {
				// The approval query uses result=1 and the hex signature. A missing transaction id
				// ends the task with A999 before any request.
				String transactionId = tabActivity.getAppObj().getTransactionId();
				if (SecurityUtils.isNullOrEmpty(transactionId)) {
					errorCode = "A999";
					return null;
				}

				String type = URLEncoder.encode("16", "Shift-JIS");
				String serialNumber = URLEncoder.encode(tokenInfo
						.getSerialNumber().replaceFirst("0*", ""), "Shift-JIS");
				String result = URLEncoder.encode("1", "Shift-JIS");
				String transactionIdStr = URLEncoder.encode(transactionId,
						"Shift-JIS");
				String signatureStr = URLEncoder
						.encode(signatureHex, "Shift-JIS");

				StringBuilder sb = new StringBuilder("?");
				sb.append("type").append("=").append(type).append("&")
						.append("serial").append("=").append(serialNumber)
						.append("&").append("result").append("=").append(result)
						.append("&").append("transactionid").append("=")
						.append(transactionIdStr).append("&").append("signature")
						.append("=").append(signatureStr);
				String query = sb.toString();

				// Ordinal 1 becomes A700. Other results, except 2, are parsed by acceptTsOk unless
				// the task was cancelled.
				int ordinal = requestWithValue(session, query).ordinal();
				if (ordinal == 1) {
					errorCode = "A700";
				} else if (ordinal != 2 && !isCancelled()) {
					acceptTsOk(session.getInputStream());
				}
			} catch (Throwable e) {
				return e;
			} finally {
				if (session != null) {
					session.release();
				}
			}

			return null;
		}

		@Override
		protected void onFinished(final Throwable th) {
			super.onFinished(th);
			// Clears the reference and forwards the outcome to okReceiver under the Ok action
			// name.
			okTask = null;

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(TsFragment.class
							.getName() + "Ok");
					intent.putExtra("ChangeFragmentIntentThrowable", th);
					intent.putExtra("ChangeFragmentIntentErrorCode", errorCode);
					LocalBroadcastManager.getInstance(tabActivity).sendBroadcast(intent);
				}
			});
		}
	}

	/**
	 * 取引詳細画面表示生成処理.<br>
	 * 
	 * @param savedInstanceState
	 * @return inflater.inflate
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.activity_ts_main, container,
				false); // 表示される画面

		// ユーザー情報取得
		tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();

		/* Ts画面関連Extra情報削除 */
		Intent intent = tabActivity.getAppObj().getIntent();
		// Removes the resume marker and the completion-message extra, both held in the app
		// object's Intent, before the screen is built.
		if (intent != null) {
			intent.removeExtra("resumeFragmnetTs");
			intent.removeExtra(String.valueOf(R.id.S61_ts_comp_message));
		}

		// TdpData情報取得
		byte[] tdpData = tabActivity.getAppObj().getTdpData();
		// A missing, empty or undecodable record clears all session data and shows the A999 error
		// screen. Returning null leaves the fragment without a view.
		if (tdpData == null || tdpData.length == 0) {
			TokenDataHelper.clearAllSessionData();
			showErrorActivity(getString(R.string.SEH_ET6_A999), null, false,
					false, true, true);
			return null;
		}
		String transactionInfoTemp;
		try {
			transactionInfoTemp = new String(tdpData, "UTF-8");
			if (SecurityUtils.isNullOrEmpty(transactionInfoTemp)) {
				TokenDataHelper.clearAllSessionData();
				showErrorActivity(getString(R.string.SEH_ET6_A999), null,
						false, false, true, true);
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			TokenDataHelper.clearAllSessionData();
			showErrorActivity(getString(R.string.SEH_ET6_A999), null, false,
					false, true, true);
			return null;
		}

		// Limit -1 keeps empty trailing fields, so a record without manual input still splits into
		// five parts. Any other count is rejected.
		splitFields = transactionInfoTemp.split("\t", -1);

		if (splitFields == null || splitFields.length != 5) {
			TokenDataHelper.clearAllSessionData();
			showErrorActivity(getString(R.string.SEH_ET6_A999), null,
					false, false, true, true);
			return null;
		}

		try {

			// The cipher key is generated before the three decryptions and cleared in finally,
			// whether decryption succeeds or fails.
			CipherUtils.preGenerateTsInfoCipherKey();

			transactionInfo = new String(
					CipherUtils.decryptTsInfo(splitFields[0]));

			// Fields 3 and 4 are decrypted only when non-empty; an empty field gives an empty
			// string.
			manualInputHint = SecurityUtils.isNullOrEmpty(splitFields[3]) ? ""
					: new String(CipherUtils.decryptTsInfo(splitFields[3]));

			expectedConfirm = !SecurityUtils.isNullOrEmpty(splitFields[4]) ? new String(
					CipherUtils.decryptTsInfo(splitFields[4])) : "";

			// The transaction text must be present, and the hint and the expected value must both
			// exist or both be absent, because acceptOk compares the input against expectedConfirm
			// only when a hint is shown.
			if (SecurityUtils.isNullOrEmpty(transactionInfo)
					|| (SecurityUtils.isNullOrEmpty(manualInputHint) && !SecurityUtils
							.isNullOrEmpty(expectedConfirm))
					|| (!SecurityUtils.isNullOrEmpty(manualInputHint) && SecurityUtils
							.isNullOrEmpty(expectedConfirm))) {
				throw new OtpException();
			}

		} catch (OtpException e) {
			TokenDataHelper.clearAllSessionData();
			showErrorActivity(getString(R.string.SEH_ET6_A999), null, false,
					false, true, true);
			return null;
		} finally {

			CipherUtils.clearTsInfoCipherKey();
		}

		// The outer layout. Giving it focus takes focus away from the input box after the keyboard
		// closes.
		final LinearLayout chainActivity = (LinearLayout) rootView
				.findViewById(R.id.S60_linear_layout);

		/* トークン名＋追加ユーザ名設置 */
		setTitleName(rootView, tokenInfo.getNameAddCustomName());

		/* マニュアルボタン挙動設定 */
		getTitileRightBtnForManual(rootView).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Uses the same shared busy flag as the other buttons. An openBrowser
						// failure clears the session and shows the A999 screen.
						if (tabActivity.backKeyPressed) {
							return;
						}
						tabActivity.backKeyPressed = true;
						tabActivity.setTabEnabled(false);
						tabActivity.closeSoftKeyboad();
						chainActivity.requestFocus();
						try {
							openBrowser(getString(R.string.MANUAL_URL_S60));
						} catch (OtpException e) {
							TokenDataHelper.clearAllSessionData();
							showErrorActivity(
									getString(R.string.SEH_ET6_A999), null,
									false, false, true, true);
						}
					}
				});

		// 取引情報設置
		TextView TextTransactionInfo = ((TextView) rootView
				.findViewById(R.id.S60_tv_transaction_info));
		TextTransactionInfo.setText(transactionInfo);

		// 認証結果入力箇所設置
		TextView textManualInputHint = (TextView) rootView
				.findViewById(R.id.S60_tv_manual_input);
		EditText editText = (EditText) rootView
				.findViewById(R.id.S60_et_manual_input);

		// Without a hint, the label and input box are hidden, and acceptOk skips both the format
		// check and the equality check.
		if (SecurityUtils.isNullOrEmpty(manualInputHint)) {

			hasManualInput = false;

			textManualInputHint.setVisibility(View.GONE);
			editText.setVisibility(View.GONE);

		} else {

			hasManualInput = true;

			textManualInputHint.setText(manualInputHint);
		}

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's Next action closes the keyboard and moves focus to the checkbox.
				// The checkbox is made focusable first so that requestFocus can take effect.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					tabActivity.closeSoftKeyboad();

					CheckBox checkbox = (CheckBox) rootView
							.findViewById(R.id.S60_checkbox);
					checkbox.setFocusable(true);
					checkbox.setFocusableInTouchMode(true);
					checkbox.requestFocus();
					return true;
				}
				return false;
			}
		});

		/* 更新ボタン挙動設定 */
		final ButtonForImage updateButton = ((ButtonForImage) rootView
				.findViewById(R.id.S60_btn_update));

		// The refresh icon is tinted with the current font colour using SRC_IN, which keeps the
		// icon's shape and replaces its colour.
		Drawable drawable = getResources().getDrawable(R.drawable.update);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.setColorFilter(getFontColor(), PorterDuff.Mode.SRC_IN);
		updateButton.setCompoundDrawables(drawable, null, null, null);
		updateButton.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// Centres the icon and text by estimating text width as text size times
						// character count. Example: width 400, line left 40, size 30 and 4
						// characters give text 120 wide, 400 - (40 + 120) = 240, so the left
						// padding is 120. The listener removes itself, so this runs on the first
						// layout only.
						Rect bounds = new Rect();
						updateButton.getLineBounds(0, bounds);
						float f_TextWidth = updateButton.getTextSize()
								* updateButton.getText().length();
						int i_TextWidth = (int) f_TextWidth;
						int i_PaddingLeft = bounds.left + i_TextWidth;
						int i_PaddingRight = updateButton.getMeasuredWidth()
								- i_PaddingLeft;

						updateButton.setPadding(i_PaddingRight / 2,
								updateButton.getPaddingTop(),
								updateButton.getPaddingRight(),
								updateButton.getPaddingBottom());
						updateButton.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}

				});
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All buttons on this screen share tabActivity.backKeyPressed. Only the first tap starts
				// work, and the Back buttons in the confirmation dialogs release the flag.
				if (tabActivity.backKeyPressed) {
					return;
				}
				tabActivity.backKeyPressed = true;
				tabActivity.setTabEnabled(false);
				if (hasManualInput) {
					tabActivity.closeSoftKeyboad();
					 chainActivity.requestFocus();
				}
				tabActivity.closeSoftKeyboad();

				// A manual refresh never follows a reject, so its errors go to dialogs rather than
				// to TsWaitFragment.
				isCancelToUpdate = false;

				Map<String, String> map;
				// Fresh URLs are fetched for each request. A failure clears the session and shows
				// the A999 screen without starting a task.
				try {
					map = TokenDataHelper.refreshTokenUrls(tabActivity.getAppObj(),
							tokenInfo);
				} catch (OtpException e) {
					TokenDataHelper.clearAllSessionData();
					showErrorActivity(
							getResources().getString(R.string.SEH_ET6_A999),
							null, false, false, true, true);
					return;
				}

				updateTask = new UpdateTask(map);
				updateTask.start();
			}
		});

		/* 取消ボタン挙動設定 */
		((ButtonForImage) rootView.findViewById(R.id.S60_btn_cancel))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Sets the busy flag and disables tabs before the dialog opens. Only the
						// dialog's Back button releases them again.
						if (tabActivity.backKeyPressed) {
							return;
						}
						tabActivity.backKeyPressed = true;
						tabActivity.setTabEnabled(false);
						showCancelConfirmDialog();
					}
				});

		/* 承認ボタン挙動設定 */
		((ButtonForImage) rootView.findViewById(R.id.S60_btn_ok))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same guard as the reject button, here leading to the approval dialog.
						if (tabActivity.backKeyPressed) {
							return;
						}
						tabActivity.backKeyPressed = true;
						tabActivity.setTabEnabled(false);
						showOkConfirmDialog();
					}
				});

		// 環境設定済データ適用
		intent = tabActivity.getAppObj().getIntent();

		((EditText) rootView.findViewById(R.id.S60_et_manual_input))
				.setText(intent
						.getStringExtra(String.valueOf(R.id.S60_et_manual_input)));
		((CheckBox) rootView.findViewById(R.id.S60_checkbox))
				.setChecked(intent.getBooleanExtra(String
						.valueOf(R.id.S60_checkbox), false));

		// 環境設定済データ適用
		settingFontColor(chainActivity);
		updateLayout(rootView);

		// タブ
		tabActivity.changeTabTsInfoExist();

		// 取引内容文字列特殊対応
		tabActivity.setLayoutMarginWidthLevel1(TextTransactionInfo, true, false);

		// Level 2 margins go to the input group, and level 1 margins to the transaction text and
		// the button row.
		tabActivity.setLayoutMarginWidthLevel2(textManualInputHint, false, false);
		tabActivity.setLayoutMarginWidthLevel2(editText, false, false);
		tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S60_checkbox),
				false, false);
		tabActivity.setLayoutMarginWidthLevel1(
				rootView.findViewById(R.id.S60_linear_layout_button), false, true, false);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Registers the three receivers on action names built from this class name plus Update, Ok
		// or Cancel. The tasks broadcast exactly these names, and onDetach unregisters the
		// receivers.
		IntentFilter updateFilter = new IntentFilter(TsFragment.class.getName()
				+ "Update");
		LocalBroadcastManager.getInstance(tabActivity).registerReceiver(updateReceiver,
				updateFilter);

		IntentFilter okFilter = new IntentFilter(TsFragment.class.getName()
				+ "Ok");
		LocalBroadcastManager.getInstance(tabActivity).registerReceiver(okReceiver, okFilter);

		IntentFilter cancelFilter = new IntentFilter(TsFragment.class.getName()
				+ "Cancel");
		LocalBroadcastManager.getInstance(tabActivity).registerReceiver(cancelReceiver,
				cancelFilter);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Once unregistered, a task that finishes after detach delivers its result to no receiver
		// of this instance.
		LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(updateReceiver);
		LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(okReceiver);
		LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(cancelReceiver);
	}

	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Throwable th = (Throwable) intent
					.getSerializableExtra("ChangeFragmentIntentThrowable");
			// The task's code replaces the field here on the main thread. isCancelToUpdate is
			// restored from the broadcast, so error routing matches the run that produced the
			// result.
			errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
			isCancelToUpdate = intent.getBooleanExtra("IsCancelToUpdate", false);
			updateTask = null;

			// Any Throwable overrides the reported code with A999 before routing.
			if (th != null) {
				errorCode = "A999";
			}

			if (!SecurityUtils.isNullOrEmpty(errorCode)) {
				settingUpdateTaskError();
				return;
			}

			// On success, inputs and extras are cleared and a new TsFragment is created, so its
			// onCreateView reads the record just stored by UpdateTask.
			clearInput();
            clearExtras();

			if (tabActivity.isForeground()) {
				Fragment nextFragment = new TsFragment();

	            FragmentTransaction ft = getFragmentManager().beginTransaction();
	            ft.replace(R.id.root_fragment, nextFragment, "tabIdTs");
	            ft.commit();
			} else {
				// In the background no fragment transaction is made. The target class is stored in
				// the Intent, and the resume flags ask the base class to switch screens later.
				Intent currentIntent = tabActivity.getAppObj().getIntent();
				currentIntent.putExtra("resumeFragmnetTs", TsFragment.class);

				pendingResume = true;
				resumeTs = true;
			}

		}
	};

	private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Throwable th = (Throwable) intent
					.getSerializableExtra("ChangeFragmentIntentThrowable");
			errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
			cancelTask = null;

			if (th != null) {
				errorCode = "A999";
			}

			if (!SecurityUtils.isNullOrEmpty(errorCode)) {
				settingCancelTaskError();
				return;
			}

			// A successful reject clears all state and immediately refreshes with isCancelToUpdate
			// set, so errors from that refresh lead to TsWaitFragment.
			clearResponseData();
            clearInput();
            clearExtras();

            cancelTask = null;
			isCancelToUpdate = true;

			Map<String, String> map;
			try {
				map = TokenDataHelper.refreshTokenUrls(tabActivity.getAppObj(),
						tokenInfo);
			} catch (OtpException e) {
				errorCode = "A999";
				settingCancelTaskError();
				return;
			}

			// The follow-up update reports through updateReceiver, like a manual refresh.
			updateTask = new UpdateTask(map);
			updateTask.start();
		}
	};

	private final BroadcastReceiver okReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Throwable th = (Throwable) intent
					.getSerializableExtra("ChangeFragmentIntentThrowable");
			errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
			okTask = null;

			// As in the other receivers, a Throwable forces A999 whatever code the task reported.
			if (th != null) {
				errorCode = "A999";
			}

			if (!SecurityUtils.isNullOrEmpty(errorCode)) {
				settingOkTaskError();
				return;
			}

			// A successful approval leads to TsCompFragment, directly in the foreground or through
			// the resume extras in the background.
			clearInput();
            clearExtras();

            if (tabActivity.isForeground()) {
				Fragment nextFragment = new TsCompFragment();

	            FragmentTransaction ft = getFragmentManager().beginTransaction();
	            ft.replace(R.id.root_fragment, nextFragment, "tabIdTs");
	            ft.commit();
			} else {
			    Intent currentIntent = tabActivity.getAppObj().getIntent();
			    currentIntent.putExtra("resumeFragmnetTs", TsCompFragment.class);

				pendingResume = true;
				resumeTs = true;
			}
		}
	};

	/**
	 * 取引詳細画面更新エラーセット.<br>
	 * 
	 */
	private void settingUpdateTaskError() {
		// temp collects the format arguments for the message. Depending on the code, it holds the
		// update name and the code, or the code alone.
		ArrayList<String> temp = new ArrayList<String>();

		// An empty code, S6K1 and A999 clear all session data before any message is chosen.
		if (SecurityUtils.isNullOrEmpty(errorCode) || "S6K1".equals(errorCode)
				|| "A999".equals(errorCode)) {
		    TokenDataHelper.clearAllSessionData();
		}

		// An empty code is turned into A999 and routed again. A999 matches no branch below and
		// falls through to the final A999 error screen.
		if (SecurityUtils.isNullOrEmpty(errorCode)) {
			errorCode = "A999";
			settingUpdateTaskError();
			return;
		}
		// Firstly, handle with timeout & http_error & APP build-in error
		else if ("A600".equals(errorCode)) {
			temp.add(errorCode);

			// In each of these branches, an update that followed a reject passes the message and
			// arguments to TsWaitFragment in a Bundle; otherwise an error dialog is shown over
			// this screen.
			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET3_A100));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET3_A100), temp);
			}
			return;
		}
		// Secondly, deal with error when parse response-byte
		else if ("A601".equals(errorCode)) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg",
						getString(R.string.SEH_ET2_A001));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			}
			return;

		} else if ("A602".equals(errorCode)) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg",
						getString(R.string.SEH_ET2_A001));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			}
			return;

		} else if ("A603".equals(errorCode)) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg",
						getString(R.string.SEH_ET2_A001));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			}
			return;

		}

		/*
		 * Thirdly, handle with server-side business error
		 */
		else if ("S6A1".equals(errorCode)) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_A001));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			}
			return;

		} else if ("S6A2".equals(errorCode)) {
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_A002));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_A002), temp);
			}
			return;

		} else if ("S6A3".equals(errorCode)) {
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_A002));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_A002), temp);
			}
			return;

		} else if ("S6A6".equals(errorCode)) {
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_A6));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_A6), temp);
			}
			return;

		} else if ("S6B3".equals(errorCode)) {
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_B3));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_B3), temp);
			}
			return;

		} else if ("S6B5".equals(errorCode)) {
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_B5_2));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {

				showTaskErrorDialog(getString(R.string.SEH_ET1_B5_2), temp);
			}
			return;

		} else if ("S6B6".equals(errorCode)) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_A001));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			}
			return;

		} else if ("S6D2".equals(errorCode)) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_A001));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			}
			return;

		} else if ("S6E2".equals(errorCode)) {
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_E2));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_E2), temp);
			}
			return;

		} else if ("S6E3".equals(errorCode)) {
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_E3));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_E3), temp);
			}
			return;

		} else if ("S6G1".equals(errorCode)) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_A001));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			}
			return;

		} else if ("S6H1".equals(errorCode)) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				// The message depends on the pin mode: "0" picks SEH_ET1_H1, and any other mode
				// picks SEH_ET1_H1_2.
				b.putString(
						"tsUpdateErrorMsg",
						getString("0".equals(tokenInfo.getPinMode()) ? R.string.SEH_ET1_H1
								: R.string.SEH_ET1_H1_2));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(
						getString("0".equals(tokenInfo.getPinMode()) ? R.string.SEH_ET1_H1
								: R.string.SEH_ET1_H1_2), temp);
			}
			return;

		} else if ("S6H2".equals(errorCode)) {
			temp.add(errorCode);
			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET1_H2));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET1_H2), temp);
			}
			return;

		} else if ("S6H9".equals(errorCode)) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET2_A001));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			}
			return;

		} else if ("S6J5".equals(errorCode)) {
			// S6J5 clears the stored transaction and always goes to TsWaitFragment with an empty
			// Bundle, whatever isCancelToUpdate is.
			tabActivity.getAppObj().clearTsInfo();

			goTsWaitFragment(new Bundle());
			return;
		}

		else if ("S6K1".equals(errorCode)) {
			// S6K1 needs the app version as its first argument. If the version is missing, the
			// code becomes A999 and is routed again.
			String appVersion = tabActivity.getAppObj().getAppVersion();
			if (SecurityUtils.isNullOrEmpty(appVersion)) {
				errorCode = "A999";
				settingUpdateTaskError();
				return;
			}
			temp.add(appVersion);
			temp.add(errorCode);

			showTaskErrorActivity(getString(R.string.SEH_ET1_K1), temp, false,
					true, true, true);
			return;
		}

		else if ("S6EX".equals(errorCode)) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			if (isCancelToUpdate) {
				Bundle b = new Bundle();
				b.putString("tsUpdateErrorMsg", getString(R.string.SEH_ET2_A001));
				b.putStringArrayList("tsUpdateErrorMsgArgList", temp);

				goTsWaitFragment(b);
			} else {
				showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			}
			return;

		} else if (errorCode.startsWith("S6")) {
			temp.add(getString(R.string.S60_UPDATE_NAME));
			temp.add(errorCode);

			showTaskErrorActivity(getString(R.string.SEH_ET2_A001), temp, false, false, true, true);
			return;
		}

		// Non-S6 codes that matched nothing, A999 among them, end on the A999 error screen.
		showTaskErrorActivity(getString(R.string.SEH_ET6_A999), temp, false, false, true, true);
		return;
	}

	/**
	 * TS情報キャンセルエラーセット.<br>
	 * 
	 */
	private void settingCancelTaskError() {

		ArrayList<String> temp = new ArrayList<String>();

		// Same layout as settingUpdateTaskError, but for S7 codes, and no branch uses
		// TsWaitFragment: each ends in a dialog or an error screen.
		if (SecurityUtils.isNullOrEmpty(errorCode) || "S7K1".equals(errorCode)
				|| "A999".equals(errorCode)) {
		    TokenDataHelper.clearAllSessionData();
		}

		// An empty code becomes A999 and is routed again, which reaches the final A999 screen.
		if (SecurityUtils.isNullOrEmpty(errorCode)) {
			errorCode = "A999";
			settingCancelTaskError();
			return;
		}
		// Firstly, handle with timeout & http_error & APP build-in error
		else if ("A700".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET3_A100), temp);
			return;
		}
		// Secondly, deal with error when parse response-byte
		else if ("A701".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			return;

		} else if ("A703".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			return;

		}

		/*
		 * Thirdly, handle with server-side business error
		 */
		else if ("S7A1".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7A2".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A002), temp);
			return;

		} else if ("S7A3".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A002), temp);
			return;

		} else if ("S7A6".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A6), temp);
			return;

		} else if ("S7B3".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_B3), temp);
			return;

		} else if ("S7B5".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_B5_2), temp);
			return;

		} else if ("S7B6".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7D2".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7E2".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_E2), temp);
			return;

		} else if ("S7E3".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_E3), temp);
			return;

		} else if ("S7G1".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7J5".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_J5), temp);
			return;

		} else if ("S7J6".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7J8".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		}

		else if ("S7K1".equals(errorCode)) {
			// S7K1 needs the app version as an argument. Without it, the code becomes A999 and is
			// routed again.
			String appVersion = tabActivity.getAppObj().getAppVersion();
			if (SecurityUtils.isNullOrEmpty(appVersion)) {
				errorCode = "A999";
				settingCancelTaskError();
				return;
			}
			temp.add(appVersion);
			temp.add(errorCode);

			showTaskErrorActivity(getString(R.string.SEH_ET1_K1), temp, false,
					true, true, true);
			return;
		}

		else if ("S7EX".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			return;

		} else if (errorCode.startsWith("S7")) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			// Unlisted S7 codes go straight to showErrorActivity, so responseBytes and the task
			// fields are not reset on this path.
			showErrorActivity(getString(R.string.SEH_ET2_A001), temp, false,
					false, true, true);
			return;
		}

		// Codes with neither a known value nor the S7 prefix end on the A999 screen.
		showTaskErrorActivity(getString(R.string.SEH_ET6_A999), temp, false,
				false, true, true);

		return;
	}

	/**
	 * TS情報REQUESTエラーセット.<br>
	 */
	private void settingOkTaskError() {

		ArrayList<String> temp = new ArrayList<String>();

		// Same routing as settingCancelTaskError, plus the codes A919, S7J1, S7J3, S7J4 and S7J9
		// that approval can produce.
		if (SecurityUtils.isNullOrEmpty(errorCode) || "S7K1".equals(errorCode)
				|| "A999".equals(errorCode)) {
		    TokenDataHelper.clearAllSessionData();

		}

		if (SecurityUtils.isNullOrEmpty(errorCode)) {
			errorCode = "A999";
			settingOkTaskError();
			return;
		}
		// Firstly, handle with timeout & http_error & APP build-in error
		else if ("A700".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET3_A100), temp);
			return;
		}
		// Secondly, deal with error when parse response-byte
		else if ("A701".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			return;

		} else if ("A703".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			return;

		}
		// thirdly, deal with sdk convert error
		else if ("A919".equals(errorCode)) {

			// A919 comes from OkTask when the signature limit is reached. Its dialog gets an empty
			// argument list.
			showTaskErrorDialog(getString(R.string.SEH_ET5_A919), temp);
			return;

		}
		/*
		 * Fourthly, handle with server-side business error
		 */
		else if ("S7A1".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7A2".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A002), temp);
			return;

		} else if ("S7A3".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A002), temp);
			return;

		} else if ("S7A6".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A6), temp);
			return;

		} else if ("S7B3".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_B3), temp);
			return;

		} else if ("S7B5".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_B5_2), temp);
			return;

		} else if ("S7B6".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7D2".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7E2".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_E2), temp);
			return;

		} else if ("S7E3".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_E3), temp);
			return;

		} else if ("S7G1".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7J1".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7J3".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7J4".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7J5".equals(errorCode)) {
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_J5), temp);
			return;

		} else if ("S7J6".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7J8".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		} else if ("S7J9".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET1_A001), temp);
			return;

		}

		else if ("S7K1".equals(errorCode)) {
			String appVersion = tabActivity.getAppObj().getAppVersion();
			if (SecurityUtils.isNullOrEmpty(appVersion)) {
				errorCode = "A999";
				settingOkTaskError();
				return;
			}
			temp.add(appVersion);
			temp.add(errorCode);

			showTaskErrorActivity(getString(R.string.SEH_ET1_K1), temp, false,
					true, true, true);
			return;
		}

		else if ("S7EX".equals(errorCode)) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			showTaskErrorDialog(getString(R.string.SEH_ET2_A001), temp);
			return;

		} else if (errorCode.startsWith("S7")) {
			temp.add(getString(R.string.S60_CONFILM_NAME));
			temp.add(errorCode);

			// Unlisted S7 codes show the error screen with the confirm name and the code.
			showTaskErrorActivity(getString(R.string.SEH_ET2_A001), temp, false,
					false, true, true);
			return;
		}

		// The final fallback passes null arguments to the A999 screen.
		showErrorActivity(
				getResources().getString(R.string.SEH_ET6_A999), null, false,
				false, true, true);

		return;
	}

	/**
	 * TS情報更新レスポンスデータ解析.<br>
	 * 
	 * @param is
	 *            lnputStream
	 */
	private void acceptTsUpdate(InputStream is) {
		// A null stream is recorded the same way as request ordinal 1, as A600.
		if (is == null) {
			errorCode = "A600";
			return;
		}

		try {
			// The body is read as a String and re-encoded as Shift-JIS, so the byte offsets below
			// count Shift-JIS bytes.
			responseBytes = TokenDataHelper.readStreamAsString(is).getBytes(
					"Shift-JIS");

		} catch (UnsupportedEncodingException e) {
			errorCode = "A999";
			return;

		} catch (IOException e) {
			errorCode = "A999";
			return;
		}

		// Fewer than two bytes cannot hold a status.
		if (responseBytes.length < 2) {
			errorCode = "A601";
			return;
		}

		// extractByte trims its result, so a blank two-byte status comes back as null.
		String alias_code = extractByte(responseBytes, 0, 2);

		// Branch order matters. "OK" alone (2 bytes) is A602. "OK" with up to 10 more bytes is
		// A601, because the id needs bytes 2 to 11 and the payload starts at 12. Any other status
		// with extra bytes is A603. Only "OK" with more than 12 bytes counts as success, so error
		// statuses are mapped only from replies of exactly two bytes.
		if ("OK".equals(alias_code) && responseBytes.length == 2) {
			errorCode = "A602";
		} else if ("OK".equals(alias_code) && responseBytes.length <= 12) {
			errorCode = "A601";
		} else if (!"OK".equals(alias_code) && responseBytes.length > 2) {
			errorCode = "A603";
		} else if ("OK".equals(alias_code)) {
			errorCode = "";
		} else if ("A1".equals(alias_code)) {
			errorCode = "S6A1";
		} else if ("A2".equals(alias_code)) {
			errorCode = "S6A2";
		} else if ("A3".equals(alias_code)) {
			errorCode = "S6A3";
		} else if ("A6".equals(alias_code)) {
			errorCode = "S6A6";
		} else if ("B3".equals(alias_code)) {
			errorCode = "S6B3";
		} else if ("B5".equals(alias_code)) {
			errorCode = "S6B5";
		} else if ("B6".equals(alias_code)) {
			errorCode = "S6B6";
		} else if ("D2".equals(alias_code)) {
			errorCode = "S6D2";
		} else if ("E2".equals(alias_code)) {
			errorCode = "S6E2";
		} else if ("E3".equals(alias_code)) {
			errorCode = "S6E3";
		} else if ("G1".equals(alias_code)) {
			errorCode = "S6G1";
		} else if ("H1".equals(alias_code)) {
			errorCode = "S6H1";
		} else if ("H2".equals(alias_code)) {
			// For H2, an OTP is fetched with an empty PIN only to read getTimeRemaining. The
			// worker thread then sleeps that many seconds before reporting S6H2; 12 seconds
			// remaining means a 12000 ms sleep.
			try {
				AndroidSecurIDLib library = new AndroidSecurIDLib(tabActivity);
				Otp otp = library
						.getOtp(tokenInfo.getSerialNumber(), new byte[0]);
				int interval = otp.getTimeRemaining();

				Thread.sleep(interval * 1000);

				errorCode = "S6H2";
			} catch (SecurIDLibException e) {
				errorCode = "A999";
				return;
			} catch (InterruptedException e) {
				errorCode = "A999";
				return;
			}
		} else if ("H9".equals(alias_code)) {
			errorCode = "S6H9";
		} else if ("J5".equals(alias_code)) {
			errorCode = "S6J5";
		}

		else if ("K1".equals(alias_code)) {
			errorCode = "S6K1";
		}

		else if ("EX".equals(alias_code)) {
			errorCode = "S6EX";
		} else {
			// Unrecognised statuses keep their text behind the S6 prefix, so the generic S6 branch
			// handles them. A null status concatenates as "S6null".
			errorCode = "S6" + alias_code;
		}
	}

	/**
	 * TS情報キャンセルレスポンスデータ解析.<br>
	 * 
	 * @param is
	 *            lnputStream
	 */
	private void acceptTsCancel(InputStream is) {
		if (is == null) {
			errorCode = "A700";
			return;
		}

		try {
			responseBytes = TokenDataHelper.readStreamAsString(is).getBytes(
					"Shift-JIS");

		} catch (UnsupportedEncodingException e) {
			errorCode = "A999";
			return;

		} catch (IOException e) {
			errorCode = "A999";
			return;
		}

		// Reject and approve replies must be exactly two bytes: a shorter reply is A701, a longer
		// one A703.
		if (responseBytes.length < 2) {
			errorCode = "A701";
			return;
		} else if (responseBytes.length > 2) {
			errorCode = "A703";
			return;
		}

		String alias_code = extractByte(responseBytes, 0, 2);

		// "NG" is the success status for a reject and leaves errorCode empty.
		if ("NG".equals(alias_code)) {
			errorCode = "";
		} else if ("A1".equals(alias_code)) {
			errorCode = "S7A1";
		} else if ("A2".equals(alias_code)) {
			errorCode = "S7A2";
		} else if ("A3".equals(alias_code)) {
			errorCode = "S7A3";
		} else if ("A6".equals(alias_code)) {
			errorCode = "S7A6";
		} else if ("B3".equals(alias_code)) {
			errorCode = "S7B3";
		} else if ("B5".equals(alias_code)) {
			errorCode = "S7B5";
		} else if ("B6".equals(alias_code)) {
			errorCode = "S7B6";
		} else if ("D2".equals(alias_code)) {
			errorCode = "S7D2";
		} else if ("E2".equals(alias_code)) {
			errorCode = "S7E2";
		} else if ("E3".equals(alias_code)) {
			errorCode = "S7E3";
		} else if ("G1".equals(alias_code)) {
			errorCode = "S7G1";
		} else if ("J5".equals(alias_code)) {
			errorCode = "S7J5";
		} else if ("J6".equals(alias_code)) {
			errorCode = "S7J6";
		} else if ("J8".equals(alias_code)) {
			errorCode = "S7J8";
		}

		else if ("K1".equals(alias_code)) {
			errorCode = "S7K1";
		}

		else if ("EX".equals(alias_code)) {
			errorCode = "S7EX";
		} else {
			// Unrecognised statuses get the S7 prefix and reach the generic S7 branch.
			errorCode = "S7" + alias_code;
		}
	}

	/**
	 * TS情報REQUESTレスポンスデータ解析.<br>
	 * 
	 * @param is
	 *            lnputStream
	 */
	private void acceptTsOk(InputStream is) {
		if (is == null) {
			errorCode = "A700";
			return;
		}

		try {
			responseBytes = TokenDataHelper.readStreamAsString(is).getBytes(
					"Shift-JIS");

		} catch (UnsupportedEncodingException e) {
			errorCode = "A999";
			return;

		} catch (IOException e) {
			errorCode = "A999";
			return;
		}

		if (responseBytes.length < 2) {
			errorCode = "A701";
			return;
		} else if (responseBytes.length > 2) {
			errorCode = "A703";
			return;
		}

		String alias_code = extractByte(responseBytes, 0, 2);

		// Only "OK" counts as success for approval. J1, J3, J4 and J9 are recognised here but not
		// in acceptTsCancel.
		if ("OK".equals(alias_code)) {
			errorCode = "";
		} else if ("A1".equals(alias_code)) {
			errorCode = "S7A1";
		} else if ("A2".equals(alias_code)) {
			errorCode = "S7A2";
		} else if ("A3".equals(alias_code)) {
			errorCode = "S7A3";
		} else if ("A6".equals(alias_code)) {
			errorCode = "S7A6";
		} else if ("B3".equals(alias_code)) {
			errorCode = "S7B3";
		} else if ("B5".equals(alias_code)) {
			errorCode = "S7B5";
		} else if ("B6".equals(alias_code)) {
			errorCode = "S7B6";
		} else if ("D2".equals(alias_code)) {
			errorCode = "S7D2";
		} else if ("E2".equals(alias_code)) {
			errorCode = "S7E2";
		} else if ("E3".equals(alias_code)) {
			errorCode = "S7E3";
		} else if ("G1".equals(alias_code)) {
			errorCode = "S7G1";
		} else if ("J1".equals(alias_code)) {
			errorCode = "S7J1";
		} else if ("J3".equals(alias_code)) {
			errorCode = "S7J3";
		} else if ("J4".equals(alias_code)) {
			errorCode = "S7J4";
		} else if ("J5".equals(alias_code)) {
			errorCode = "S7J5";
		} else if ("J6".equals(alias_code)) {
			errorCode = "S7J6";
		} else if ("J8".equals(alias_code)) {
			errorCode = "S7J8";
		} else if ("J9".equals(alias_code)) {
			errorCode = "S7J9";
		}

		else if ("K1".equals(alias_code)) {
			errorCode = "S7K1";
		}

		else if ("EX".equals(alias_code)) {
			errorCode = "S7EX";
		} else {
			errorCode = "S7" + alias_code;
		}
	}

	/**
	 * 転送データをストリームしてstringにブラウズ.<br>
	 * 
	 * @param byte_arry
	 * @param start_index
	 * @param read_length
	 * @return 転送データstring
	 */
	private String extractByte(byte[] byte_arry, int start_index,
			int read_length) {

		// Copies read_length bytes starting at start_index. The caller must keep start_index +
		// read_length within the array, or the loop throws ArrayIndexOutOfBoundsException.
		// Example: offset 2 with length 10 copies bytes 2 to 11.
		byte[] extractByte = new byte[read_length];

		for (int i = 0; i < extractByte.length; i++) {
			extractByte[i] = byte_arry[i + start_index];
		}
		String result = null;
		try {
			// Decoded as Shift-JIS and trimmed. An empty result is returned as null, and an
			// encoding failure sets A999 and also returns null.
			result = new String(extractByte, "Shift-JIS").trim();
		} catch (UnsupportedEncodingException e) {
			errorCode = "A999";
			return null;
		}

		return SecurityUtils.isNullOrEmpty(result) ? null : result;
	}

	/**
	 * TsWaitFragment画面表示遷移.<br>
	 * 
	 * @param b
	 *            Bundle
	 */
	private void goTsWaitFragment(Bundle b) {
        // Inputs and saved extras are cleared before leaving, whether the switch happens now or on
        // resume.
        clearInput();
        clearExtras();

        if (tabActivity.isForeground()) {
            Fragment f = new TsWaitFragment();
            f.setArguments(b);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.root_fragment, f, "tabIdTs");
            ft.commit();
        } else {
            // In the background, the target class and its Bundle go into the Intent for the base
            // class to apply when the pending resume runs.
            Intent currentIntent = tabActivity.getAppObj().getIntent();
            currentIntent.putExtra("resumeFragmnetTs", TsWaitFragment.class);
            currentIntent.putExtra("bundleNameTsWait", b);

            pendingResume = true;
            resumeTs = true;
        }
	}

	/**
	 * 認証画面対応するクリア操作おして転送データクリア.<br>
	 * 
	 */
	private void clearInput() {
        // Empties the input box and unticks the checkbox on this fragment's current view.
        EditText 	editManual		= ((EditText) rootView
                .findViewById(R.id.S60_et_manual_input));
        CheckBox 	checkBox 		= (CheckBox) rootView.findViewById(R.id.S60_checkbox);

        editManual.setText("");
        checkBox.setChecked(false);

	}

	/**
	 * TS情報REQUESTレスポンスデータ転送データクリア.<br>
	 * 
	 */
	private void clearResponseData() {
		// Resets errorCode to the empty success value and zero-fills the reply bytes before
		// dropping the reference.
		errorCode = "";

		if (responseBytes != null) {
			for (int i = 0; i < responseBytes.length; i++) {
				responseBytes[i] = 0;
			}

			responseBytes = null;
		}
	}

	/**
	 * TS情報取り消しのダイアログ対応判断.<br>
	 * 
	 */
	private void showCancelConfirmDialog() {
		// With manual input present, the keyboard is closed and focus moved to the outer layout
		// before the dialog appears.
		if (hasManualInput) {
			tabActivity.closeSoftKeyboad();

			LinearLayout chainActivity = (LinearLayout) rootView
					.findViewById(R.id.S60_linear_layout);
			chainActivity.requestFocus();
		}
		
		final Intent intent = tabActivity.getAppObj().getIntent();
		
		// A dialog already on screen is not shown a second time.
		if (cancelDialog != null && cancelDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setTitle(null);
		ad.setCancelable(false);
		ad.setMessage(getResources().getString(R.string.FORMS60_MSG3));
		// The positive button is labelled Back and releases the busy flag and the tabs. The
		// negative button is labelled OK and starts the reject.
		ad.setPositiveButton(
				getResources().getString(R.string.BACK_BUTTON),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tabActivity.backKeyPressed = false;
						tabActivity.setTabEnabled(true);
						dialog.dismiss();
						// Removing the marker stops onResume from reopening the dialog.
						intent.removeExtra("showTsCancelConfDialog");
					}
				});

		ad.setNegativeButton(
				getResources().getString(R.string.OK_BUTTON),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tabActivity.closeSoftKeyboad();
						dialog.dismiss();
						intent.removeExtra("showTsCancelConfDialog");
						Map<String, String> map;
						try {
							// If the URL refresh fails, the A999 screen is shown without clearing
							// session data.
							map = TokenDataHelper.refreshTokenUrls(
									tabActivity.getAppObj(), tokenInfo);
						} catch (OtpException e) {
							showErrorActivity(
									getResources().getString(
											R.string.SEH_ET6_A999), null, false,
									false, true, true);
							return;
						}

						cancelTask = new CancelTask(map);
						cancelTask.start();
					}
				});

		cancelDialog = ad.create();
		cancelDialog.show();
		// The marker in the app object's Intent lets onResume show the dialog again after the
		// fragment is recreated.
		intent.putExtra("showTsCancelConfDialog", true);
	}

	/**
	 * TS情報承認のダイアログ対応判断.<br>
	 * 
	 */
	private void showOkConfirmDialog() {
		if (hasManualInput) {
			tabActivity.closeSoftKeyboad();

			LinearLayout chainActivity = (LinearLayout) rootView
					.findViewById(R.id.S60_linear_layout);
			chainActivity.requestFocus();
		}
		
		final Intent intent = tabActivity.getAppObj().getIntent();
		
		if (okDialog != null && okDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setTitle(null);
		ad.setCancelable(false);
		ad.setMessage(getResources().getString(R.string.FORMS60_MSG2));
		// Same button roles as the reject dialog. OK calls acceptOk, which validates the input
		// before any task starts.
		ad.setPositiveButton(
				getResources().getString(R.string.BACK_BUTTON),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tabActivity.backKeyPressed = false;
						tabActivity.setTabEnabled(true);
						dialog.dismiss();
						intent.removeExtra("showTsOkConfDialog");
					}
				});

		ad.setNegativeButton(
				getResources().getString(R.string.OK_BUTTON),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tabActivity.closeSoftKeyboad();
						dialog.dismiss();
						intent.removeExtra("showTsOkConfDialog");
						acceptOk();
					}
				});

		okDialog = ad.create();
		okDialog.show();
		// Marker read by onResume to restore this dialog after recreation.
		intent.putExtra("showTsOkConfDialog", true);
	}

	/**
	 * TS情報REQUESTリクエスト対応の防止処理.<br>
	 * 
	 */
	private void acceptOk() {
		EditText editManual = ((EditText) tabActivity
				.findViewById(R.id.S60_et_manual_input));
		CheckBox checkBox = (CheckBox) tabActivity.findViewById(R.id.S60_checkbox);

		// Takes a snapshot of the current input and checkbox state into fields before validating.
		manualInput = editManual.getText().toString();
		checkboxChecked = checkBox.isChecked();

		ArrayList<String> temp = new ArrayList<String>();

		// Manual input must be 1 to 15 ASCII letters or digits; otherwise an A917 dialog is shown.
		// Example: "AB12" passes, while "AB-12" or a 16-character value fails.
		if (hasManualInput) {
			if (SecurityUtils.isNullOrEmpty(manualInput)) {
				temp.add("A917");

				showErrorDialog(getString(R.string.SEH_ET5_A001), temp);
				return;
			} else {
				if (manualInput.length() > 15
						|| !manualInput.matches("^[0-9A-Za-z]*$")) {
					temp.add("A917");

					showErrorDialog(getString(R.string.SEH_ET5_A001), temp);
					return;
				}
			}
		}

		// The checkbox must be ticked, whether or not manual input exists.
		if (!checkboxChecked) {
			showErrorDialog(getString(R.string.FORMS60_MSG4), temp);
			return;
		}

		// The input must equal the decrypted expected value exactly, case included. A mismatch
		// shows S7J1 locally without contacting the server.
		if (hasManualInput) {
			if (!manualInput.equals(expectedConfirm)) {
				temp.add(getString(R.string.S60_CONFILM_NAME));
				temp.add("S7J1");
				showErrorDialog(getString(R.string.SEH_ET1_A001), temp);
				return;
			}
		}

		Map<String, String> map;
		try {
			map = TokenDataHelper.refreshTokenUrls(tabActivity.getAppObj(),
					tokenInfo);
		} catch (OtpException e) {
			showErrorActivity(
					getResources().getString(R.string.SEH_ET6_A999), null,
					false, false, true, true);
			return;
		}

		// OkTask starts with fresh URLs only after every check has passed.
		okTask = new OkTask(map);
		okTask.start();
	}

	/**
	 * Activityのエラー画面呼び出し設定.<br>
	 * 
	 * @param message
	 * @param args
	 * @param finish
	 * @param manualEnabled
	 * @param showVersion
	 * @param showVlm
	 */
	private void showTaskErrorActivity(String message, ArrayList<String> args,
			boolean finish, boolean manualEnabled, boolean showVersion,
			boolean showVlm) {
		// Clears the reply and drops all three task references before delegating, so onPause and
		// onResume stop treating any task as running.
		clearResponseData();

		// others
		updateTask = null;
		cancelTask = null;
		okTask = null;

		showErrorActivity(message, args, finish, manualEnabled, showVersion,
				showVlm);
	}

	/**
	 * ﾀﾞｲｱﾛｸﾞ設定.<br>
	 * 
	 * @param message
	 * @param args
	 */
	private void showTaskErrorDialog(String message, ArrayList<String> args) {
		// Same reset as showTaskErrorActivity, followed by a dialog instead of the error screen.
		clearResponseData();

		// others
		updateTask = null;
		cancelTask = null;
		okTask = null;

		showErrorDialog(message, args);
	}

	/****************************************************************
	 * Activity's events
	 ****************************************************************/

	/**
	 * 環境設定済データ転送.<br>
	 * 
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Progress dialogs of a running task are dismissed here; onResume re-attaches the task
		// that it finds in manager.
		if (updateTask != null) {
			updateTask.dismissActiveDialog();
		}
		if (cancelTask != null) {
			cancelTask.dismissActiveDialog();
		}
		if (okTask != null) {
			okTask.dismissActiveDialog();
		}

		// Input text and checkbox state are saved in the app object's Intent under keys made from
		// the view ids. onCreateView reads them back when the screen is rebuilt.
		Intent intent = tabActivity.getAppObj().getIntent();
		if (intent != null) {
			EditText editManual = ((EditText) rootView
					.findViewById(R.id.S60_et_manual_input));
			CheckBox checkBox = (CheckBox) rootView
					.findViewById(R.id.S60_checkbox);

			intent.putExtra(String.valueOf(R.id.S60_et_manual_input), editManual.getText()
					.toString());
			intent.putExtra(String.valueOf(R.id.S60_checkbox), checkBox.isChecked());
		}
	}
	
	@Override
	public void onDestroy() {
		// Zero-fills the reply before the fragment is destroyed.
		clearResponseData();
		super.onDestroy();
	}

	/**
	 * 実行中タスクの再接続と確認ダイアログの復元.<br>
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();

        // Looks up a running task in manager in the order update, reject, approve. The first one
        // found is re-attached to the activity, and restoring confirmation dialogs is skipped.
        NetworkRequest req;
        req = manager.findRunningTask(UpdateTask.class);
        if (req != null) {
            updateTask = (UpdateTask) req;
            updateTask.attachActivity(tabActivity);
            return;
        }
        
        req = manager.findRunningTask(CancelTask.class);
        if (req != null) {
            cancelTask = (CancelTask) req;
            cancelTask.attachActivity(tabActivity);
            return;
        }
        
        req = manager.findRunningTask(OkTask.class);
        if (req != null) {
            okTask = (OkTask) req;
            okTask.attachActivity(tabActivity);
            return;
        }
		
		final Intent intent = tabActivity.getAppObj().getIntent();
		// If both dialog markers are set at once, the A999 screen is shown. Otherwise the single
		// marked dialog is shown again.
		boolean sTCD = intent.getBooleanExtra("showTsCancelConfDialog", false);
		boolean sTOD = intent.getBooleanExtra("showTsOkConfDialog", false);
		
		if (sTCD && sTOD) {
            showErrorActivity(
                    getString(R.string.SEH_ET6_A999),
                    new ArrayList<String>(), false, false, true, true);
            return;
        }
		
		if (sTCD) {
			showCancelConfirmDialog();
			return;
		}
		
		if (sTOD) {
			showOkConfirmDialog();
		}

	}
}
