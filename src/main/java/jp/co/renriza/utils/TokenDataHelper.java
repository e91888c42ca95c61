package jp.co.renriza.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.security.util.SecurityUtils;
import jp.co.renriza.DeleteTokenConfActivity;
import jp.co.renriza.InputPinActivity;
import jp.co.renriza.MyApplication;
import jp.co.renriza.OtpFragment;
import jp.co.renriza.R;
import jp.co.renriza.UpdateBeforeExpiredActivity;
import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.InterfaceDetailInfo;
import jp.co.renriza.bean.InterfaceInfo;
import jp.co.renriza.bean.PictureInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.bean.xmlrequest.RequestApplication;
import jp.co.renriza.bean.xmlrequest.RequestHead;
import jp.co.renriza.bean.xmlrequest.RequestUseInf;
import jp.co.renriza.biometrics.NetworkRequest;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.StoragePaths;
import jp.co.renriza.common.TabActivity;
import jp.co.renriza.dao.CommonDao;

/**
 * トークンデータ取り扱い関係を行う補助機能クラス.
 */
public class TokenDataHelper {

	private static Context appContext;
	private static Context myApplicationContext;
	private static CommonDao commonDao;

	/**
	 * コンテキストとDAOの初期化
	 *
	 * @param context
	 */
	public static void initialize(Context context) {
		appContext = context;
		commonDao = new CommonDao(context);
	}

	/**
	 * コンテキストオブジェクトの設定
	 *
	 * @param context
	 */
	public static void setMyApplicationContext(Context context) {
		myApplicationContext = context;
	}

	/**
	 * プリファレンスから DR_FLG を読み込む
	 *
	 * @return DR_FLG
	 */
	public static String getDrFlg() {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		return sp.getString("DR_FLG", "");
	}

	/**
	 * プリファレンスへ DR_FLG を保存する
	 *
	 * @param drFlg DR_FLG
	 */
	public static void saveDrFlg(String drFlg) {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("DR_FLG", drFlg);
		editor.commit();
	}

	/**
	 * プリファレンスから DR_LAST_ACCESS_SUCCESS_TIME を読み込む
	 *
	 * @return drLastAccessSuccessTime
	 */
	public static String getDrLastAccessSuccessTime() {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		return sp.getString("DR_LAST_ACCESS_SUCCESS_TIME", "");
	}

	/**
	 * プリファレンスへ DR_LAST_ACCESS_SUCCESS_TIME を保存する
	 *
	 * @param drLastAccessSuccessTime drLastAccessSuccessTime
	 */
	public static void saveDrLastAccessSuccessTime(String drLastAccessSuccessTime) {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("DR_LAST_ACCESS_SUCCESS_TIME", drLastAccessSuccessTime);
		editor.commit();
	}

	/**
	 * プリファレンスから DATA_VERSION を読み込む
	 *
	 * @return dataVersion
	 */
	public static String getDataVersion() {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		return sp.getString("DATA_VERSION", "");
	}

	/**
	 * プリファレンスへ DATA_VERSION を保存する
	 *
	 * @param dataVersion dataVersion
	 */
	public static void saveDataVersion(String dataVersion) {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("DATA_VERSION", dataVersion);
		editor.commit();
	}

	/**
	 * プリファレンスから DELETED_MIGRATION_DATA_VERSION を読み込む
	 *
	 * @return deletedMigrationDataVersion
	 */
	public static String getDeletedMigrationDataVersion() {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		return sp.getString("DELETED_MIGRATION_DATA_VERSION", "");
	}

	/**
	 * プリファレンスへ DELETED_MIGRATION_DATA_VERSION を保存する
	 *
	 * @param deletedMigrationDataVersion deletedMigrationDataVersion
	 */
	public static void saveDeletedMigrationDataVersion(String deletedMigrationDataVersion) {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("DELETED_MIGRATION_DATA_VERSION", deletedMigrationDataVersion);
		editor.commit();
	}

	/**
	 * プリファレンスから DEVICE_ID を読み込む
	 *
	 * @return deviceId
	 */
	public static String getDeviceId() {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		return sp.getString("DEVICE_ID", "");
	}

	/**
	 * プリファレンスへ DEVICE_ID を保存する
	 *
	 * @param deviceId deviceId
	 */
	public static void saveDeviceId(String deviceId) {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("DEVICE_ID", deviceId);
		editor.commit();
	}

	/**
	 * プリファレンスから STRING_00 を読み込む
	 *
	 * @return releaseInfoModelKey
	 */
	public static String getString00() {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		return sp.getString("STRING_00", "");
	}

	/**
	 * プリファレンスへ STRING_00 を保存する
	 *
	 * @param releaseInfoModelKey releaseInfoModelKey
	 */
	public static void saveString00(String releaseInfoModelKey) {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("STRING_00", releaseInfoModelKey);
		editor.commit();
	}

	/**
	 * プリファレンスから STRING_01 を読み込む
	 *
	 * @return releaseInfo2wcodeKey
	 */
	public static String getString01() {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		return sp.getString("STRING_01", "");
	}

	/**
	 * プリファレンスへ STRING_01 を保存する
	 *
	 * @param releaseInfo2wcodeKey releaseInfo2wcodeKey
	 */
	public static void saveString01(String releaseInfo2wcodeKey) {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("STRING_01", releaseInfo2wcodeKey);
		editor.commit();
	}
	/**
	 * プリファレンスから AGREED_PRIVACY_POLICY_VERSION を読み込む
	 *
	 * @return agreedPrivacyPolicyVersion
	 */
	public static int getAgreedPrivacyPolicyVersion() {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		return sp.getInt("AGREED_PRIVACY_POLICY_VERSION", 0);
	}

	/**
	 * プリファレンスへ AGREED_PRIVACY_POLICY_VERSION を保存する
	 *
	 * @param agreedPrivacyPolicyVersion agreedPrivacyPolicyVerison
	 */
	public static void saveAgreedPrivacyPolicyVersion(int agreedPrivacyPolicyVersion) {
		SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("AGREED_PRIVACY_POLICY_VERSION", agreedPrivacyPolicyVersion);
		editor.commit();
	}

	/**
	 * MyApplicationが持つ機密データを全て消去する
	 *
	 * <pre>
	 * 具体的に消去される機密データ
	 * ・ServiceID
	 * ・ユーザーID
	 * ・シリアル番号
	 * ・TokenInfo(選択された、更新した、削除した)
	 * ・DBの暗号鍵
	 * ・TS用の暗号鍵
	 * ・XML用の暗号鍵
	 * ・PIN
	 * ・OTP画面の初回表示時間
	 * ・OTP画面のタイマー
	 * ・TDPから送られてきたデータ(TransactionID, ServiceID, 電文データ)
	 * ・起動情報
	 * ・入力画面のクラス名
	 * ・画面の高さ
	 * ・生体認証の制限情報
	 * </pre>
	 */
	public static void clearAllSessionData() {
		((MyApplication) myApplicationContext).clearServiceId();
		((MyApplication) myApplicationContext).clearUserId();
		((MyApplication) myApplicationContext).setSerialNumber(null);
		((MyApplication) myApplicationContext).clearSelectedTokenInfo();
		((MyApplication) myApplicationContext).clearPin();
		((MyApplication) myApplicationContext).clearUpdateTokenInfo();
		((MyApplication) myApplicationContext).clearDeleteTokenInfo();
		((MyApplication) myApplicationContext).clearDbCipherKey();
		((MyApplication) myApplicationContext).clearTsCipherKey();
		((MyApplication) myApplicationContext).clearXmlCipherKey();
		((MyApplication) myApplicationContext).setOtpActivityFirstViewTime(null);
		((MyApplication) myApplicationContext).setOtpTimer(null);
		((MyApplication) myApplicationContext).setTransactionId(null);
		((MyApplication) myApplicationContext).clearTdpData();
		((MyApplication) myApplicationContext).setStartUpInfo(0);
		((MyApplication) myApplicationContext).setInputPinNextClassName(null);
		((MyApplication) myApplicationContext).clearBiometricsLimitInfo();
		((MyApplication) myApplicationContext).setViewHeight(0);
	}

	/**
	 * 選択されたOTPに関する機密データのみを消去する
	 *
	 * <pre>
	 * 具体的に消去される機密データ
	 * ・選択されたTokenInfo
	 * ・PIN
	 * ・更新したTokenInfo
	 * ・削除したTokenInfo
	 * </pre>
	 */
	public static void clearSelectedAndPinData() {
		((MyApplication) myApplicationContext).clearSelectedTokenInfo();
		((MyApplication) myApplicationContext).clearPin();
		((MyApplication) myApplicationContext).clearUpdateTokenInfo();
		((MyApplication) myApplicationContext).clearDeleteTokenInfo();
	}

	/**
	 * トランザクション用の機密データを消去する
	 *
	 * <pre>
	 * 具体的に消去される機密データ
	 * ・ServiceID
	 * ・シリアル番号
	 * ・TransactionID
	 * ・TDPから送られてきたデータ(TransactionID, ServiceID, 電文データ)
	 * </pre>
	 */
	public static void clearTransactionSession() {
		((MyApplication) myApplicationContext).clearServiceId();
		((MyApplication) myApplicationContext).setSerialNumber(null);
		((MyApplication) myApplicationContext).setTransactionId(null);
		((MyApplication) myApplicationContext).clearTdpData();
	}

	/**
	 * OTP用の機密データのみを消去する
	 *
	 * <pre>
	 * 具体的に消去される機密データ
	 * ・ServiceID
	 * ・ユーザーID
	 * ・シリアル番号
	 * ・OTP画面の初回表示時間
	 * ・OTP画面のタイマー
	 * </pre>
	 */
	public static void clearOtpSession() {
		((MyApplication) myApplicationContext).clearServiceId();
		((MyApplication) myApplicationContext).clearUserId();
		((MyApplication) myApplicationContext).setSerialNumber(null);
		((MyApplication) myApplicationContext).setOtpActivityFirstViewTime(null);
		((MyApplication) myApplicationContext).setOtpTimer(null);
	}

	/**
	 * セッション情報を削除する
	 *
	 * <pre>
	 * 具体的に消去される機密データ
	 * ・ServiceID
	 * ・ユーザーID
	 * ・シリアル番号
	 * ・CTF
	 * ・写真イメージ
	 * ・削除したTokenInfo
	 * ・更新したTokenInfo
	 * </pre>
	 */
	public static void clearSessionData() {
		((MyApplication) myApplicationContext).clearServiceId();
		((MyApplication) myApplicationContext).clearUserId();
		((MyApplication) myApplicationContext).setSerialNumber(null);

		TokenInfo selectedTokenInfo = ((MyApplication) myApplicationContext).getSelectedTokenInfo();
		if (selectedTokenInfo != null) {
			// ctf削除
			char[] ctf = selectedTokenInfo.getCtf();
			if (ctf != null) {
				for (int i = 0; i < ctf.length; i++) {
					ctf[i] = '\u0000';
				}
				selectedTokenInfo.setCtf(null);
			}

			// 写真削除
			List<PictureInfo> picList = selectedTokenInfo.getPicList();
			if (picList != null) {
				Iterator<PictureInfo> iterator = picList.iterator();
				while (iterator.hasNext()) {
					iterator.next();
					iterator.remove();
				}
				selectedTokenInfo.setPicList(picList);
			}
			((MyApplication) myApplicationContext).setSelectedTokenInfo(selectedTokenInfo);
		}
		((MyApplication) myApplicationContext).clearUpdateTokenInfo();
		((MyApplication) myApplicationContext).clearDeleteTokenInfo();
	}

	/**
	 * 期限更新の場合に期限更新用のトークン情報に切り替えるメソッド
	 */
	public static void switchToUpdateToken() {
		((MyApplication) myApplicationContext).clearServiceId();
		((MyApplication) myApplicationContext).clearUserId();
		((MyApplication) myApplicationContext).setSerialNumber(null);
		((MyApplication) myApplicationContext).clearSelectedTokenInfo();
		((MyApplication) myApplicationContext).setSelectedTokenInfo(((MyApplication) myApplicationContext).getUpdateTokenInfo());
		((MyApplication) myApplicationContext).clearUpdateTokenInfo();
	}

	/**
	 * 期限チェックの結果に応じて画面遷移を実施
	 *
	 * @param tokenInfo トークン情報 {@link TokenInfo}
	 * @param activity 現在のアクティビティ {@link BaseActivity}
	 * @param type 削除確認画面の種別
	 * @throws OtpException
	 */
	public static void navigateAfterExpirationCheck(TokenInfo tokenInfo, BaseActivity activity, Object type) throws OtpException {

		switch (getExpirationState(tokenInfo, activity.getResources())) {
		case ExpirationStateSafe:
			// PINチェック
			byte[] pin = activity.getAppObj().getPin();
			if (!"0".equals(tokenInfo.getPinMode()) && pin == null) {
				activity.getAppObj().setInputPinNextClassName(OtpFragment.class.getName());
				Intent intent = new Intent(activity, InputPinActivity.class);
				intent.putExtra("resetTabSelectFlg", true);
				activity.nextActivityPotrait(intent);
			} else {
				activity.getAppObj().setSelectedTokenInfo(tokenInfo);
				Intent intent = new Intent(activity, TabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("resetTabSelectFlg", true);
				activity.nextActivityPotrait(intent);
			}
			break;
		case ExpirationStateRequireCtfUpdate:
			// PINチェック
			pin = activity.getAppObj().getPin();
			if (!"0".equals(tokenInfo.getPinMode()) && pin == null) {
				activity.getAppObj().setInputPinNextClassName(UpdateBeforeExpiredActivity.class.getName());
				Intent intent = new Intent(activity, InputPinActivity.class);
				intent.putExtra("resetTabSelectFlg", true);
				activity.nextActivityPotrait(intent);
			} else {
				Intent intent = new Intent(activity, UpdateBeforeExpiredActivity.class);
				intent.putExtra("resetTabSelectFlg", true);
				activity.nextActivityPotrait(intent);
			}
			break;
		case ExpirationStateExpired:
			Intent intent = new Intent(activity, DeleteTokenConfActivity.class);
			intent.putExtra("resetTabSelectFlg", true);
			intent.putExtra("type", (DeleteTokenConfActivity.DeleteTokenConfType) type);
			activity.nextActivityLandscape(intent);
			break;
		default:
			throw new OtpException();
		}
	}

	/**
	 * 期限チェック
	 *
	 * <p>
	 * CTF更新チェック開始日の日付が現在と同じ場合はCTF更新設定ありの場合はCTF更新
	 * </p>
	 *
	 * @param tokenInfo トークン情報 {@link TokenInfo}
	 * @param resources リソース情報 {@link Resources}
	 * @return ExpirationState 期限情報
	 * @throws OtpException
	 */
	public static TokenInfo.ExpirationState getExpirationState(TokenInfo tokenInfo, Resources resources) throws OtpException {
		if (tokenInfo == null || resources == null) {
			throw new OtpException();
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPANESE);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		Date expirationDate = tokenInfo.getExpirationDate();
		if (expirationDate == null) {
			throw new OtpException();
		}

		// ファイルに設定されている有効期限の時分秒を削除する
		String expirationDateMills = sdf.format(expirationDate);
		try {
			expirationDate = sdf.parse(expirationDateMills);
		} catch (ParseException e) {
			throw new OtpException(e);
		}

		long expirationDateMillis = expirationDate.getTime();
		long nowMillis = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();

		if (expirationDateMillis <= nowMillis) {
			return TokenInfo.ExpirationState.ExpirationStateExpired;
		}

		// CTF更新チェック無しの場合
		if ("0".equals(tokenInfo.getCtfFlg())) {
			return TokenInfo.ExpirationState.ExpirationStateSafe;
		}

		// CTF更新チェック開始日算出
		long ctfCheckStartDaysBack = resources.getInteger(R.integer.CTF_CHECK_START_DAYS);

        if(ctfCheckStartDaysBack < 0){
            throw new OtpException();
        }

        // 登録・更新時に有効期限のN日前として保存され、「あとで」で延期される開始日
        Date expirationDateMinusCtfCheckStartDays = tokenInfo.getCtfUpdateCheckStartDate();

        String strExpirationDateMinusCtfCheckStartDays = sdf.format(expirationDateMinusCtfCheckStartDays);
		Date safeAddedExpirationDate;
		try {
			safeAddedExpirationDate = sdf.parse(strExpirationDateMinusCtfCheckStartDays);
		} catch (ParseException e) {
			throw new OtpException(e);
		}

		if (safeAddedExpirationDate.getTime() <= nowMillis) {
			return TokenInfo.ExpirationState.ExpirationStateRequireCtfUpdate;
		}
		return TokenInfo.ExpirationState.ExpirationStateSafe;
	}

	/**
	 * DB操作のためにデータベースを開く
	 */
	public static void openDatabase() throws OtpException {
		commonDao.openDatabase();
	}

	public static void openDatabaseAndAddDrUrlColumn() throws OtpException {
		commonDao.openDatabase();
		commonDao.addColumnDRUrlTokenInfoTable();
	}

	public static void openDatabaseAndAddUrlColumn() throws OtpException {
		commonDao.openDatabase();
		commonDao.addColumnUrlTokenInfoTable();
	}

	/**
	 * DB操作の終了でデータベースを閉じる
	 */
	public static void closeDatabase() {
		commonDao.closeDatabase();
	}

	/**
	 * Serial Numberや個人IDなどによる、既に登録済みのトークンの有無を調べる
	 *
	 * @param serialNum シリアル番号
	 * @param userId ユーザーID
	 * @return 判定結果
	 */
	public static int checkTokenAddable(char[] serialNum, char[] userId) throws OtpException {
		return commonDao.isTokenAddable(serialNum, userId);
	}

	/**
	 * DBに登録してあるTokenInfoをリストで取得する
	 *
	 * @return List<TokenInfo>
	 */
	public static List<TokenInfo> getTokenList() throws OtpException {
		return commonDao.loadTokenList();
	}

	public static void deleteToken(Long id) throws OtpException {
		commonDao.deleteToken(id);
	}

	public static void updateCustomName(Long id, String customName) throws OtpException {
		commonDao.updateCustomName(id, customName);
	}

	public static void updateUrlColumn(Long id, String rasUrl, String imgUrl) throws OtpException {
		commonDao.updateUrlColumn(id, rasUrl, imgUrl);
	}

	public static void updateDRUrlColumn(Long id, String rasUrl, String imgUrl, String drFlg) throws OtpException {
		commonDao.updateDRUrlColumn(id, rasUrl, imgUrl, drFlg);
	}

	public static void updateCtfUpdateCheckStartDate(Long id, Date ctfUpdateCheckStartDate) throws OtpException {
		commonDao.updateCtfUpdateCheckStartDate(id, ctfUpdateCheckStartDate);
	}

	public static void updateDeviceId(Long id, String deviceId) throws OtpException {
		commonDao.updateDeviceId(id, deviceId);
	}

	public static void updateMessageDisplayDate(Long id, Date messageDisplayDate) throws OtpException {
		commonDao.updateMessageDisplayDate(id, messageDisplayDate);
	}

	public static void migrateUserIds() throws OtpException {
		commonDao.Migrate_UserIdsManagement();
	}

	public static void createUserIdsManagementTable() throws OtpException {
		commonDao.createUserIdsManagementTable();
	}

	public static void createCustomMessageInfoTable() throws OtpException {
		commonDao.openDatabase();
		commonDao.createCustomMessageInfoTable();
	}

	public static boolean hasCustomNameManagement() throws OtpException {
		return commonDao.isExistCustomNameManagement();
	}

	public static void saveTokenListForAfterServiceId(List<TokenInfo> tokenList, String userId) throws OtpException {
		commonDao.saveTokenListForAfterServiceId(tokenList, userId);
	}

	public static void saveTokenListForBeforeServiceId(List<TokenInfo> tokenList, String userId) throws OtpException {
		commonDao.saveTokenListForBeforeServiceId(tokenList, userId);
	}

	public static void updateBrokenDataFlg(Long id, boolean hasError) throws OtpException {
		commonDao.updateBrokenDataFlg(id, hasError);
	}

	public static void deleteAppliLockCode() throws OtpException {
		commonDao.deleteAppliLockCode();
	}

	public static void updateAppliLockCode(String base64AppliLockCode) throws OtpException {
		commonDao.updateAppliLockCode(base64AppliLockCode);
	}

	public static String getAppliLockCode() throws OtpException {
		return commonDao.loadAppliLockCode();
	}

	/**
	 * DBにトークン情報を保存する
	 *
	 * @param tokenInfo トークン情報 {@link TokenInfo}
	 * @param userId ユーザーID
	 * @return Long DBに保存したトークンのID
	 */
	public static Long saveToken(TokenInfo tokenInfo, char[] userId) throws OtpException {
		return saveToken(tokenInfo, userId, false);
	}

	public static Long saveToken(TokenInfo tokenInfo, char[] userId, boolean hasTrasition) throws OtpException {
		// DBにセットするのでchar[] を String に変換する
		String userIdAsString = "";
		if (userId != null && userId.length != 0) {
			userIdAsString = String.valueOf(userId);
		}
		Long id = commonDao.saveToken(tokenInfo, userIdAsString, hasTrasition);

		tokenInfo.setId(id);

		return id;
	}

	/**
	 * 旧DBから顧客カスタム名を取得する
	 *
	 * @param serialNumber シリアル番号
	 * @return 顧客カスタム名
	 */
	public static String getCustomNameFromOldDb(String serialNumber) throws OtpException {
		return commonDao.loadCustomNameFromOldDb(serialNumber);
	}

	/**
	 * DBから選択されたトークン情報を取得する
	 *
	 * @param id トークン管理ID
	 * @return TokenInfo トークン情報 {@link TokenInfo}
	 */
	public static TokenInfo getTokenDetail(Long id) throws OtpException {
		return commonDao.loadTokenDetail(id);
	}

	/*
	* 指定IDに紐付くトークンリストを取得する
	* @param userId ユーザID
	* @return List<TokenInfo>トークン情報リスト
	*/
	public static List<TokenInfo> getTokenListById(Long userId) throws OtpException {
        return commonDao.loadTokenList(userId);
    }

	/**
	 * 全ての登録済みトークン情報をDBから取得する
	 *
	 * @return List<TokenInfo> トークン情報(List) {@link TokenInfo}
	 */
	public static List<TokenInfo> getTokenDetailList() throws OtpException {
		return commonDao.loadTokenDetailList();
	}

	/**
	 * 全データの初期化
	 *
	 * @throws OtpException
	 */
	public static void resetAllData() throws OtpException {
		FileUtils.deleteFile(appContext.getApplicationInfo().dataDir + StoragePaths.otpDbPath);
		FileUtils.deleteFile(appContext.getApplicationInfo().dataDir + "/databases/securidDB");
		FileUtils.deleteFile(appContext.getApplicationInfo().dataDir + "/databases/securidDB-journal");

		// 同名のファイルがある場合は削除してディレクトリを作成する
		File dataDirectory = new File(appContext.getApplicationInfo().dataDir + StoragePaths.databasesDir);
		if (dataDirectory.exists() && dataDirectory.isFile()) {
			FileUtils.deleteFile(dataDirectory.getPath());
		}
		if (!dataDirectory.exists() && !dataDirectory.mkdir()) {
			throw new OtpException();
		}

		commonDao.initCommonData(appContext.getApplicationInfo().dataDir + StoragePaths.otpDbPath);

		FileUtils.deleteFile(appContext.getApplicationInfo().dataDir + StoragePaths.sharedPrefsDir + "/common.xml");
		if (!appContext.getSharedPreferences("common", Context.MODE_PRIVATE).edit().clear().commit()) {
			throw new OtpException();
		}
	}

	/**
	 * データの初期化
	 *
	 * @throws OtpException
	 */
	public static void resetDatabaseForAfterServiceId() throws OtpException {
		FileUtils.deleteFile(appContext.getApplicationInfo().dataDir + "/databases/securidDB");

		FileUtils.deleteFile(appContext.getApplicationInfo().dataDir + "/databases/securidDB-journal");

		commonDao.openDatabase();
		commonDao.initCommonDataForAfterServiceId();
	}

	// for HTTP GET or POST
	public static HttpURLConnection openInterfaceConnection(BaseActivity currentActivity, InterfaceInfo info, String url, String body)
			throws OtpException {

		HttpURLConnection connection;
		String url2 = "";
		String body2 = "";
		if (!TextUtils.isEmpty(url)) {
			url2 = url.replaceAll("\\{", "%7B").replaceAll("\\}", "%7D");
		}
		if (!TextUtils.isEmpty(body)) {
			body2 = body.replaceAll("\\{", "%7B").replaceAll("\\}", "%7D");
		}
		final String method = info.getMethod();
		if ("02".equals(method)) { // HTTP-POST
			String appVersion = currentActivity.getAppObj().getAppVersion();
			try {
				connection = createConnection(new URL(url2.toString()), info.getAddHeader(), appVersion, currentActivity.getAppObj());
				if (connection == null) {
					throw new IOException();
				}
				connection.setRequestMethod("POST");

				HashMap<String, List<String>> params = parseQueryString(body2);
				if (params != null) {
					OutputStream os = connection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "Shift-JIS"));
					writer.write(buildQueryString(params));
					writer.flush();
					writer.close();
					os.close();
				}

				connection.connect();

				return connection;
			} catch (IOException e) {
				InterfaceDetailInfo interfaceDetail = info.getInterfaceDetailInfo();
				if (interfaceDetail == null) {
					throw new OtpException(currentActivity.getResources().getString(R.string.SEH_ET6_A999));
				}
				throw new OtpException(interfaceDetail.getConnectionErrorMessage());
			}
		} else if ("01".equals(method)) { // HTTP-GET
			String appVersion = currentActivity.getAppObj().getAppVersion();
			try {
				connection = createConnection(new URL(url2.toString()), info.getAddHeader(), appVersion, currentActivity.getAppObj());
				if (connection == null) {
					throw new IOException();
				}
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.connect();
				return connection;
			} catch (IOException e) {
				InterfaceDetailInfo interfaceDetail = info.getInterfaceDetailInfo();
				if (interfaceDetail == null) {
					throw new OtpException(currentActivity.getResources().getString(R.string.SEH_ET6_A999));
				}
				throw new OtpException(interfaceDetail.getConnectionErrorMessage());
			}
		}
		return null;
	}

	/**
	 * HttpURLConnectionを生成する
	 *
	 * @param url
	 * @param addHeader
	 * @param appVersion
	 * @param appObj
	 * @return
	 */
	private static HttpURLConnection createConnection(URL url, String addHeader, String appVersion, MyApplication appObj) {
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "Shift-JIS");

			if (addHeader != null) {
				String[] headers = addHeader.split("\t", 0); // 配列にする
				for (int i = 0; i < headers.length; i++) {
					String[] keyAndValue = headers[i].split("=", 0); // キーと値に分ける
					if (keyAndValue.length != 2) {
						continue;
					}
					String key = keyAndValue[0]; // キー
					String value = keyAndValue[1]; // 値
					if (!key.isEmpty()) {
						connection.setRequestProperty(key, value);
					}
				}
			}
			connection.setDoOutput(true);
			final int timeoutMillis = getTimeoutMillis(appObj, false);
			connection.setRequestProperty("User-Agent", buildUserAgent(appVersion)); // HTTPヘッダ
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			return connection;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * タイムアウトのミリ秒を取得
	 *
	 * @param appObj
	 * @param isCheckDrFlg DR_FLGチェックフラグ
	 * @return
	 */
	public static int getTimeoutMillis(Context appObj, boolean isCheckDrFlg) {
		int timeout;
		int minTimeout;
		int maxTimeout;

		if (isCheckDrFlg) {
			try {
				timeout = appObj.getResources().getInteger(R.integer.TIME_OUT_DR_FLG);
				minTimeout = 5;
				maxTimeout = 60;

				if (!(minTimeout <= timeout && timeout <= maxTimeout)) {
					timeout = 5;
				}
			} catch (Resources.NotFoundException e) {
				timeout = 5;
			}
		} else {
			try {
				timeout = appObj.getResources().getInteger(R.integer.TIME_OUT);
				minTimeout = 35;
				maxTimeout = 60;

				if (!(minTimeout <= timeout && timeout <= maxTimeout)) {
					timeout = 35;
				}
			} catch (Resources.NotFoundException e) {
				timeout = 35;
			}
		}

		// 秒をミリ秒に変換
		timeout = timeout * 1000;
		return timeout;
	}

	/**
	 * ユーザーエージェントを編集して返却する
	 * <p>
	 * Android; OSバージョン; 機種名; アプリバージョン; Brand の形で構成
	 * </p>
	 *
	 * @param appVersion アプリバージョン
	 * @return ユーザーエージェント文字列
	 */
	public static String buildUserAgent(String appVersion) {

		StringBuilder uaBuilder = new StringBuilder();
		String osVersion = android.os.Build.VERSION.RELEASE;
		String model = android.os.Build.MODEL;
		String brand = android.os.Build.BRAND;

		uaBuilder.append("Android");
		uaBuilder.append("; ");
		uaBuilder.append(osVersion);
		uaBuilder.append("; ");
		uaBuilder.append(model);
		uaBuilder.append("; ");
		uaBuilder.append(appVersion);
		uaBuilder.append("; ");
		uaBuilder.append(brand);

		return uaBuilder.toString();
	}

	/**
	 * 実取得のためのinputStream取得
	 *
	 * @param url
	 * @param ua
	 * @param requestThread
	 * @return
	 * @throws IOException
	 */
	public static InputStream openInputStream(URL url, String ua, NetworkRequest requestThread) throws IOException {
		if (requestThread.isCancelled()) {
			return null;
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(requestThread.getTimeout(false));
		connection.setRequestProperty("User-Agent", buildUserAgent(ua));
		connection.setDoInput(true);

		connection.connect();

		return connection.getInputStream();
	}

	/**
	 * ストリームの内容を Shift-JIS で読み込み、改行を除いて連結した文字列を返す
	 *
	 * @param inputStream 入力ストリーム
	 * @return 読み込んだ文字列
	 * @throws IOException
	 */
	public static String readStreamAsString(InputStream inputStream) throws IOException {
		StringBuffer buffer = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "Shift-JIS"));
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				// クローズ失敗は無視する
			}
		}
		return buffer.toString();
	}

	/**
	 * パラメータを key=value を & で繋いだ文字列にする
	 *
	 * @param params パラメータ
	 * @return 送信用の文字列
	 */
	public static String buildQueryString(HashMap<String, List<String>> params) {
		StringBuilder builder = new StringBuilder();
		boolean isFirst = true;
		for (Map.Entry<String, List<String>> entry : params.entrySet()) {
			List<String> values = entry.getValue();
			for (int i = 0; i < values.size(); i++) {
				if (isFirst) {
					isFirst = false;
				} else {
					builder.append("&");
				}
				builder.append(entry.getKey());
				builder.append("=");
				builder.append(values.get(i));
			}
		}
		return builder.toString();
	}

	/**
	 * タブ区切りの key=value 文字列をパラメータに分解する
	 *
	 * @param query タブ区切りの文字列
	 * @return パラメータ (query が null の場合は null)
	 */
	private static HashMap<String, List<String>> parseQueryString(String query) {
		if (query == null) {
			return null;
		}
		String[] pairs = query.split("\t", 0);
		HashMap<String, List<String>> params = new HashMap<String, List<String>>();
		for (int i = 0; i < pairs.length; i++) {
			String[] keyAndValue = pairs[i].split("=", 0); // キーと値に分ける
			if (keyAndValue.length != 2) {
				continue;
			}
			String key = keyAndValue[0];
			String value = keyAndValue[1];
			if (params.get(key) == null) {
				params.put(key, new ArrayList<String>());
			}
			params.get(key).add(value);
		}
		return params;
	}

	public static boolean isServiceIdPrefix(char[] serviceId, char[] serviceIdToBeCompared) {
		if (serviceId == null || serviceId.length == 0 || serviceIdToBeCompared == null || serviceIdToBeCompared.length == 0) {
			return false;
		}

		if (serviceId.length < serviceIdToBeCompared.length) {
			return false;
		}

		for (int i = 0; i < serviceIdToBeCompared.length; i++) {
			if (serviceId[i] != serviceIdToBeCompared[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * バイト配列の複製を返す
	 *
	 * @param source 複製元
	 * @return 複製したバイト配列 (source が null の場合は null)
	 */
	public static byte[] copyBytes(byte[] source) {
		if (source == null) {
			return null;
		}
		byte[] copy = new byte[source.length];
		for (int i = 0; i < source.length; i++) {
			copy[i] = source[i];
		}
		return copy;
	}

	/**
	 * 名前からリソース文字列を取得
	 *
	 * @param context
	 * @param string_name リソース名
	 * @return
	 */
	private static String getStringByName(Context context, String string_name) {
		int i = context.getResources().getIdentifier(string_name, "string", context.getPackageName());
		return context.getString(i);
	}

	// ServiceIdに応じたデータの取得
	public static Map<String, String> getUrlsForKey(Context appObj, char[] serviceId) throws OtpException {
		if (serviceId == null || TextUtils.isEmpty(String.valueOf(serviceId))) {
			throw new OtpException();
		}

		// データのチェック
		String keyStringsTmp = appObj.getString(R.string.KEYLIST_CHECK_URL);
		if (TextUtils.isEmpty(keyStringsTmp)) {
			throw new OtpException();
		}

		Map<String, String> mapForUrl = new HashMap<String, String>();

		String[] settings = keyStringsTmp.split(",");
		try {

			// 設定データをチェックし、該当キーがない場合はデフォルトのデータを設定する
			for (String IdentifierForSettingTarget : settings) {

				String config = appObj.getString(appObj.getResources().getIdentifier(IdentifierForSettingTarget, "string", appObj.getPackageName()));
				if (TextUtils.isEmpty(config)) {
					throw new OtpException();
				}
				// "RAS_URL","IMG_URL","RAS_URL_DR","IMG_URL_DR","DR_FLG_URL"
				String[] urls = config.split(",");
				for (int i = 5; i < urls.length; i++) {
					if (isServiceIdPrefix(serviceId, urls[i].toCharArray())) {

						mapForUrl.put("ras_url", getStringByName(appObj, urls[0]));
						mapForUrl.put("img_url", getStringByName(appObj, urls[1]));
						mapForUrl.put("ras_url_dr", getStringByName(appObj, urls[2]));
						mapForUrl.put("img_url_dr", getStringByName(appObj, urls[3]));
						mapForUrl.put("dr_flg_url", getStringByName(appObj, urls[4]));

						if (isUrlMapIncomplete(mapForUrl)) {
							throw new OtpException();
						}
						return mapForUrl;
					}
				}
			}
		} catch (Resources.NotFoundException e) {
			// No matching resource found for the identifier specified
			throw new OtpException(e);
		}

		mapForUrl.put("ras_url", appObj.getString(R.string.RAS_URL));
		mapForUrl.put("img_url", appObj.getString(R.string.IMG_URL));
		mapForUrl.put("ras_url_dr", appObj.getString(R.string.RAS_URL_DR));
		mapForUrl.put("img_url_dr", appObj.getString(R.string.IMG_URL_DR));
		mapForUrl.put("dr_flg_url", appObj.getString(R.string.DR_FLG_URL));

		if (isUrlMapIncomplete(mapForUrl)) {
			throw new OtpException();
		}
		return mapForUrl;
	}

	public static boolean isUrlMapIncomplete(Map<String, String> mapForUrl) {
		return mapForUrl == null || mapForUrl.size() == 0 || TextUtils.isEmpty(mapForUrl.get("ras_url")) || TextUtils.isEmpty(mapForUrl.get("ras_url_dr"))
				|| TextUtils.isEmpty(mapForUrl.get("img_url")) || TextUtils.isEmpty(mapForUrl.get("img_url_dr")) || TextUtils.isEmpty(mapForUrl.get("dr_flg_url"));
	}

	public static Map<String, String> refreshTokenUrls(MyApplication appObj, TokenInfo tokenInfo) throws OtpException {
		// TokenInfoのURLが不足している場合、ServiceIdから取得し直す
		Map<String, String> mapForUrl = new HashMap<String, String>();
		mapForUrl.put("ras_url", tokenInfo.getRasUrl());
		mapForUrl.put("ras_url_dr", tokenInfo.getRasUrlDR());
		mapForUrl.put("img_url", tokenInfo.getImgUrl());
		mapForUrl.put("img_url_dr", tokenInfo.getImgUrlDR());
		mapForUrl.put("dr_flg_url", tokenInfo.getDRFlgUrl());

		if (isUrlMapIncomplete(mapForUrl)) {

			char[] serviceId = tokenInfo.getServiceId();
			// ServiceIdを持っていない場合はDBから取得する
			if (serviceId == null) {
				TokenInfo tokenFromDB = getTokenDetail(tokenInfo.getId());
				serviceId = tokenFromDB.getServiceId();
			}
			mapForUrl = getUrlsForKey(appObj.getApplicationContext(), serviceId);
			String rasUrl = mapForUrl.get("ras_url");
			String imgUrl = mapForUrl.get("img_url");

			// 新しいUrlを読み取り
			tokenInfo.setRasUrl(rasUrl);
			tokenInfo.setRasUrlDR(mapForUrl.get("ras_url_dr"));
			tokenInfo.setImgUrl(imgUrl);
			tokenInfo.setImgUrlDR(mapForUrl.get("img_url_dr"));
			tokenInfo.setDRFlgUrl(mapForUrl.get("dr_flg_url"));

			// DBのURLを更新
			Long tokenId = tokenInfo.getId();
			TokenDataHelper.updateUrlColumn(tokenId, rasUrl, imgUrl);
			TokenDataHelper.updateDRUrlColumn(tokenInfo.getId(), tokenInfo.getRasUrlDR(), tokenInfo.getImgUrlDR(), tokenInfo.getDRFlgUrl());

			// 新しいUrlを読み取り
			appObj.getSelectedTokenInfo().setRasUrl(mapForUrl.get("ras_url"));
			appObj.getSelectedTokenInfo().setRasUrlDR(mapForUrl.get("ras_url_dr"));
			appObj.getSelectedTokenInfo().setImgUrl(mapForUrl.get("img_url"));
			appObj.getSelectedTokenInfo().setImgUrlDR(mapForUrl.get("img_url_dr"));
			appObj.getSelectedTokenInfo().setDRFlgUrl(mapForUrl.get("dr_flg_url"));

			// 取得したURLが不足している場合はエラー
			if (isUrlMapIncomplete(mapForUrl)) {
				throw new OtpException();
			}
		}

		return mapForUrl;
	}

	public static RequestHead buildRequestHead(BaseActivity currentActivity, TokenInfo tokenInfo) {
		currentActivity.getResources();

		String appVersion = currentActivity.getAppObj().getAppVersion();

		String sn = "";
		if (!SecurityUtils.isNullOrEmpty(tokenInfo.getSerialNumber())) {
			sn = tokenInfo.getSerialNumber().replaceFirst("0*", "");
		}

		RequestHead requestHead = new RequestHead();
		RequestApplication requestApplication = new RequestApplication();
		requestApplication.setType("01");
		requestApplication.setVersion(appVersion);
		requestHead.setRequestApplication(requestApplication);

		String tokyoTimestamp = SecurityUtils.getTokyoTimestamp();
		RequestUseInf requestUseInf = new RequestUseInf();
		requestUseInf.setCurtime(tokyoTimestamp);
		requestUseInf.setSerial(sn);
		requestHead.setRequestUseInf(requestUseInf);
		return requestHead;
	}

	public static BiometricsLimitInfo getBiometricsLimitInfo() throws OtpException {
		return commonDao.loadBiometricsLimitInfo();
	}

	public static void saveBiometricsInfo(BiometricsInfo biometricsInfo) throws OtpException {
		commonDao.saveBiometricsInfo(biometricsInfo);
	}

	public static void saveBiometricsLimitInfo(BiometricsLimitInfo biometricsLimitInfo, boolean incrementFailedCount) throws OtpException {
		commonDao.saveBiometricsLimitInfo(biometricsLimitInfo, incrementFailedCount);
	}

	public static void initCommonDataForBiometrics() throws OtpException {
		commonDao.openDatabase();
		commonDao.initCommonDataForBiometricsLogin();
	}

}
