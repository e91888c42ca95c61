package jp.co.renriza.dao;

import android.content.Context;

import java.util.Date;
import java.util.List;

import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.common.StoragePaths;

/**
 * OTP共通Daoクラス
 */
public class CommonDao {

	// DB操作メソッド
    private native void openDatabase(String dbPath);
    /**
     * These bodies are native. JNI binds them by package, class, method name and signature, so
     * renaming, moving or changing a parameter type breaks the link at call time. Parameter and
     * return types here must stay exactly in step with the native side.
     */
    public native void closeDatabase();
    public native TokenInfo loadTokenDetail(Long tokenId);
    public native List<TokenInfo> loadTokenDetailList();
    public native List<TokenInfo> loadTokenList(Long serviceInfoId);
    public native List<TokenInfo> loadTokenList();
    public native String loadTokenSerialNumber(Long tokenId);
    public native String loadAppliLockCode();
    public native BiometricsInfo loadBiometricsInfo(Long biometricsId);
    public native BiometricsLimitInfo loadBiometricsLimitInfo();
    public native BiometricsServiceInfo loadBiometricsServiceInfo(Long biometricsServiceId);
    public native Long saveToken(TokenInfo tokenInfo, String dbVersion, boolean isServiceInfoPackageRegister);
    public native void saveTokenListForBeforeServiceId(List<TokenInfo> tokenInfo, String dbVersion);
    public native void saveTokenListForAfterServiceId(List<TokenInfo> tokenInfo, String dbVersion);
    public native void saveBiometricsInfo(BiometricsInfo biometricsInfo);
    public native void saveBiometricsLimitInfo(BiometricsLimitInfo biometricsLimitInfo, boolean isNew);
    public native void saveBiometricsServiceInfo(BiometricsServiceInfo biometricsServiceInfo);
    public native void createBiometricsMethodInfoTable();
    public native void createBiometricsPictureInfoTable();
    public native void createBiometricsVersionInfoTable();
    public native void createBiometricsServiceInfoTable();
    public native void createBiometricsUseInfoTable();
    public native void createBiometricsLabelInfoTable();
    public native void createBiometricsBlacklistInfoTable();
    public native void createCustomMessageInfoTable();
    public native void createInterfaceInfoTable();
    public native void createInterfaceInputItemInfoTable();
    public native void createInterfaceDetailInfoTable();
    public native void createInterfaceErrorInfoTable();
    public native void createUserIdsManagementTable();
    public native void Migrate_UserIdsManagement();
    public native void deleteAppliLockCode();
    public native void deleteToken(Long tokenId);
    public native void disableBiometricsInfo(String serialNumber);
    public native void updateAppliLockCode(String appliLockCode);
    public native void updateCustomName(Long tokenId, String customName);
    public native void updateUseAuthMode(Long tokenId, String useAuthMode);
    public native void updateDeviceId(Long tokenId, String deviceId);
    public native void updateCtfUpdateCheckStartDate(Long tokenId, Date ctfUpdateCheckStartDate);
    public native void updateMessageDisplayDate(Long tokenId, Date messageDisplayDate);
    public native void updateUrlColumn(Long tokenId, String tokenName, String url);
    public native void addColumnUrlTokenInfoTable();
    public native boolean isExistCustomNameManagement();
    public native int isTokenAddable(char[] checkChars, char[] checkCharsC);
    public native void initCommonData(String dbVersion);
    public native void initCommonDataForBiometricsLogin();
    public native void initCommonDataForAfterServiceId();
    public native void addColumnDRUrlTokenInfoTable();
    public native void updateDRUrlColumn(Long tokenId, String url, String tokenName, String tokenSerialNumber);
    public native void updateBrokenDataFlg(Long tokenId, boolean isBroken);
    public native String loadCustomNameFromOldDb(String path);

    private Context context;

    /**
     * The only use of the context is to read getApplicationInfo().dataDir when opening.
     */
    public CommonDao(Context context) {
        this.context = context;
    }

    /**
     * The path is built as dataDir + "/databases/otp.db", for example "/data/user/0/app" +
     * "/databases/otp.db". This public overload hides the native one, so callers can only open
     * this fixed file.
     */
    public void openDatabase() {
        openDatabase(context.getApplicationInfo().dataDir + StoragePaths.otpDbPath);
    }
}
