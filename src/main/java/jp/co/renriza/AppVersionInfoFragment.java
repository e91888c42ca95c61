/*
 * Builds the version and contact-information screen for the token currently selected in the tab
 * activity, then wires its tap and long-press actions. The token's details are loaded once by id
 * into a field that the listeners read later. Each contact label and value pair is hidden when its
 * value is null or empty. Every tap handler checks and sets tabActivity.backKeyPressed and
 * disables the tabs before acting, so further taps are ignored until that flag is reset elsewhere.
 * An OtpException or IOException clears all session data and opens the error screen.
 */
package jp.co.renriza;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;

import app.security.util.SecurityUtils;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.TokenDataHelper;

public class AppVersionInfoFragment extends BaseFragment {
	/**
	 * Set only in onCreateView; the click and long-click listeners read the inquiry mail address
	 * and URL from it when the user acts, not when the view is built.
	 */
	private TokenInfo tokenInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.activity_version_info, container, false);

		try {
			// The lookup uses the id of the token selected in the app object; on failure the
			// session is cleared, the error screen is shown and no view is returned.
			tokenInfo = TokenDataHelper.getTokenDetail(tabActivity.getAppObj().getSelectedTokenInfo().getId());
		} catch (OtpException e) {
			TokenDataHelper.clearAllSessionData();
			showErrorActivity(getResources().getString(R.string.SEH_ET6_A999), null, false, false, true, true);
			return null;
		}

		// 左ボタン
		getTitleLeftBtnForBack(view);
		// 右ボタン
		getTitileRightBtnForManual(view).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is a re-entry guard: a tap arriving after one has already started a
				// browser or mail action returns at once.
				if (tabActivity.backKeyPressed) {
					return;
				}
				tabActivity.backKeyPressed = true;
				tabActivity.setTabEnabled(false);
				
				String url = AppVersionInfoFragment.this.getString(R.string.MANUAL_URL_S22);
				try {
					openBrowser(url);
				} catch (OtpException oe) {
					TokenDataHelper.clearAllSessionData();
					showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true,
							true);
					return;
				}
			}
		});
		// トークン名称
		setTitleName(view, tokenInfo.getNameAddCustomName());

		// バージョン情報
		TextView tvVersionCopyright = (TextView) view.findViewById(R.id.S22_tv_version_copyright);
		// The format string from resources gets the app version substituted into its placeholder.
		String strVersionCopyright = MessageFormat.format(getString(R.string.FORMS22_MSG1), tabActivity.getAppObj().getAppVersion());
		tvVersionCopyright.setText(strVersionCopyright);

		// 窓口名
		TextView tvContactValue = (TextView) view.findViewById(R.id.S22_tv_contact_value);
		// Each contact field follows the same rule: show the value when it is non-empty, otherwise
		// hide both its label and its value with GONE so no blank row takes space.
		if (!SecurityUtils.isNullOrEmpty(tokenInfo.getInquiryInfo().getInquiry())) {
			tvContactValue.setText(tokenInfo.getInquiryInfo().getInquiry());
		} else {
			TextView tvContactLbl = (TextView) view.findViewById(R.id.S22_tv_contact_lbl);
			tvContactLbl.setVisibility(View.GONE);
			tvContactValue.setVisibility(View.GONE);
		}

		// 電話番号
		TextView tvPhoneNumberValue = (TextView) view.findViewById(R.id.S22_tv_phone_number_value);
		if (!SecurityUtils.isNullOrEmpty(tokenInfo.getInquiryInfo().getPhoneNumber())) {
			tvPhoneNumberValue.setText(tokenInfo.getInquiryInfo().getPhoneNumber());
		} else {
			TextView tvPhoneNumberLbl = (TextView) view.findViewById(R.id.S22_tv_phone_number_lbl);
			tvPhoneNumberLbl.setVisibility(View.GONE);
			tvPhoneNumberValue.setVisibility(View.GONE);
		}

		// メールアドレス
		TextView tvMailAddressValue = (TextView) view.findViewById(R.id.S22_tv_mail_address_value);
		if (!SecurityUtils.isNullOrEmpty(tokenInfo.getInquiryInfo().getMailAddress())) {
			String mailAddress = tokenInfo.getInquiryInfo().getMailAddress();
			Spannable outputText = Spannable.Factory.getInstance().newSpannable(mailAddress);
			UnderlineSpan span = new UnderlineSpan();
			// The underline spans the whole text, from 0 to its length, so an address of 17
			// characters is underlined over 0 to 17; the span is not attached yet, so getSpanFlags
			// returns 0.
			outputText.setSpan(span, 0, mailAddress.length(), outputText.getSpanFlags(span));
			tvMailAddressValue.setText(outputText, TextView.BufferType.SPANNABLE);
		} else {
			TextView tvMailAddressLbl = (TextView) view.findViewById(R.id.S22_tv_mail_address_lbl);
			tvMailAddressLbl.setVisibility(View.GONE);
			tvMailAddressValue.setVisibility(View.GONE);
		}

		// メールアドレスのOnClick
		tvMailAddressValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (tabActivity.backKeyPressed) {
						return;
					}
					tabActivity.backKeyPressed = true;
					tabActivity.setTabEnabled(false);
					// The address is read again from tokenInfo at tap time rather than taken from
					// the text view.
					openMail(tokenInfo.getInquiryInfo().getMailAddress());
				} catch (OtpException e) {
					TokenDataHelper.clearAllSessionData();
					showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
				}
			}
		});

		// メールアドレスのOnLongClick
		tvMailAddressValue.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The copy message is shown before the copy is done.
				Toast.makeText(tabActivity, getString(R.string.FORMS22_COPY_MSG), Toast.LENGTH_SHORT).show();
				ClipboardManager myClipboard;
				myClipboard = (ClipboardManager) tabActivity.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
				myClipboard.setText(tokenInfo.getInquiryInfo().getMailAddress());
				// Returning true consumes the long press, so the click listener does not also fire
				// and open the mail app.
				return true;
			}
		});

		// WebサイトURL
		TextView tvWebSiteUrlValue = (TextView) view.findViewById(R.id.S22_tv_web_site_url_value);
		if (!SecurityUtils.isNullOrEmpty(tokenInfo.getInquiryInfo().getWebSiteUrl())) {
			String webSiteUrl = tokenInfo.getInquiryInfo().getWebSiteUrl();
			Spannable outputText = Spannable.Factory.getInstance().newSpannable(webSiteUrl);
			UnderlineSpan span = new UnderlineSpan();
			outputText.setSpan(span, 0, webSiteUrl.length(), outputText.getSpanFlags(span));
			tvWebSiteUrlValue.setText(outputText, TextView.BufferType.SPANNABLE);
		} else {
			TextView tvWebSiteUrlLbl = (TextView) view.findViewById(R.id.S22_tv_web_site_url_lbl);
			tvWebSiteUrlLbl.setVisibility(View.GONE);
			tvWebSiteUrlValue.setVisibility(View.GONE);
		}

		// WebサイトURLのOnClick
		tvWebSiteUrlValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tabActivity.backKeyPressed) {
					return;
				}
				tabActivity.backKeyPressed = true;
				tabActivity.setTabEnabled(false);
				// As with the mail address, the URL comes from tokenInfo, not from the underlined
				// text shown.
				String url = tokenInfo.getInquiryInfo().getWebSiteUrl();
				try {
					openBrowser(url);
				} catch (OtpException oe) {
					TokenDataHelper.clearAllSessionData();
					showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true,
							true);
					return;
				}
			}
		});

		// WebサイトURLのOnLongClick
		tvWebSiteUrlValue.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(tabActivity, getString(R.string.FORMS22_COPY_MSG), Toast.LENGTH_SHORT).show();
				ClipboardManager myClipboard;
				myClipboard = (ClipboardManager) tabActivity.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
				myClipboard.setText(tokenInfo.getInquiryInfo().getWebSiteUrl());
				return true;
			}
		});

		// オープンライセンス表ボタン
		TextView tvOpenLicense = (TextView) view.findViewById(R.id.S22_tv_open_license);
		// The license link's text comes from the layout and is only re-set with an underline span.
		String constLicense = tvOpenLicense.getText().toString();
		Spannable outputText = Spannable.Factory.getInstance().newSpannable(constLicense);
		UnderlineSpan span = new UnderlineSpan();
		outputText.setSpan(span, 0, constLicense.length(), outputText.getSpanFlags(span));
		tvOpenLicense.setText(outputText, TextView.BufferType.SPANNABLE);
		// オープンライセンス表ボタンのOnClick
		tvOpenLicense.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (tabActivity.backKeyPressed) {
						return;
					}
					tabActivity.backKeyPressed = true;
					tabActivity.setTabEnabled(false);
					AssetManager assetManager = getResources().getAssets();
					InputStream inputStream = null;
					BufferedReader reader = null;
					String line = "";
					StringBuilder sb = new StringBuilder();
					
					try {
						// The license text is packaged as an asset of the app, not fetched from
						// the network.
						inputStream = assetManager.open("open-license.txt");
						reader = new BufferedReader(new InputStreamReader(inputStream));

						// readLine drops line terminators, so a newline is appended after each
						// line; a three-line file yields three newline-terminated lines.
						while ((line = reader.readLine()) != null) {
							sb.append(line).append("\n");
						}
					} finally {
						// 失敗時もクローズし、クローズ時の例外はエラー画面へ
						if (inputStream != null) {
							// Close runs whether or not reading succeeded; an IOException thrown
							// here reaches the outer catch and leads to the error screen.
							inputStream.close();
						}
						if (reader != null) {
							reader.close();
						}
					}

					// An empty asset produces no dialog and is treated like a read failure.
					if (TextUtils.isEmpty(sb)) {
						TokenDataHelper.clearAllSessionData();
						showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true,
								true);
					} else {
						// The dialog gets an empty button list and shows the whole license text as
						// its message.
						ArrayList btnList = new ArrayList();
						showErrorDialog(sb.toString(), btnList);
					}
				} catch (IOException e) {
					TokenDataHelper.clearAllSessionData();
					showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true,
							true);
				}
			}
		});

		// 文字色を変更
		LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.S22_linear_layout);
		// Font colors are applied to the whole linear layout, which includes the rows hidden
		// above.
		settingFontColor(linearlayout);
		// リサイズ
		updateLayout(view);
		// Only the version text passes true as the second flag and only the license link passes
		// true as the third; the others pass false for both.
		tabActivity.setLayoutMarginWidthLevel1(view.findViewById(R.id.S22_tv_version_copyright), true, false);
		tabActivity.setLayoutMarginWidthLevel1(view.findViewById(R.id.S22_tv_operation), false, false);
		tabActivity.setLayoutMarginWidthLevel1(view.findViewById(R.id.S22_layout_contact_info), false, false);
		tabActivity.setLayoutMarginWidthLevel1(tvContactValue, false, false);
		tabActivity.setLayoutMarginWidthLevel1(tvPhoneNumberValue, false, false);
		tabActivity.setLayoutMarginWidthLevel1(tvMailAddressValue, false, false);
		tabActivity.setLayoutMarginWidthLevel1(tvWebSiteUrlValue, false, false);
		tabActivity.setLayoutMarginWidthLevel1(tvOpenLicense, false, true);

		// The view is returned only after all fields, listeners and margins are set.
		return view;
	}

}
