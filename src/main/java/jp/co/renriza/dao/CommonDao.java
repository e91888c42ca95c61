/*
 * Java front for a native OTP database layer: each query, save, table-creation, migration and
 * update method is declared native, and all but two of them may throw OtpException. The only Java
 * logic builds the database location from the app's data directory and StoragePaths.otpDbPath,
 * then passes it to the private native opener. Java keeps no connection or open/closed state, so
 * the order of openDatabase, other calls and closeDatabase is tracked only on the native side.
 */
package jp.co.renriza.dao;

import android.content.Context;

import java.util.Date;
import java.util.List;

import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.StoragePaths;

/**
 * OTP共通Daoクラス
 */
public class CommonDao {

	// DB操作メソッド
    private native void openDatabase(String dbPath);
    /**
     * Pairs with openDatabase(). Nothing in Java checks whether a database is open before this or
     * any other native call.
     */
    public native void closeDatabase();
    public native TokenInfo loadTokenDetail(Long tokenId) throws OtpException;
    public native List<TokenInfo> loadTokenDetailList() throws OtpException;
    public native List<TokenInfo> loadTokenList(Long serviceInfoId) throws OtpException;
    public native List<TokenInfo> loadTokenList() throws OtpException;
    public native String loadTokenSerialNumber(Long tokenId) throws OtpException;
    public native String loadAppliLockCode() throws OtpException;
    public native BiometricsInfo loadBiometricsInfo(Long biometricsId) throws OtpException;
    public native BiometricsLimitInfo loadBiometricsLimitInfo() throws OtpException;
    public native BiometricsServiceInfo loadBiometricsServiceInfo(Long biometricsServiceId) throws OtpException;
    /**
     * This is the only save that returns a value, a Long. dbVersion and the boolean go to native
     * code unchanged.
     */
    public native Long saveToken(TokenInfo tokenInfo, String dbVersion, boolean isServiceInfoPackageRegister) throws OtpException;
    public native void saveTokenListForBeforeServiceId(List<TokenInfo> tokenInfo, String dbVersion) throws OtpException;
    public native void saveTokenListForAfterServiceId(List<TokenInfo> tokenInfo, String dbVersion) throws OtpException;
    public native void saveBiometricsInfo(BiometricsInfo biometricsInfo) throws OtpException;
    public native void saveBiometricsLimitInfo(BiometricsLimitInfo biometricsLimitInfo, boolean isNew) throws OtpException;
    public native void saveBiometricsServiceInfo(BiometricsServiceInfo biometricsServiceInfo) throws OtpException;
    /**
     * These create methods take no arguments, so each table's definition lives entirely in native
     * code.
     */
    public native void createBiometricsMethodInfoTable() throws OtpException;
    public native void createBiometricsPictureInfoTable() throws OtpException;
    public native void createBiometricsVersionInfoTable() throws OtpException;
    public native void createBiometricsServiceInfoTable() throws OtpException;
    public native void createBiometricsUseInfoTable() throws OtpException;
    public native void createBiometricsLabelInfoTable() throws OtpException;
    public native void createBiometricsBlacklistInfoTable() throws OtpException;
    public native void createCustomMessageInfoTable() throws OtpException;
    public native void createInterfaceInfoTable() throws OtpException;
    public native void createInterfaceInputItemInfoTable() throws OtpException;
    public native void createInterfaceDetailInfoTable() throws OtpException;
    public native void createInterfaceErrorInfoTable() throws OtpException;
    public native void createUserIdsManagementTable() throws OtpException;
    /**
     * Renaming this or any other native method in Java breaks its binding, because the native
     * implementation is looked up by method name.
     */
    public native void Migrate_UserIdsManagement() throws OtpException;
    public native void deleteAppliLockCode() throws OtpException;
    public native void deleteToken(Long tokenId) throws OtpException;
    public native void disableBiometricsInfo(String serialNumber) throws OtpException;
    public native void updateAppliLockCode(String appliLockCode) throws OtpException;
    public native void updateCustomName(Long tokenId, String customName) throws OtpException;
    public native void updateUseAuthMode(Long tokenId, String useAuthMode) throws OtpException;
    public native void updateDeviceId(Long tokenId, String deviceId) throws OtpException;
    public native void updateCtfUpdateCheckStartDate(Long tokenId, Date ctfUpdateCheckStartDate) throws OtpException;
    public native void updateMessageDisplayDate(Long tokenId, Date messageDisplayDate) throws OtpException;
    public native void updateUrlColumn(Long tokenId, String tokenName, String url) throws OtpException;
    public native void addColumnUrlTokenInfoTable() throws OtpException;
    public native boolean isExistCustomNameManagement() throws OtpException;
    /**
     * Takes char arrays rather than Strings, and returns an int code, not a boolean, despite the
     * is- prefix.
     */
    public native int isTokenAddable(char[] checkChars, char[] checkCharsC) throws OtpException;
    public native void initCommonData(String dbVersion) throws OtpException;
    public native void initCommonDataForBiometricsLogin() throws OtpException;
    public native void initCommonDataForAfterServiceId() throws OtpException;
    public native void addColumnDRUrlTokenInfoTable() throws OtpException;
    public native void updateDRUrlColumn(Long tokenId, String url, String tokenName, String tokenSerialNumber) throws OtpException;
    public native void updateBrokenDataFlg(Long tokenId, boolean isBroken) throws OtpException;
    /**
     * Unlike the other loaders, this takes its own path argument instead of using the database
     * opened by openDatabase().
     */
    public native String loadCustomNameFromOldDb(String path) throws OtpException;

    /**
     * Kept for the DAO's lifetime and used only to find the app data directory.
     */
    private Context context;

    public CommonDao(Context context) {
        this.context = context;
    }

    public void openDatabase() {
        // otpDbPath begins with the file separator, so this yields <dataDir>/databases/otp.db.
        openDatabase(context.getApplicationInfo().dataDir + StoragePaths.otpDbPath);
    }
}
