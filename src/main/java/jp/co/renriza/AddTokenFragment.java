/*
 * Runs the add-token screen: it checks the service ID, user ID, password and licence checkbox,
 * asks the server for a new token in a background request, parses the fixed-position reply into a
 * TokenInfo, imports the token into the SecurID library, then fetches biometrics settings and
 * saves everything. Control starts at the Next button and goes to acceptAddToken().
 * TokenRequestTask.doInBackground then calls acceptAddToken(InputStream), and onFinished either
 * starts the biometrics request, whose success or error callback lands here, or reports an error.
 * Every outcome is carried in resultCode and delivered by local broadcast to resultReceiver, which
 * calls settingTaskError or moves to the completion screen. An empty resultCode means success, so
 * markRunning clears it at the start of each run, and each failing parse step sets a code and
 * returns at once.
 */
package jp.co.renriza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.security.util.SecurityUtils;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renriza.auth.LoginResultListener;
import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.BiometricsUseInfo;
import jp.co.renriza.bean.CustomMessageInfo;
import jp.co.renriza.bean.InquiryInfo;
import jp.co.renriza.bean.PictureInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.bean.UiInfo;
import jp.co.renriza.biometrics.GetBiometricsInfoTask;
import jp.co.renriza.biometrics.NetworkRequest;
import jp.co.renriza.common.BaseFragment;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.TabActivity;
import jp.co.renriza.common.TokenInfoValidator;
import jp.co.renriza.utils.FileUtils;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;
import jp.co.renriza.view.ButtonForImage;

/**
* トークン追加
**/
public class AddTokenFragment extends BaseFragment implements LoginResultListener {

	/**
	 * サービスID
	 */
	private String serviceId;
	/**
	 * ユーザID
	 */
	private String userId;
	/**
	 * パスワード
	 */
	private String password;
	/**
	 * サーバURL設定クラス
	 */
	private ServerUrlConfig serverConfig;
	/**
	 * ライセンス条項チェックボックス
	 */
	private boolean checkboxChecked;
	/**
	 * 通信処理クラス
	 */
	private TokenRequestTask requestTask;
	/**
	 * エラーコード
	 */
	private String resultCode;
	/**
	 * エラー詳細
	 */
	private String resultDetail;
	/**
	 * レスポンスデータ
	 */
	private byte[] responseBytes;
	/**
	 * 利用者パスワード入力用StringBuilder
	 */
	private StringBuilder passwordBuffer = new StringBuilder();
	/**
	 * デバイスID
	 */
	private String deviceId;

	/**
	 * Token built from the server reply. It is filled in acceptAddToken(InputStream), completed
	 * and saved in success(), and destroyed and set to null by clearResponseData().
	 */
	private TokenInfo tokenInfo;
	/**
	 * Biometrics limits handed to success() by the biometrics request; they are saved with the
	 * token and also stored on the app object.
	 */
	private BiometricsLimitInfo biometricsLimitInfo;

    /**
     * 通信結果を受け取るレシーバ
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        // Receives the broadcast sent with this class's name as action from onFinished on error,
        // from success() and from error(). A non-empty code goes to settingTaskError. Only an
        // empty code counts as success: the completion activity is started at once when the tab
        // activity is in the foreground, and otherwise restartApp is set instead.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Activityに渡された引数を取得する。
            final Throwable throwable = (Throwable) intent.getSerializableExtra("ChangeFragmentIntentThrowable");
            resultCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
            if (throwable != null) {
                // A thrown exception outweighs whatever error code came with it, so a throwable
                // always leads to the generic internal-error handling for A999.
                resultCode = "A999";
            }
            if(!SecurityUtils.isNullOrEmpty(resultCode)){
            	settingTaskError();
            	return;
            }
            Intent addTokenCompActivityIntent = new Intent(tabActivity, AddTokenActivity.AddTokenCompActivity.class);
            // The completion intent is stored on the app object before the foreground check, so it
            // is recorded in both branches.
            tabActivity.getAppObj().setIntent(addTokenCompActivityIntent);

            if(tabActivity.isForeground()){
            	startActivity(addTokenCompActivityIntent);
    			tabActivity.finish();
    		}else{
    			// フォアグラウンドでない場合はフラグを立てる
    			restartApp = true;
    		}
        }
    };


    /**
     * 「次へ」ボタン押下時に入力をチェックし，
     * トークン追加を要求する
     */
    private void acceptAddToken() {

    	// Reads the form and stops at the first failing check with an error dialog. Only when
    	// every check passes does it store the IDs on the app object, check that another token may
    	// be added and start TokenRequestTask. Every input error uses the same message and code
    	// A911, so the dialog does not say which field failed. Each check returns right after
    	// adding to errors, so the list never holds more than one entry.
    	final EditText serviceIdEdittext = (EditText) rootView.findViewById(R.id.S24_et_service_id);
    	final EditText userIdEdittext = (EditText) rootView.findViewById(R.id.S24_et_user_id);
    	final CheckBox checkbox = (CheckBox) rootView.findViewById(R.id.S24_checkbox);

    	serviceId = serviceIdEdittext.getText().toString();
    	userId = userIdEdittext.getText().toString();

		int sdk = android.os.Build.VERSION.SDK_INT;
			// The password is kept in a field because doInBackground later puts it into the
			// request table.
			password = ((EditText) rootView.findViewById(R.id.S24_et_use_password)).getText().toString();

		checkboxChecked = checkbox.isChecked();

		ArrayList<String> errors = new ArrayList<String>();

		// 「サービスID」の必須入力チェック
        if(SecurityUtils.isNullOrEmpty(serviceId)){
        	errors.add("A911");
    		showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
    		return;
    	}

    	// 「サービスID」のフォーマットチェック
    	if(!SecurityUtils.isDigitsOnly(serviceId) || serviceId.length() != 8){
        	errors.add("A911");
    		showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
    		return;
    	}

    	// 「ユーザID」の必須入力チェック
        if(SecurityUtils.isNullOrEmpty(userId)){
        	errors.add("A911");
    		showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
    		return;
    	}

        // 「ユーザID」の入力可能文字列チェック
    	char[] userIdchars = userId.toCharArray();
    	// The user ID is limited to 64 chars, counted as UTF-16 units from toCharArray.
    	if(userIdchars.length > 64){
    		errors.add("A911");
    		showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
    		return;
    	}
		// Each character must be printable ASCII from 0x21 to 0x7E, so a space or any non-ASCII
		// character fails. Within that range the double quote, % & ' ( ) * + and comma, the slash,
		// : ; < = > ?, [ \ ] and { | } are refused. That leaves letters, digits and ! # $ - . @ ^
		// _ ` ~, so "a.b@c" passes and "a/b" fails.
		for(char c : userIdchars){
			if(! (c >= 0x21 && c <= 0x7E)){
				errors.add("A911");
				showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
				return;
			}else if(c == 0x22){
				errors.add("A911");
				showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
				return;
			}else if(c >= 0x25 && c <= 0x2c){
				errors.add("A911");
				showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
				return;
			}else if(c == 0x2f){
				errors.add("A911");
				showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
				return;
			}else if(c >= 0x3a && c <= 0x3f){
				errors.add("A911");
				showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
				return;
			}else if(c >= 0x5b && c <= 0x5d){
				errors.add("A911");
				showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
				return;
			}else if(c >= 0x7b && c <= 0x7d){
				errors.add("A911");
				showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
				return;
			}
		}

    	// 「利用者パスワード」の必須入力チェック
		if(SecurityUtils.isNullOrEmpty(password)){
        	errors.add("A911");
    		showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
    		return;
		}

		// 「利用者パスワード」の入力可能文字列チェック
		if(password.length() > 100 || !password.matches("^[0-9A-Za-z]*$")){
			errors.add("A911");
			showErrorDialog(getString(R.string.SEH_ET5_A001), errors);
			return;
		}

		// ライセンス条項チェック
		if(!checkboxChecked){
			// The licence error is shown with an empty argument list, unlike the input errors,
			// which pass A911.
			showErrorDialog(getString(R.string.FORMS24_MSG2), errors);
			return;
		}

		// サービスID、利用者番号保持
		tabActivity.getAppObj().setServiceId(serviceId.toCharArray());
		tabActivity.getAppObj().setUserId(userId.toCharArray());

		// トークン追加可能チェック
		try{
			// Processing continues only when checkTokenAddable returns 0 and the registered count
			// is between 1 and 9. Code 1 shows the A916 message. Code 2, or code 0 with exactly 10
			// tokens, shows the limit message, because && binds tighter than ||. Any other code,
			// or a count of 0 or less or above 10, clears the selected and PIN data and shows the
			// generic error screen. For example, code 0 with 3 tokens goes on, code 0 with 10 gets
			// the limit message, and code 0 with 0 gets the generic error.
			int checkCode = TokenDataHelper.checkTokenAddable(tabActivity.getAppObj().getServiceId(), tabActivity.getAppObj().getUserId_2());
			if(checkCode == 1){
				showErrorDialog(getString(R.string.SEH_ET5_A916), errors);
				return;
			}else if(checkCode == 2 || checkCode == 0 && tabActivity.getAppObj().getRegisteredTokenCount() == 10){
				showErrorDialog(getString(R.string.FORMS24_MSG1), errors);
				return;
			}else if(checkCode != 0 || tabActivity.getAppObj().getRegisteredTokenCount() <= 0 || tabActivity.getAppObj().getRegisteredTokenCount() >= 10){
				TokenDataHelper.clearSelectedAndPinData();
				showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
				return;
			}
		} catch (OtpException e) {
			// 想定外エラーとして処理
			TokenDataHelper.clearSelectedAndPinData();
			showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
			return;
		}

			    	// デバイスID取得
			        // 取得時点でデバイスIDが取得できない場合
			        deviceId = TokenDataHelper.getDeviceId();
			        // A missing device ID is sent as an empty string rather than null, since it
			        // goes straight into the request table.
			        if(SecurityUtils.isNullOrEmpty(deviceId)){
			        	deviceId = "";
			        }
			        // 通信処理
			        requestTask = new TokenRequestTask(tabActivity);
			        // The request runs on its own, and its outcome comes back through onFinished
			        // rather than through a return value here.
			        requestTask.start();
    }

    /**
     * トークン追加要求のレスポンスを解析する
     */
    private void acceptAddToken(InputStream inputStream) {

        // Parses the server reply on the background thread. It leaves resultCode empty when a
        // usable token was built and imported, and otherwise sets a code and returns at the first
        // failure. The stream is read as text and re-encoded to Shift-JIS bytes, and every field
        // is then taken by fixed byte offset with extractByte. A null stream gives A000.
        tabActivity.getResources();
        String temp;
        if (inputStream != null) {
            try {
                temp = TokenDataHelper.readStreamAsString( inputStream);
                // The offsets below are positions in this Shift-JIS byte array, so a multi-byte
                // character takes more than one position.
                responseBytes = temp.getBytes("Shift-JIS");
            } catch (UnsupportedEncodingException e) {
                resultCode = "A999";
                return;
            } catch (IOException e) {
                resultCode = "A999";
                return;
            }
            // At least two bytes are needed, because the result type sits in bytes 0 and 1.
            if(responseBytes.length < 2){
            	resultCode = "A001";
        		return;
            }
            String resultType = extractByte(responseBytes, 0, 2);
            // A token reply is "OK" with at least 1256 bytes, enough for the fixed part that ends
            // with the use-auth flag at byte 1255. A shorter OK reply falls to the error branch
            // below.
            if("OK".equals(resultType) && responseBytes.length >= 1256){
            	tokenInfo = new TokenInfo();
            	String useFlg = extractByte(responseBytes, 1255, 1);
            	tokenInfo.setUseAuthMode(useFlg);
            	// With use-auth flag "0" the reply must be exactly 1337 bytes: the fixed 1256
            	// bytes plus an 81-byte CTF at positions 1256 to 1336. A 1336-byte reply therefore
            	// gives A001 and a 1338-byte reply gives A999.
            	if("0".equals(tokenInfo.getUseAuthMode())){
            		if (responseBytes.length < 1337) {
            			resultCode = "A001";
            			return;
            		}else if (responseBytes.length > 1337) {
                		resultCode = "A999";
                		return;
                	}
            	}
                // Fixed layout: 0-1 result, 2 PIN mode, 3-30 name, 31-38 expiry date, 39 CTF check
                // flag, 40 resynch flag, 41-835 three picture blocks, 836-865 five colours,
                // 866-1253 inquiry data, 1254 provide flag and 1255 use flag. The fields set to
                // null or false here are filled later, either by the SecurID import or in
                // success().
                tokenInfo.setId(null);  // トークンID（sqlite用）
                tokenInfo.setServiceId(tabActivity.getAppObj().getServiceId());// サービスID
                tokenInfo.setName(extractByte(responseBytes, 3, 28));// トークン名称
                tokenInfo.setPinMode(extractByte(responseBytes, 2, 1));// PIN方式
                String expirationDatestr = extractByte(responseBytes, 31, 8);// トークン有効期限
                String ctfCheckFlg = extractByte(responseBytes, 39, 1);// CTFチェックフラグ
                tokenInfo.setCtfFlg(ctfCheckFlg);// CTFチェックフラグ 設定
                tokenInfo.setResynchAuthFlg(extractByte(responseBytes, 40, 1));// Resynch要求フラグ
                tokenInfo.setSerialNumber(null);// シリアル番号
                tokenInfo.setCtfUpdateCheckStartDate(null);// CTF更新状態チェック開始日
                tokenInfo.setBrokenDataFlg(false);// 破損データ有無
                tokenInfo.setBeginDate(null);    //Begin date
                tokenInfo.setProvideAuthMode(extractByte(responseBytes, 1254, 1));   // 認証機能提供フラグ
                tokenInfo.setUseAuthMode(extractByte(responseBytes, 1255, 1));       // 認証機能利用フラグ
                tokenInfo.setDeviceId(null);    //デバイスID
                // CTF Token Flag
                if("0".equals(tokenInfo.getUseAuthMode())){
                    // CTF mode takes exactly 81 bytes from position 1256, which matches the
                    // 1337-byte length checked above.
                    tokenInfo.setCtf(extractByte(responseBytes, 1256, 81).toCharArray());
                }
                // RSATS Token Flag
                if ("1".equals(tokenInfo.getUseAuthMode())) {
                	// RSATS mode takes every byte after position 1255, with no fixed length. The
                	// same bytes are decoded again as Base64 for the file import below.
                	tokenInfo.setRsats(extractByte(responseBytes, 1256, (responseBytes.length - 1256)).toCharArray());
                }
                // UI情報
                UiInfo uiInfo = new UiInfo();
                // Five six-byte colour codes follow one another from 836 to 865, and each one must
                // pass isValidColorCode or parsing ends with A012.
                uiInfo.setTitleBgColor(extractByte(responseBytes, 836, 6));// 枠・タイトルバー 背景色
                uiInfo.setTitleFontColor(extractByte(responseBytes, 842, 6));// タイトルバー 文字色
                uiInfo.setCaptionBgColor(extractByte(responseBytes, 848, 6));// 認証機能名称 背景色
                uiInfo.setCaptionFontColor(extractByte(responseBytes, 854, 6));// 認証機能名称 文字色
                uiInfo.setFontColor(extractByte(responseBytes, 860, 6));// 各項目 文字色
                tokenInfo.setUiInfo(uiInfo);
                // 画像情報
                ArrayList<PictureInfo> picArrayList = new ArrayList<PictureInfo>();
                // Each picture block is 265 bytes: a 16-byte file name, a 248-byte URL and a
                // one-byte flag. Block two therefore starts at 41 + 265 = 306 and block three at
                // 306 + 265 = 571.
                PictureInfo temporalPic1 = new PictureInfo();
                temporalPic1.setFilename(extractByte(responseBytes, 41, 16));// 画像ファイル名１
                temporalPic1.setUrl(extractByte(responseBytes, 57, 248));// 画像URL１
                temporalPic1.setOtpAddFlg(extractByte(responseBytes, 305, 1));// 画像有無フラグ１
                PictureInfo temporalPic2 = new PictureInfo();
                temporalPic2.setFilename(extractByte(responseBytes, 306, 16));// 画像ファイル名２
                temporalPic2.setUrl(extractByte(responseBytes, 322, 248));// 画像URL２
                temporalPic2.setOtpAddFlg(extractByte(responseBytes, 570, 1));// 画像有無フラグ２
                PictureInfo temporalPic3 = new PictureInfo();
                temporalPic3.setFilename(extractByte(responseBytes, 571, 16));// 画像ファイル名３
                temporalPic3.setUrl(extractByte(responseBytes, 587, 248));// 画像URL３
                temporalPic3.setOtpAddFlg(extractByte(responseBytes, 835, 1));// 画像有無フラグ３
                picArrayList.add(temporalPic1);
                picArrayList.add(temporalPic2);
                picArrayList.add(temporalPic3);
                // 問合せ先情報
                InquiryInfo temporalInquiry = new InquiryInfo();
                // The inquiry fields are 48, 20, 64 and 256 bytes long, starting at 866. They end
                // at 1253, just before the provide flag at 1254.
                temporalInquiry.setInquiry(extractByte(responseBytes, 866, 48));// 問い合わせ先情報
                temporalInquiry.setPhoneNumber(extractByte(responseBytes, 914, 20));// 電話番号
                temporalInquiry.setMailAddress(extractByte(responseBytes, 934, 64));// メールアドレス
                temporalInquiry.setWebSiteUrl(extractByte(responseBytes, 998, 256));// Webサイトリンク
                tokenInfo.setInquiryInfo(temporalInquiry);
                // Validation runs only after every field has been extracted, in a fixed order, and
                // the first failure decides the code: A006 PIN mode, A008 expiry date, A009 CTF
                // flag, A010 resynch flag, A011 pictures, A012 colours, A013 provide flag, A014
                // use flag, and A016 for any inquiry field.
                if (!TokenInfoValidator.isValidPinMode(tokenInfo.getPinMode())) {
                	resultCode = "A006";
             	return;
                 }
                try {
                	// The eight expiry bytes are parsed strictly. The parsed date later sets the
                	// CTF update check start date in success().
                	tokenInfo.setExpirationDate(SecurityUtils.parseDateStrict(expirationDatestr));
                } catch (ParseException e) {
                	resultCode = "A008";
                 	return;
                 }
                 if (!TokenInfoValidator.isValidFlag(tokenInfo.getCtfFlg())) {
                         resultCode = "A009";
                         return;
                 }
                 if (!TokenInfoValidator.isValidResynchAuthFlg(tokenInfo.getResynchAuthFlg())) {
                         resultCode = "A010";
                         return;
                 }
            	// Each picture is checked on its own first and then the list as a whole; both
            	// failures share A011.
            	for (PictureInfo picInfo : picArrayList) {
                         if (!TokenInfoValidator.isValidPicture(picInfo)) {
                         	resultCode = "A011";
                         	return;
                         }
                 }
                if (!TokenInfoValidator.isValidPictureList(picArrayList)) {
                    resultCode = "A011";
                    return;
                }
                if (!(TokenInfoValidator.isValidColorCode(uiInfo.getTitleBgColor()) && TokenInfoValidator.isValidColorCode(uiInfo.getTitleFontColor()) && TokenInfoValidator.isValidColorCode(uiInfo.getCaptionBgColor())
                		&& TokenInfoValidator.isValidColorCode(uiInfo.getCaptionFontColor()) && TokenInfoValidator.isValidColorCode(uiInfo.getFontColor()))) {
                	resultCode = "A012";
                	return;
                }
                if (!TokenInfoValidator.isValidProvideAuthMode(tokenInfo.getProvideAuthMode())) {
                	resultCode = "A013";
                	return;
                }
                if (!TokenInfoValidator.isValidAuthFlag(tokenInfo.getUseAuthMode())) {
                	resultCode = "A014";
                	return;
                }
                if (!TokenInfoValidator.isValidInquiry(tokenInfo.getInquiryInfo().getInquiry())) {
                    resultCode = "A016";
                    return;
                }
                if (!TokenInfoValidator.isValidPhoneNumber(tokenInfo.getInquiryInfo().getPhoneNumber())) {
                    resultCode = "A016";
                    return;
                }
                if (!TokenInfoValidator.isValidMailAddress(tokenInfo.getInquiryInfo().getMailAddress())) {
                    resultCode = "A016";
                    return;
                }
                if (!TokenInfoValidator.isValidWebSiteUrl(tokenInfo.getInquiryInfo().getWebSiteUrl())) {
                    resultCode = "A016";
                    return;
                }

                ArrayList<PictureInfo> picRegistList = new ArrayList<PictureInfo>();

				// The image base URL is required before any download, even when no picture has a
				// file name.
				String imgUrl = serverConfig.getCurrentImgUrl();
				if(SecurityUtils.isNullOrEmpty(imgUrl)){
					resultCode = "A999";
					return;
				}
                // Only pictures with a file name are downloaded and kept, so the saved list can
                // hold fewer than three entries. Each URL is the image base, then the service ID,
                // then /Android/, then the file name. An IO failure gives A000 and an OtpException
                // gives A999, while a cancelled task or a null stream ends the parse without
                // setting a code.
                for(PictureInfo picInfo : picArrayList){
                	if(!SecurityUtils.isNullOrEmpty(picInfo.getFilename())){
                		InputStream is = null;
        				try {//サーバ内の画像を取得
        					String serviceId = String.valueOf(tokenInfo.getServiceId());
        					String imageName = picInfo.getFilename();
        					is = TokenDataHelper.openInputStream(new URL(imgUrl+serviceId+"/Android/"+imageName), tabActivity.getAppObj().getAppVersion(), requestTask);
        					if(requestTask.isCancelled() || is == null){
        						return;
        					}
        					picInfo.setImageDataFromStream(is);
        					picRegistList.add(picInfo);
        				} catch (IOException e) {
        					resultCode = "A000";
        					return;
        				} catch (OtpException e) {
        					resultCode = "A999";
        					return;
        				}
                	}
                }
                tokenInfo.setPicList(picRegistList);

                // The SecurID import comes last, so a token is imported only from a reply that
                // passed every check above. Its serial number is stored so that error() can delete
                // the imported token if the later biometrics step fails.
                AndroidSecurIDLib androidSecurIDLib;
                try {
                	androidSecurIDLib = new AndroidSecurIDLib(tabActivity.getApplicationContext());
					if("0".equals(tokenInfo.getUseAuthMode())){
						// CTF import with an empty password byte array; the library returns the
						// token's serial number.
						String serialNo = androidSecurIDLib.importTokenFromCtf(String.valueOf(tokenInfo.getCtf()), new byte[0]);
						tokenInfo.setSerialNumber(serialNo);
					}
					else if ("1".equals(tokenInfo.getUseAuthMode())) {
						// Mode "1" carries a Base64 file body. It is written to a temporary file
						// in the app's data directory, named by the current Tokyo time in
						// milliseconds plus ".rsats", imported from that path and then deleted. A
						// failed delete is ignored and does not change the result.
						final byte[] cert = Base64.decode(extractByte(responseBytes, 1256, (responseBytes.length - 1256)), Base64.DEFAULT);
						// ファイル名を生成する
						String keyFileName = String.valueOf(SecurityUtils.getTokyoTimestampMillis());
						keyFileName += "." + "rsats";
						// .rsatsファイルのパスを生成
						String sdPath = tabActivity.getApplicationInfo().dataDir + File.separator + keyFileName;
						FileUtils.saveFile(sdPath, cert);
						String serialNo = androidSecurIDLib.importTokenFromFile(sdPath, new byte[0]);
						tokenInfo.setSerialNumber(serialNo);
						try {
							FileUtils.deleteFile(sdPath);
						} catch (OtpException e) {}
					} else {
						// Any other use-auth flag sets A999 here. This branch is reached only if
						// isValidAuthFlag accepted that flag above.
						resultCode = "A999";
					}
				} catch (SecurIDLibException e) {
					// Any library failure during the import gives A007, which settingTaskError
					// handles by clearing all session data and showing an error screen.
					resultCode = "A007";
					return;
				}
                }else{
                	// 追加エラー
                	if("OK".equals(resultType) && responseBytes.length < 1256 && responseBytes.length != 2){
						resultCode = "A001";
                		return;
                	}
                	if("OK".equals(resultType) && responseBytes.length == 2){
                		resultCode = "A002";
                	}else if(!"OK".equals(resultType) && !"B4".equals(resultType) && !"C4".equals(resultType) && responseBytes.length > 2){
                		resultCode = "A003";
                	}else if("A1".equals(resultType)){
                 	   	resultCode = "S0A1";
                 	}else if("A2".equals(resultType)){
                 		resultCode = "S0A2";
                 	}else if("A3".equals(resultType)){
                 		resultCode = "S0A3";
                 	}else if("A6".equals(resultType)){
                 		resultCode = "S0A6";
                 	}else if("B1".equals(resultType)){
                 		resultCode = "S0B1";
                 	}else if("B5".equals(resultType)){
                 		resultCode = "S0B5";
                 	}else if("C1".equals(resultType)){
                 		resultCode = "S0C1";
                 	}else if("D1".equals(resultType)){
                 		resultCode = "S0D1";
                 	}else if("F1".equals(resultType)){
                 		resultCode = "S0F1";
                 	}else if("G1".equals(resultType)){
                 		resultCode = "S0G1";
                 	}else if("K1".equals(resultType)){
                 		resultCode = "S0K1";
                 	}else if("EX".equals(resultType)){
                 		resultCode = "S0EX";
                 	}else if("B4".equals(resultType)){
                 		// B4 may carry a message from byte 2 onward, up to 2002 bytes in all. A
                 		// message is trimmed of Unicode whitespace and its escaped newlines are
                 		// turned back. A message that is blank after trimming, or a reply longer
                 		// than 2002 bytes, changes the code to A025. A bare "B4" keeps S0B4 with
                 		// no detail, and settingTaskError shows that case with its own text.
                 		resultCode = "S0B4";

                 		if(responseBytes.length > 2 && responseBytes.length <= 2002){
                 			String errorDetail = extractByte(responseBytes, 2, (responseBytes.length - 2));
                 			if(errorDetail == null){
                 				errorDetail = "";
                 			}
                 			errorDetail = SecurityUtils.trimUnicodeWhitespace(errorDetail);
                 			if(!TextUtils.isEmpty(errorDetail)){
                 				resultDetail = SecurityUtils.unescapeNewlines(errorDetail);
                 			}else{
                 				resultCode = "A025";
                 			}
                 		}else if(responseBytes.length <= 2002){
                 			return;
                 		}else{
                 			resultCode = "A025";
                 		}
                 	}else if("C4".equals(resultType)){
                 		// Same handling as B4, with code S0C4.
                 		resultCode = "S0C4";

                 		if(responseBytes.length > 2 && responseBytes.length <= 2002){
                 			String errorDetail = extractByte(responseBytes, 2, (responseBytes.length - 2));
                 			if(errorDetail == null){
                 				errorDetail = "";
                 			}
                 			errorDetail = SecurityUtils.trimUnicodeWhitespace(errorDetail);
                 			if(!TextUtils.isEmpty(errorDetail)){
                 				resultDetail = SecurityUtils.unescapeNewlines(errorDetail);
                 			}else{
                 				resultCode = "A025";
                 			}
                 		}else if(responseBytes.length <= 2002){
                 			return;
                 		}else{
                 			resultCode = "A025";
                 		}
                 	}else{
                 		// Any other bare two-byte type becomes S0 plus the type; settingTaskError
                 		// shows an error screen for it unless it matches a named case.
                 		resultCode = "S0" + resultType;
                 	}
                }
            return;
        }else {
        	resultCode = "A000";
            return;
        }
    }

    /**
     * Resets the shared result state, both between runs and after an error has been shown. Both
     * codes become empty, the reply bytes are overwritten with zeros before the reference is
     * dropped, and tokenInfo is destroyed. It is called from markRunning and from both showTask
     * helpers, so a fresh run always starts with an empty resultCode.
     */
    private void clearResponseData() {
        resultCode = "";
        resultDetail = "";
        if (responseBytes != null) {
            for (int i=0; i<responseBytes.length; i++) {
                responseBytes[i] = 0;
            }
            responseBytes = null;
        }
        if (tokenInfo != null) {
            tokenInfo.destroy();
            tokenInfo = null;
        }
    }

    /**
     * バイト配列から切り取る
     *
     * @param bytes バイト配列
     * @param start 開始位置
     * @param length 長さ
     * @return 文字列
     */
    private String extractByte(byte[] bytes, int start, int length) {
        // 切り出される文字列の配列を初期化する
        byte[] temp = new byte[length];
        // 取得元の元のバイト配列から切り出しのバイトの配列へ詰める
        for (int i = 0; i < length; i++) {
            // Copies length bytes starting at start, then decodes them as Shift-JIS and trims the
            // result. The caller must keep start + length within the array; the length checks in
            // acceptAddToken(InputStream) ensure this for the fixed fields. For example, "OK" at
            // positions 0 and 1 gives "OK", and a field of only spaces gives null instead of an
            // empty string.
            temp[i] = bytes[i + start];
        }
        String result;
        try {
            result = new String(temp, "Shift-JIS").trim();
        } catch (UnsupportedEncodingException e) {
            // An unsupported encoding records A999 and yields null.
            resultCode = "A999";
            return null;
        }
        // Blank results become null, so the validators and the TokenInfo setters see null for
        // empty fields.
        if(SecurityUtils.isNullOrEmpty(result)){
        	return null;
        }
        return result;
    }

    /**
     * エラーコードに応じたエラー処理を実行する
     */
    private void settingTaskError(){

    	// Maps resultCode to a dialog or an error screen. It checks in this order: the S0 server
    	// codes, A000, the A codes set during parsing, a set of AA and SA codes, then any other S0
    	// code, which goes to an error screen. Anything left, such as A999, gets the generic
    	// internal-error screen. Most cases pass the screen name and the code as message
    	// arguments. Dialogs go through showTaskErrorDialog and screens through
    	// showTaskErrorActivity, which both clear the response data first.
    	final Resources res = getResources();
    	ArrayList<String> args = new ArrayList<String>();
    	String message;
    	if(SecurityUtils.isNullOrEmpty(resultCode)){
    		// An empty code here matches no known outcome, so all session data is cleared and the
    		// generic error screen is shown.
    		TokenDataHelper.clearAllSessionData();
    		showTaskErrorActivity(getString(R.string.SEH_ET6_A999),null,false, false, true, true);
    		return;
    	}
    	//
    	// S0始まりのエラー処理を行う
    	//
        switch(resultCode){
		case "S0A1":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET1_A001);
			showTaskErrorDialog(message, args);
			return;
		// S0A2 and S0A3 share one message, with only the code as argument.
		case "S0A2":
			args.add(resultCode);
			message = getString(R.string.SEH_ET1_A002);
			showTaskErrorDialog(message, args);
			return;
		case "S0A3":
			args.add(resultCode);
			message = getString(R.string.SEH_ET1_A002);
			showTaskErrorDialog(message, args);
			return;
		case "S0A6":
			args.add(resultCode);
			message = getString(R.string.SEH_ET1_A6);
			showTaskErrorDialog(message, args);
			return;
		case "S0B1":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET1_A001);
			showTaskErrorDialog(message, args);
			return;
		case "S0B4":
			// B4メッセージがない場合の文言変更対応
			if(TextUtils.isEmpty(resultDetail)){
				args.add(resultCode);
				message = getString(R.string.SEH_ET1_B4);
			}else{
				args.add(resultDetail);
				args.add(resultCode);
				message = getString(R.string.SEH_ET1_B4_2);
			}
			showTaskErrorDialog(message, args);
			return;
		case "S0B5":
			args.add(resultCode);
			message = getString(R.string.SEH_ET1_B5);
			showTaskErrorDialog(message, args);

			return;
		case "S0C1":
			args.add(resultCode);
			message = getString(R.string.SEH_ET1_C1);
			showTaskErrorDialog(message, args);

			return;
		case "S0C4":
			// C4メッセージがない場合の文言変更対応
			if(TextUtils.isEmpty(resultDetail)){
				args.add(resultCode);
				message = getString(R.string.SEH_ET1_C4);
			}else{
				args.add(resultDetail);
				args.add(resultCode);
				message = getString(R.string.SEH_ET1_C4_2);
			}
			showTaskErrorDialog(message, args);

			return;
		case "S0D1":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET1_A001);
			showTaskErrorDialog(message, args);

			return;
		case "S0F1":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET1_H1);
			showTaskErrorDialog(message, args);

			return;
		case "S0G1":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET1_A001);
			showTaskErrorDialog(message, args);

			return;
		case "S0K1":
			// S0K1 needs the app version for its text. When the version is present, all session
			// data is cleared and an error screen is shown. Otherwise the code becomes A999 and
			// this method calls itself once, which ends in the generic error screen.
			String newVersion = tabActivity.getAppObj().getAppVersion();
			if(!SecurityUtils.isNullOrEmpty(newVersion)){
				TokenDataHelper.clearAllSessionData();
				args.add(newVersion);
				args.add(resultCode);
				showTaskErrorActivity(getString(R.string.SEH_ET1_K1),args,false, true, true, true);
				return;
			}else{
				resultCode = "A999";
				settingTaskError();
				return;
			}
		case "S0EX":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		}

    	//
    	// Aで始まるエラー処理を行う
    	//
    	if("A000".equals(resultCode)){
    		args.add(resultCode);
    		message = getString(R.string.SEH_ET3_A100);
    		showTaskErrorDialog(message, args);

	    	return;
    	}
        switch (resultCode) {
		case "A001":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

	    	return;
		case "A002":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		case "A003":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		case "A006":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		case "A007":
			// A007 is the only A code that clears all session data and uses an error screen
			// instead of a dialog.
			TokenDataHelper.clearAllSessionData();
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorActivity(message, args, false, false, true, true);

			return;
		case "A008":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		case "A009":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		case "A010":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		case "A011":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		case "A012":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		case "A013":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

	    	return;
		case "A014":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		case "A016":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		case "A025":
			args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
		}
        //
    	// AA・SA系のエラー処理を行う
    	//
        if("AA00".equals(resultCode)
        	|| "SAA1".equals(resultCode)
        	){
        	args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
        }

        if("SAA6".equals(resultCode)){
        	args.add(resultCode);
			message = getString(R.string.SEH_ET1_A6);
			showTaskErrorDialog(message, args);

			return;
        }

        if("SAG1".equals(resultCode)){
        	args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
        }

        // Same handling as S0K1: with no app version the code becomes A999 and the method calls
        // itself once.
        if("SAK1".equals(resultCode)){
        	String newVersion = tabActivity.getAppObj().getAppVersion();
			if(!TextUtils.isEmpty(newVersion)){
				TokenDataHelper.clearAllSessionData();
				args.add(newVersion);
				args.add(resultCode);
				showTaskErrorActivity(getString(R.string.SEH_ET1_K1),args,false, true, true, true);
				return;
			}else{
				resultCode = "A999";
				settingTaskError();
				return;
			}
        }

        if("SAEX".equals(resultCode) ||
        	"AA17".equals(resultCode) ||
        	"AA18".equals(resultCode) ||
        	"AA19".equals(resultCode) ||
        	"AA20".equals(resultCode) ||
        	"AA21".equals(resultCode) ||
        	"AA22".equals(resultCode) ||
        	"AA23".equals(resultCode) ||
        	"AA24".equals(resultCode)
        	){
        	args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
			message = getString(R.string.SEH_ET2_A001);
			showTaskErrorDialog(message, args);

			return;
        }
        //
        // 上記以外のエラー処理を行う
        //
        if(resultCode.startsWith("S0")){
        	args.add(res.getString(R.string.S24_NAME));
			args.add(resultCode);
        	message = getString(R.string.SEH_ET2_A001);
			showTaskErrorActivity(message, args, false, false, true, true);
        }else{
        	// Everything else, including A999, shows the generic internal-error screen directly,
        	// without clearing the response data.
        	showErrorActivity(getResources().getString(R.string.SEH_ET6_A999),null, false, false, true, true);
        }


    }

    /**
     * 通信エラーアクティビティを表示
     */
    private void showTaskErrorActivity(String message, ArrayList<String> args, boolean useCanceled, boolean useReLogin, boolean accept, boolean cancel){
		// Clears the shared reply state and forgets the finished task before showing an error
		// screen, so the failed run leaves no token data behind.
		clearResponseData();
		requestTask = null;
		showErrorActivity(message, args, useCanceled, useReLogin, accept, cancel);
	}

	/**
	 * 通信エラーダイアログを表示
	 */
	private void showTaskErrorDialog(String message, ArrayList<String> args){
		// Same clean-up as showTaskErrorActivity, followed by an error dialog instead of a screen.
		clearResponseData();
		requestTask = null;
		showErrorDialog(message, args);
	}

    /**
     * フラグメントを表示させる
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container,Bundle savedInstanceState) {
        // Builds the form and wires its buttons. The manual button and Next both use
        // tabActivity.backKeyPressed as a guard: it is set on the first tap, and a tap is ignored
        // while it stays set. Earlier field values, including the password and the checkbox state,
        // are restored from the app object's intent, where onPause saved them under keys made from
        // the view IDs.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.activity_add_token, container, false);

        final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.S24_linear_layout);
        // タイトル名称
        setTitleName(rootView, getString(R.string.S24_NAME));
        // 左ボタン
        getTitleLeftBtnForBack(rootView);
        // 右ボタン
        getTitileRightBtnForManual(rootView).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 2重起動防止
				if(tabActivity.backKeyPressed){
					return;
				}
				tabActivity.backKeyPressed = true;

	    		tabActivity.setTabEnabled(false);

	    		tabActivity.closeSoftKeyboad();
				// Focus moves to the layout after the keyboard closes, so no text field keeps it.
				linearLayout.requestFocus();
				// マニュアル画面表示処理
				String URL = getString(R.string.MANUAL_URL_S24);
				try {
					openBrowser (URL);
				} catch (OtpException e) {
					// 内部処理エラー
					TokenDataHelper.clearAllSessionData();
					showErrorActivity(getString(R.string.SEH_ET6_A999),null, false, false, true, true);
				}

			}
		});

		// 次へボタン
		ButtonForImage btnSend = (ButtonForImage)rootView.findViewById(R.id.S24_btn_send);
		btnSend.setText(getResources().getString(R.string.SUBMIT_BUTTON));

		btnSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 2重起動防止
				if(tabActivity.backKeyPressed){
					return;
				}
				tabActivity.backKeyPressed = true;

				tabActivity.setTabEnabled(false);

				tabActivity.closeSoftKeyboad();
				linearLayout.requestFocus();

				// The guard flag and the disabled tabs are set before validation runs, and they
				// remain set when acceptAddToken returns early on an input error.
				acceptAddToken();
			}
		});

		final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.S24_scrollView);
		// Letting the scroll view take focus before its children lets it hold focus when the
		// checkbox gives focus up.
		scrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);

		// ライセンス条項チェックボックス
		final CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.S24_checkbox);
		checkBox.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {


			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the checkbox loses focus, the scroll view takes focus and the checkbox
				// stops being focusable in touch mode until it is clicked again.
				if(!hasFocus){
					scrollView.setFocusable(true);
					scrollView.setFocusableInTouchMode(true);
					scrollView.requestFocus();

					checkBox.setFocusableInTouchMode(false);
				}
			}
		});
		checkBox.setOnClickListener(new CheckBox.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A click hands focus the other way: the scroll view gives it up, and the checkbox
				// becomes focusable and takes it.
				scrollView.setFocusable(false);
				scrollView.setFocusableInTouchMode(false);

		        checkBox.setFocusable(true);
		        checkBox.setFocusableInTouchMode(true);
		        checkBox.requestFocus();

			}
		});

		// サービスID
		final TextView tvServiceId = (TextView) rootView.findViewById(R.id.S24_tv_service_id);
		tvServiceId.setText(getString(R.string.S24_INPUT_SERVICE_ID));
		final EditText etId = (EditText) rootView.findViewById(R.id.S24_et_service_id);
		etId.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping an input field hides the tab view.
				tabActivity.setTabView(View.GONE);
			}
		});

		// ユーザID
		final TextView tvUserId = (TextView) rootView.findViewById(R.id.S24_tv_user_id);
		tvUserId.setText(getString(R.string.S24_INPUT_USER_ID));
		final EditText etUserId = (EditText) rootView.findViewById(R.id.S24_et_user_id);
		etUserId.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tabActivity.setTabView(View.GONE);
			}
		});

		// 利用者パスワード(マスク機能)
		final TextView tvUsePassword = (TextView) rootView.findViewById(R.id.S24_tv_use_password);
		tvUsePassword.setText(getString(R.string.S24_INPUT_PASSWORD));
		// The password field is set up through maskViewEditText with passwordBuffer, and the
		// buffer is emptied a few lines below.
		final EditText etUsePassword = maskViewEditText(R.id.S24_et_use_password, passwordBuffer);
		etUsePassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tabActivity.setTabView(View.GONE);
			}
		});
		etUsePassword.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's Next action closes the keyboard and moves focus to the licence
				// checkbox. Other actions return false and are left to default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {

					tabActivity.closeSoftKeyboad();

					checkBox.setFocusable(true);
					checkBox.setFocusableInTouchMode(true);
					checkBox.requestFocus();
					return true;
				}
				return false;
			}
		});

		// ライセンス条項TextView
		final TextView tvOperation = (TextView) rootView.findViewById(R.id.S24_tv_operation);
		tvOperation.setText(getString(R.string.FORMS24_MSG3));
		// 安全対策 パスワード格納領域を初期化
		passwordBuffer.delete(0, passwordBuffer.length());

		// 戻る時にIntentから復元
		final Intent intent = tabActivity.getAppObj().getIntent();
		// Restores the values saved by onPause. A key that was never saved gives null, which
		// leaves the field empty, and the checkbox defaults to unchecked.
		etId.setText(intent.getStringExtra(String.valueOf(R.id.S24_et_service_id)));
		etUserId.setText(intent.getStringExtra(String.valueOf(R.id.S24_et_user_id)));

			etUsePassword.setText(intent.getStringExtra(String.valueOf(R.id.S24_et_use_password)));

		checkBox.setChecked(intent.getBooleanExtra(String.valueOf(R.id.S24_checkbox), false));

		// テキスト色指定
		settingFontColor(linearLayout);

		TextView tvCautionOverview = (TextView) rootView.findViewById(R.id.S24_tv_caution_overview);
		tvCautionOverview.setTextColor(getResources().getColor(R.color.text_color_red));

		updateLayout(rootView);

		// 表示サイズ調整 コンポーネントごとにサイズ調整

		tabActivity.setLayoutMarginWidthLevel1(tvOperation,true,false);
		tabActivity.setLayoutMarginWidthLevel2(tvServiceId,false,false);
		tabActivity.setLayoutMarginWidthLevel2(etId,false,false);
		tabActivity.setLayoutMarginWidthLevel2(tvUserId,false,false);
		tabActivity.setLayoutMarginWidthLevel2(etUserId,false,false);
		tabActivity.setLayoutMarginWidthLevel2(tvUsePassword,false,false);
		tabActivity.setLayoutMarginWidthLevel2(etUsePassword,false,false);
		tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S24_tv_caution_overview),false,false);
		tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S24_tv_caution_detail),false,false);
		tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S24_checkbox),false,false);
		tabActivity.setLayoutMarginWidthLevel2(btnSend,false,true);

        return rootView;
    }

    /**
     * The receiver listens for an action equal to this class's name, which is the action of every
     * broadcast sent by onFinished, success() and error(). It stays registered until onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter intentFilter = new IntentFilter(AddTokenFragment.class.getName());
        LocalBroadcastManager.getInstance(tabActivity).registerReceiver(resultReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here matches the registration in onAttach, so this receiver does not get
        // broadcasts sent after detach.
        LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(resultReceiver);
    }

    /**
     * Dismisses the dialogs of any running add-token or biometrics task. It then saves the form,
     * including the password text, into the app object's intent so that onCreateView can restore
     * it.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	if(requestTask != null){
    		requestTask.dismissActiveDialog();
    	}
    	GetBiometricsInfoTask getBiometricsInfoTask = manager.findRunningTask(GetBiometricsInfoTask.class);
    	if(getBiometricsInfoTask != null){
    		getBiometricsInfoTask.dismissActiveDialog();
    	}

		// 画面アイテムの退避
    	final Intent intent = tabActivity.getAppObj().getIntent();
    	if(intent != null){
    		final EditText etId = (EditText) rootView.findViewById(R.id.S24_et_service_id);
			final EditText etUserId = (EditText) rootView.findViewById(R.id.S24_et_user_id);
			final CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.S24_checkbox);

			// The keys are the view IDs turned into strings, matching the keys read back in
			// onCreateView.
			intent.putExtra(String.valueOf(R.id.S24_et_service_id), etId.getText().toString());
			intent.putExtra(String.valueOf(R.id.S24_et_user_id), etUserId.getText().toString());
			intent.putExtra(String.valueOf(R.id.S24_checkbox), checkBox.isChecked());

			int sdk = android.os.Build.VERSION.SDK_INT;
				final EditText ettUseerPassword = (EditText) rootView.findViewById(R.id.S24_et_use_password);
				intent.putExtra(String.valueOf(R.id.S24_et_use_password), ettUseerPassword.getText().toString());

    	}
    }

    /**
     * Running tasks are looked up through manager and reattached to the tab activity, so a request
     * started before a pause reports back here. A running add-token task found here also replaces
     * requestTask.
     */
    @Override
    public void onResume() {
        super.onResume();

        // サービス認証要求
        TokenRequestTask tempTask = (TokenRequestTask) manager.findRunningTask(TokenRequestTask.class);
        if(tempTask != null){
            requestTask = tempTask;
            requestTask.attachActivity(tabActivity);
        }
        GetBiometricsInfoTask biometricsTask = manager.findRunningTask(GetBiometricsInfoTask.class);
        if(biometricsTask != null){
        	biometricsTask.attachActivity(tabActivity);
        }

    }

    /**
     * 追加サービス登録処理
     */
    @Override
    public void success(BiometricsServiceInfo biometricsServiceInfo, BiometricsLimitInfo biometricsLimitInfo, List<CustomMessageInfo> customMessageInfoList) {
        // Callback after the biometrics request succeeds: it completes tokenInfo, saves it with
        // the limits, selects the saved token and increases the registered count. Any OtpException
        // along the way clears all session data and sets A999. The outcome is always broadcast
        // from the main thread, and resultReceiver shows the completion screen for an empty code
        // or the error otherwise.
        try {
			 tokenInfo.setBiometricsServiceInfo(biometricsServiceInfo);
			 this.biometricsLimitInfo = biometricsLimitInfo;
			 long ctfUpdateCheckStartDays = tabActivity.getResources().getInteger(R.integer.CTF_CHECK_START_DAYS);
             // A negative day count from resources counts as an internal error. Otherwise the CTF
             // update check starts that many days before expiry: with 30 days, 30 * 86400000 =
             // 2,592,000,000 ms are subtracted from the expiry time.
             if(ctfUpdateCheckStartDays < 0){
                 throw new OtpException();
             }
             // CTF更新状態チェック開始日 設定
             tokenInfo.setCtfUpdateCheckStartDate(new Date(tokenInfo.getExpirationDate().getTime() - (ctfUpdateCheckStartDays * 86400000L)));
             // DeviceID設定
             // デバイス情報の取得

 			String deviceId = TokenDataHelper.getDeviceId();
             tokenInfo.setDeviceId(deviceId);
             try {
                 Date currentTime = SecurityUtils.getTokyoTime();
                 // The begin date is the current Tokyo date with the time of day removed.
                 Date currentDate = SecurityUtils.truncateToDateTokyo(currentTime);
                 tokenInfo.setBeginDate(currentDate); //Begin date
             } catch (ParseException e) {
                 throw new OtpException(e);
             }
             // RAS URL設定
             tokenInfo.setRasUrl(serverConfig.getRasUrl());
             // 画像DL要求URL設定
             tokenInfo.setImgUrl(serverConfig.getImgUrl());
             // DR用RAS URL設定
             tokenInfo.setRasUrlDR(serverConfig.getConfigRasUrlDr());
             // DR用画像DL要求URL設定
             tokenInfo.setImgUrlDR(serverConfig.getImgUrlDr());
             // DRフラグURL設定
             tokenInfo.setDRFlgUrl(serverConfig.getDrFlgUrl());
             // 生体認証情報
             BiometricsInfo biometricsInfo = new BiometricsInfo();
         	// The token ID is still null here: it was set to null during parsing, and saveToken
         	// has not run yet.
         	biometricsInfo.setTokenInfoId(tokenInfo.getId());
         	biometricsInfo.setBiometricsCodeList(new ArrayList<String>());
         	BiometricsUseInfo biometricsUseInfo = new BiometricsUseInfo();
         	biometricsUseInfo.setLoginId("");
         	biometricsUseInfo.setSelectLoginMethod("");
         	biometricsInfo.setBiometricsUseInfo(biometricsUseInfo);
         	tokenInfo.setBiometricsInfo(biometricsInfo);
         	// カスタムメッセージ情報
         	tokenInfo.setCustomMessageList(customMessageInfoList);
            try {
                // Saving returns the new row ID, which is used to read the stored token back and
                // make it the selected token.
                long tokenId = TokenDataHelper.saveToken(tokenInfo, tabActivity.getAppObj().getUserId_2(), true);
                // 生体認証制限情報登録
                TokenDataHelper.saveBiometricsLimitInfo(this.biometricsLimitInfo, true);
                // ID保持
                TokenInfo selectedTokenInfo = TokenDataHelper.getTokenDetail(Long.valueOf(tokenId));
                tabActivity.getAppObj().setSelectedTokenInfo(selectedTokenInfo);
            } catch (OtpException e) {
    				// 内部処理エラー
                throw new OtpException(e);
            }
            // App-level state changes only after both saves have succeeded; the registered count
            // goes up by one, for example from 3 to 4.
            tabActivity.getAppObj().setBiometricsLimitInfo(this.biometricsLimitInfo);
            int registeredTokenCount = tabActivity.getAppObj().getRegisteredTokenCount();
            tabActivity.getAppObj().setRegisteredTokenCount(registeredTokenCount + 1);
            TokenDataHelper.clearSessionData();
        } catch (OtpException e) {
			TokenDataHelper.clearAllSessionData();
        	resultCode = "A999";
        }
        // 登録完了画面へ遷移
        Handler h = new Handler(Looper.getMainLooper());
        // Posting to the main looper sends the broadcast from the main thread, whichever thread
        // called success().
        h.post(new Runnable(){
            public void run(){
                // Fragmentからアクテビティに送る値をセットする。
                Intent intent = new Intent(AddTokenFragment.class.getName());
                intent.putExtra("ChangeFragmentIntentThrowable", (Throwable) null);
                intent.putExtra("ChangeFragmentIntentErrorCode", resultCode);
                LocalBroadcastManager.getInstance(tabActivity).sendBroadcast(intent);
            }
        });
    }

    /**
     * エラー時
     */
    @Override
    public void error(String errorCode) {
    	// Callback when the biometrics request fails. The given code is kept, and the token
    	// already imported into the SecurID library is deleted by its serial number. A library
    	// failure during that delete changes the code to A999. The code is then broadcast in the
    	// same way as in success().
    	resultCode = errorCode;
    	try {
    		AndroidSecurIDLib androidSecurIDLib = new AndroidSecurIDLib(tabActivity.getApplicationContext());
    		androidSecurIDLib.deleteToken(tokenInfo.getSerialNumber());
    	} catch (SecurIDLibException e) {
    		resultCode = "A999";
    	}
    	Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable(){
            public void run(){
                // Fragmentからアクテビティに送る値をセットする。
                Intent intent = new Intent(AddTokenFragment.class.getName());
                intent.putExtra("ChangeFragmentIntentThrowable", (Throwable) null);
                intent.putExtra("ChangeFragmentIntentErrorCode", resultCode);
                LocalBroadcastManager.getInstance(tabActivity).sendBroadcast(intent);
            }
        });
    }

    /**
     * トークン追加リクエスト
     *
     */
    public class TokenRequestTask extends NetworkRequest{

        /**
         * A background request that sends the add-token call and parses the reply. It does not
         * return its result; it works through the fragment's serverConfig, resultCode and
         * tokenInfo fields, which markRunning resets at the start and onFinished reads at the end.
         */
        public TokenRequestTask(final TabActivity activity) {
            super(activity);
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            // Builds the request table with type 10, the IDs, the password, the device ID and the
            // current Tokyo timestamp. It then creates serverConfig from the URLs for this
            // service, sends the request and parses the reply. Any Throwable is caught and
            // returned for onFinished, and the release in finally runs on every path, after
            // acceptAddToken has read the stream.
            Throwable throwable = null;
            try {
				// 開始日時
				String startTime = SecurityUtils.getTokyoTimestamp();

				// 通信テーブル作成
				HashMap<String, String> table = new HashMap<String, String>();
				table.put("type", "10");
				table.put("serviceid", String.valueOf(tabActivity.getAppObj().getServiceId()));
				table.put("userid", String.valueOf(tabActivity.getAppObj().getUserId_2()));
				table.put("password", password);
				table.put("deviceid", deviceId);
				table.put("curtime", startTime);

	        	// サーバURL設定クラス作成
	        	Map<String,String> urlMap = TokenDataHelper.getUrlsForKey(tabActivity.getAppObj(), tabActivity.getAppObj().getServiceId());
				serverConfig = new ServerUrlConfig(urlMap);
	        	// リクエスト処理（結果の序数で分岐する）
				switch(requestWithParams(serverConfig, table).ordinal()) {
					case 1:
						resultCode = "A000";
						return null;
		        	case 2:
		        		return null;
		        	default:
		        		break;
				}
	        	// A cancelled task skips reading and parsing the reply.
	        	if(isCancelled()) return null;

	        	InputStream is = serverConfig.getInputStream();
	        	acceptAddToken(is);
	        	return null;
            }catch(Throwable th){
        		throwable = th;
        	}finally{
        		if(serverConfig != null){
            		serverConfig.release();
            	}
        	}
        return throwable;
    }

		/**
		 * Runs after the background work. It clears requestTask, and calls setDismissDialog(true)
		 * only when a code is set. With no throwable and no code, the parsed token goes on to the
		 * biometrics request, passing this fragment as listener together with the current progress
		 * dialog and serverConfig. Otherwise the throwable and the code are broadcast from the
		 * main thread to resultReceiver.
		 */
		@Override
		protected void onFinished(final Throwable throwable) {

			// backKeyPressed is set again here rather than cleared, so the guarded buttons keep
			// ignoring taps while the biometrics step or error handling follows.
			tabActivity.backKeyPressed = true;
			requestTask = null;
			if(!TextUtils.isEmpty(resultCode)){
				setDismissDialog(true);
			}
			super.onFinished(throwable);
			if(throwable == null && SecurityUtils.isNullOrEmpty(resultCode)){

				SecurityUtils.requestBiometricsInfo(tabActivity, AddTokenFragment.this, tokenInfo,  getProgressDialog(), serverConfig);

			}else{
				// エラー結果を通知する
				Handler h = new Handler(Looper.getMainLooper());
		        h.post(new Runnable(){
		            public void run(){
		                // Fragmentからアクテビティに送る値をセットする。
		                Intent intent = new Intent(AddTokenFragment.class.getName());
		                intent.putExtra("ChangeFragmentIntentThrowable", throwable);
		                intent.putExtra("ChangeFragmentIntentErrorCode", resultCode);
		                LocalBroadcastManager.getInstance(tabActivity).sendBroadcast(intent);
		            }
		        });
			}
		}

		/**
		 * Prepares a new run. It clears the previous reply, codes and token, calls
		 * setDismissDialog(false), and releases and drops any serverConfig left from an earlier
		 * run; doInBackground then creates a new one.
		 */
		@Override
		protected void markRunning() {

			super.markRunning();
			clearResponseData();
			setDismissDialog(false);
			if(serverConfig != null){
        		serverConfig.release();
        		serverConfig = null;
        	}
        }
    }
}
