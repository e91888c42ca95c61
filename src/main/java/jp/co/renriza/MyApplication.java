/*
 * Holds the app's process-wide state as the Application object: user and service IDs, PIN,
 * transaction data and cipher keys, copies of the selected, updated and deleted tokens, navigation
 * targets and small UI values. Byte and char secrets are copied into private arrays on set and
 * zeroed before being dropped on clear. onCreate loads the native libraries, initialises
 * CipherUtils and TokenDataHelper and creates the notification channel, so those are ready before
 * any screen uses them. saveToBundle and restoreFromBundle move every declared field to and from a
 * Bundle by reflection. Picture image bytes are blanked before saving and reloaded from the token
 * database after restoring.
 */
package jp.co.renriza;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import app.security.util.SecurityUtils;
import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.BiometricsPictureInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.CustomMessageInfo;
import jp.co.renriza.bean.InquiryInfo;
import jp.co.renriza.bean.PictureInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.bean.UiInfo;
import jp.co.renriza.biometrics.TaskRegistry;
import jp.co.renriza.common.ErrorActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.CipherUtils;
import jp.co.renriza.utils.TokenDataHelper;

/**
 * グローバル共有情報を格納するBeanクラス．
 */
public class MyApplication extends MultiDexApplication {

    /** ユーザID */
    private char[]                  userId;
    /** サービスID */
    private char[]                  serviceId;
    /** 選択したトークン情報 */
    private TokenInfo               selectedTokenInfo;
    /** 削除したトークン情報 */
    private TokenInfo               deleteTokenInfo;
    /** 更新したトークン情報 */
    private TokenInfo               updateTokenInfo;
    /** 起動時情報 */
    private int                     startUpInfo;
    /** 戻る;ボタン押下時の画面遷移先 */
    private String                  backClassName;
    /** PIN入力画面での次画面の変数 */
    private String                  inputPinNextClassName;
    /** トークン登録件数 */
    private int                     registeredTokenCount;
    /** 指紋認証ダイアログの表示/非表示 */
    private int                     showFingerPrintDialog;
    /** ポップアップの画面サイズ収集用Y値 */
    private int                     viewHeight;
    /** シリアル番号 */
    private String                  serialNumber;
    /** 通話中フラグ */
    private int                     stateUsePhone = 0;

    /** PIN */
    private byte[]                  pin;
    /** TrasactionID */
    private String                  transactionId;
    /** TDPデータ */
    private byte[]                  tdpData;
    /** OTP画面初回表示時間 */
    private Date                    otpActivityFirstViewTime;

    /** XML暗号化キー */
    private byte[] xmlCipherKey;
    /** DB暗号化キー */
    private byte[] dbCipherKey;

    /** TS暗号化キー */
    private byte[] tsCipherKey;

    /** PIN入力後の遷移先画面ID */
    private String                  pinInputNextScreenId;

    /**
     *  遷移したときのIntentをストアする変数
     */
    private Intent intent;


    /**
     * マネージャー.
     */
    private TaskRegistry manager = null;

    /** 生体認証の制限情報 */
    private BiometricsLimitInfo biometricsLimitInfo;
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the native libraries and helpers are set up, so the Wi-Fi toggle in
        // getMacAddress happens first in process start-up.
        this.getMacAddress();
        //ネイティブ呼出
        System.loadLibrary("sqlite");
        // System.loadLibrary throws UnsatisfiedLinkError if a library cannot be found, which ends
        // onCreate before the helpers below are initialised.
        System.loadLibrary("CommonDao");

        // Kept in a field so screens can reach the shared TaskRegistry through getManager without
        // calling getInstance themselves.
        manager = TaskRegistry.getInstance();

        //暗号化ユーティリティの初期化
        CipherUtils.initContext(getApplicationContext());
        // CipherUtils is initialised before TokenDataHelper, and both get the application context
        // rather than this object, so they hold no reference to a screen.
        TokenDataHelper.initialize(getApplicationContext());
        TokenDataHelper.setMyApplicationContext(getApplicationContext());
        // 通知チャネルの作成
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
        {
            // Notification channels exist only from API 26 (O), and a notification posted to a
            // channel that has not been created is not shown, so the channel is made here at
            // start-up.
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("OtpbChannelTs", "\u53d6\u5f15\u60c5\u5831\u78ba\u8a8d\u901a\u77e5", NotificationManager.IMPORTANCE_DEFAULT);
            // VISIBILITY_PRIVATE lets the system hide the content of this channel's notifications
            // on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(channel);
        }
        startTelephonyManager();
    }

    /**
     * 起動時に電話状態の権限を確認
     */
    private void startTelephonyManager() {
        // 電話状態の権限を確認
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            // OSが"M"以上のみ進入
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 処理なし
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * メモリ不足時、空きメモリが10%未満であればエラー画面へ遷移する.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks for a collection first so objects that can already be freed count as free memory in
        // the rate below.
        System.gc();

        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long nativeHeapSize = Debug.getNativeHeapSize();
        // The rate joins the Java heap and the native heap. For example, 4 MB free Java plus 1 MB
        // free native over 40 MB total Java plus 10 MB native gives 5 / 50 × 100 = 10.0.
        double freeRate = (double) (freeMemory + Debug.getNativeHeapFreeSize()) / (totalMemory + nativeHeapSize) * 100.0;

        // The test is strict, so the 10.0 in the example above does not open the error screen;
        // only a rate below 10 does.
        if (freeRate < 10.0) {
            Intent errorIntent = new Intent(this, ErrorActivity.class);
            errorIntent.putExtra("errorMessage", getString(R.string.SEH_ET6_A9EX));
            // A null argument list means the message resource is shown without format arguments.
            // The flags that follow offer only an exit button and ask the error screen to clear
            // memory.
            errorIntent.putStringArrayListExtra("messageArgument", null);
            errorIntent.putExtra("nextButtonFlg", false);
            errorIntent.putExtra("updateButtonFlg", false);
            errorIntent.putExtra("exitButtonFlg", true);
            errorIntent.putExtra("memoryClearFlg", true);
            // NEW_TASK is required because an Application context, not an Activity, starts this
            // screen.
            errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Kept through setIntent as well, so getIntent returns this error intent after it is
            // started.
            setIntent(errorIntent);
            startActivity(errorIntent);
        }
    }

    /**
     * MACアドレス確認.
     * <p>MACアドレスが取得できない場合、WiFiの有効化・無効化を行う</p>
     */
    public void getMacAddress() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        // When no MAC address is reported, Wi-Fi is switched on and then straight off, so after
        // this runs Wi-Fi is requested off whatever its earlier state.
        if(SecurityUtils.isNullOrEmpty(macAddress)){
            wifiManager.setWifiEnabled(true);
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * マネージャーを取得.
     * @return マネージャー
     */
    public TaskRegistry getManager() {
        return manager;
    }

    /**
     * 引数で指定された{@link BiometricsLimitInfo}オブジェクトで
     * メンバ変数biometricsLimitInfoを更新する.
     *
     * @param biometricsLimitInfo {@link BiometricsLimitInfo}
     */
    public void setBiometricsLimitInfo(BiometricsLimitInfo biometricsLimitInfo) {
        this.biometricsLimitInfo = biometricsLimitInfo;
    }

    /**
     * メンバ変数biometricsLimitInfoをnullクリアする.
     */
    public void clearBiometricsLimitInfo() {
        // Nulls the two lists inside the object before dropping it, so any other holder of the
        // same BiometricsLimitInfo also sees them emptied.
        if(biometricsLimitInfo != null){
            biometricsLimitInfo.setBioBlacklistInfoList(null);
            biometricsLimitInfo.setBioVersionInfoList(null);
            biometricsLimitInfo = null;
        }
    }

    /**
     * {@link Bundle}からの情報戻し処理.
     * @param savedInstanceState 状態保持情報
     */
    public void restoreFromBundle(Bundle savedInstanceState) {
        try {
            // Keys are the runtime class name plus "_" plus the field name, for example
            // "jp.co.renriza.MyApplication_pin". saveToBundle builds them the same way, so
            // renaming a field drops its saved value.
            for (Field field : MyApplication.class.getDeclaredFields()) {
                String key = getClass().getName() + "_" + field.getName();
                field.setAccessible(true);
                // Bundle.get returns primitives boxed, for example an Integer for an int field,
                // and Field.set unboxes them back into the int or boolean field.
                Object value = savedInstanceState.get(key);

                // Missing keys read as null and are skipped, so fields that saveToBundle never
                // wrote, such as the three cipher keys, keep their current in-memory values.
                if (value != null) {
                    field.set(this, value);
                }
            }

            // The database must be open before getTokenDetail is called below.
            TokenDataHelper.openDatabase();

            TokenInfo tokenInfo = getSelectedTokenInfo();
            if (tokenInfo != null) {
                // The token's picture data was blanked by saveToBundle, so it is read again from
                // the database by the restored token's id.
                TokenInfo detailInfo = TokenDataHelper.getTokenDetail(tokenInfo.getId());

                // Only the picture list is taken from the database copy; every other restored
                // token field comes from the Bundle.
                tokenInfo.setPicList(detailInfo.getPicList());

                BiometricsServiceInfo serviceInfo = detailInfo.getBiometricsServiceInfo();
                // Only the biometric picture list moves across, and only when both the database
                // copy and the restored token have a BiometricsServiceInfo; otherwise the restored
                // service info stays as it was.
                if (serviceInfo != null) {
                    List<BiometricsPictureInfo> bioPics = serviceInfo.getBioPicList();
                    serviceInfo = tokenInfo.getBiometricsServiceInfo();
                    if (serviceInfo != null) {
                        serviceInfo.setBioPicList(bioPics);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            Log.e("jp.co.renriza", e.getLocalizedMessage(), e);
        } catch (OtpException e) {
            Log.e("jp.co.renriza", e.getLocalizedMessage(), e);
        }
    }

    /**
     * {@link Bundle}への情報退避処理.
     * @param outState 状態保持情報
     */
    public void saveToBundle(Bundle outState) {
        try {
            // Image bytes are replaced with empty arrays before saving to keep them out of the
            // Bundle. This changes the live selected token in memory, and restoreFromBundle reads
            // the pictures back from the database.
            TokenInfo selectedToken = getSelectedTokenInfo();
            if (selectedToken != null) {
                for(PictureInfo p : selectedToken.getPicList()) {
                    p.setImageDataForBytes(new byte[0]);
                }
                BiometricsServiceInfo bioService = selectedToken.getBiometricsServiceInfo();
                if (bioService != null) {
                    // Only runs when a BiometricsServiceInfo exists. The biometric images are
                    // blanked the same way as the plain pictures above.
                    for(BiometricsPictureInfo p : bioService.getBioPicList()) {
                        p.setImageDataForBytes(new byte[0]);
                    }
                }
            }

            // Walks every field declared in MyApplication, private ones included, and uses the
            // same key format that restoreFromBundle reads.
            for (Field field : MyApplication.class.getDeclaredFields()) {
                String key = getClass().getName() + "_" + field.getName();
                field.setAccessible(true);

                // Cipher keys stay in memory only; CipherUtils derives them again when they are null.
                String fieldName = field.getName();
                if (fieldName.equals("xmlCipherKey") || fieldName.equals("dbCipherKey")
                        || fieldName.equals("tsCipherKey")) {
                    continue;
                }

                // Primitive boolean and int are matched by their TYPE constants; String, byte[]
                // and char[] are matched by exact class.
                if (field.getType().equals(Boolean.TYPE)) {
                    outState.putBoolean(key, field.getBoolean(this));
                }
                else if (field.getType().equals(String.class)) {
                    outState.putString(key, (String) field.get(this));
                }
                else if (field.getType().equals(byte[].class)) {
                    outState.putByteArray(key, (byte[]) field.get(this));
                }
                else if (field.getType().equals(Integer.TYPE)) {
                    outState.putInt(key, field.getInt(this));
                }
                else if (field.getType().equals(char[].class)) {
                    outState.putCharArray(key, (char[]) field.get(this));
                }
                else {
                    // getInterfaces lists only the interfaces the field's own class declares. A
                    // type that gets Serializable or Parcelable only through a superclass, or a
                    // type with neither, is not saved and keeps its in-memory value after a
                    // restore.
                    for (Class<?> interfaze : field.getType().getInterfaces()) {
                        if (interfaze.equals(Serializable.class)) {
                            outState.putSerializable(key, (Serializable) field.get(this));
                            // Serializable is checked first and stops the loop. A type that
                            // declares both interfaces is therefore stored as Serializable.
                            break;
                        }

                        // There is no break after a Parcelable match, so the loop goes on through
                        // the remaining interfaces of that type.
                        if (interfaze.equals(Parcelable.class)) {
                            outState.putParcelable(key, (Parcelable) field.get(this));
                        }
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            Log.e("jp.co.renriza", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * アプリのバージョン取得.
     * @return String バージョン
     */
    public String getAppVersion() {
        // バージョン名の取得
        PackageManager pm = getApplicationContext().getPackageManager();
        // Starts empty so the caller gets "" rather than an exception when the package lookup
        // fails.
        String version = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //例外処理は無し
        }

        return version;
    }

    /**
     * 各指紋認証ダイアログ画面「指紋スキャン中」の表示/非表示設定.
     * @param isShowFingerPrintDialog 表示/非表示
     */
    public void setIsShowFingerPrintDialog(int isShowFingerPrintDialog){
        this.showFingerPrintDialog = isShowFingerPrintDialog;
    }

    /**
     * 各指紋認証ダイアログ画面「指紋スキャン中」の表示/非表示の取得.
     * @return int 表示/非表示
     */
    public int getIsShowFingerPrintDialog(){
        return this.showFingerPrintDialog;
    }

    /**
     * Activityローカルのintentをデータストアへ保存.
     * @param intent 直前のintent
     */
    public void setIntent(Intent intent) {
        // onLowMemory also writes here, so the stored intent may be the error screen's intent
        // rather than a screen's own.
        this.intent = intent;
    }

    /**
     * アプリ共有領域のintentを取得.
     * @return 直前のintent
     */
    public Intent getIntent() {
        return intent;
    }

    /**
     * ポップアップの画面サイズを設定.
     * @param height 高さ
     */
    public void setViewHeight(int height) {
        this.viewHeight = height;
    }

    /**
     * ポップアップの画面サイズを取得.
     * @return 高さ
     */
    public int getViewHeight() {
        return this.viewHeight;
    }

    /**
     * 生体認証の制限情報を取得.
     * @return バイオメトリクス情報
     */
    public BiometricsLimitInfo getBiometricsLimitInfo() {
        return biometricsLimitInfo;
    }

    /**
     * PIN入力用.
     * @return ピン
     */
    public byte[] getPin() {
        return pin;
    }

    /**
     * PIN入力用.
     * @param pin ピン
     */
    public void setPin(byte[] pin) {
        // Zeroes and drops the earlier PIN first. It then copies the argument into a new array, so
        // the caller may wipe its own array afterwards; pin must not be null, because pin.length
        // is read.
        clearPin();
        this.pin = new byte[pin.length];
        for (int index = 0; index < pin.length; index++) {
            this.pin[index] = pin[index];
        }
    }

    /**
     * PIN入力用のクリア.
     */
    public void clearPin() {
        // Overwrites every byte with 0 before dropping the reference, so the PIN does not stay
        // readable in the discarded array.
        if (this.pin != null) {
            for (int index = 0; index < this.pin.length; index++) {
                this.pin[index] = 0;
            }
            this.pin = null;
        }
    }

    /**
     * トランザクションIDを取得.
     * @return トランザクションID
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * トランザクションIDをセット.
     * @param tid トランザクションID
     */
    public void setTransactionId(String tid) {
        this.transactionId = tid;
    }

    /**
     * TDPデータを取得.
     * @return TDPデータ
     */
    public byte[] getTdpData() {
        return tdpData;
    }

    /**
     * TDPデータをセット.
     * @param tdp トランザクションデータ
     */
    public void setTdpData(byte[] tdp) {
        // Same copy rule as setPin: the earlier data is zeroed first and tdp must not be null.
        clearTdpData();
        this.tdpData = new byte[tdp.length];
        for (int index = 0; index < tdp.length; index++) {
            this.tdpData[index] = tdp[index];
        }
    }

    /**
     * TDPデータをクリア.
     */
    public void clearTdpData() {
        // Zeroes the bytes before nulling the field, as clearPin does.
        if (this.tdpData != null) {
            for (int index = 0; index < this.tdpData.length; index++) {
                tdpData[index] = 0;
            }
            this.tdpData = null;
        }
    }

    /**
     * TS認証情報（トランザクションID、TDPデータ）をクリア.
     */
    public void clearTsInfo() {
        // Clears the transaction ID and zeroes the TDP data together, so isExistTsInfo returns
        // false afterwards.
        setTransactionId(null);
        clearTdpData();
    }

    /**
     * TS認証情報を保持しているか確認.
     * @return true:情報あり false:情報なし
     */
    public boolean isExistTsInfo() {
        boolean result = false;

        // True only when both parts are present: a transactionId that SecurityUtils.isNullOrEmpty
        // rejects as empty makes it false, and so does a null or zero-length tdpData.
        if(!SecurityUtils.isNullOrEmpty(transactionId) && tdpData != null && tdpData.length > 0) {
            result = true;
        }

        return result;
    }

    /**
     * OtpTimer入替.
     * @param timer タイマ
     */
    public void setOtpTimer(Timer timer) {
        // Only swaps the reference; this method does not cancel the Timer it replaces.
        this.otpTimer = timer;
    }

    /**
     * OtpTimerを取得.
     * @return otpTimer タイマ
     */
    public Timer getOtpTimer() {
        return otpTimer;
    }

    /** OtpTimer. */
    private Timer otpTimer;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isAppliLockAuth(){
        // Stored as a primitive boolean, which saveToBundle writes with putBoolean.
        return this.appliLockAuth;
    }

    public void setAppliLockAuth(boolean appliLockAuth){
        this.appliLockAuth = appliLockAuth;
    }

    public int getStateUsePhone(){
        // Starts at 0 when the application object is created, until a screen sets it.
        return this.stateUsePhone;
    }

    public void setStateUsePhone(int stateUsePhone){ this.stateUsePhone = stateUsePhone; }

    public String getInputPinNextClassName() {
        return inputPinNextClassName;
    }

    public void setInputPinNextClassName(String inputPinNextClassName) {
        this.inputPinNextClassName = inputPinNextClassName;
    }

    public String getBackClassName() {
        return backClassName;
    }

    public void setBackClassName(String backClassName) {
        this.backClassName = backClassName;
    }

    public void setSelectedTokenInfo(TokenInfo tokenInfo) {
        // The previous selected token is destroyed before the new one is stored. What is stored is
        // a copy made by copyTokenData, and a null argument leaves the field null.
        clearSelectedTokenInfo();
        this.selectedTokenInfo = copyTokenData(tokenInfo);
    }

    public TokenInfo getSelectedTokenInfo() {
        return selectedTokenInfo;
    }

    public void setUpdateTokenInfo(TokenInfo tokenInfo) {
        // Same replace-then-copy rule as setSelectedTokenInfo, for the token being updated.
        clearUpdateTokenInfo();
        this.updateTokenInfo = copyTokenData(tokenInfo);
    }

    public TokenInfo getUpdateTokenInfo() {
        return updateTokenInfo;
    }

    public void setDeleteTokenInfo(TokenInfo tokenInfo) {
        // Same replace-then-copy rule, for the token being deleted.
        clearDeleteTokenInfo();
        this.deleteTokenInfo = copyTokenData(tokenInfo);
    }

    public TokenInfo getDeleteTokenInfo() {
        return deleteTokenInfo;
    }

    public void setStartUpInfo(int startUpInfo) {
        this.startUpInfo = startUpInfo;
    }

    public int getStartUpInfo() {
        return this.startUpInfo;
    }

    /** アプリロック認証フラグ */
    private boolean appliLockAuth;

    public void setOtpActivityFirstViewTime(Date otpActivityFirstViewTime) {
        this.otpActivityFirstViewTime = otpActivityFirstViewTime;
    }

    public Date getOtpActivityFirstViewTime() {
        return otpActivityFirstViewTime;
    }

    public byte[] getXmlCipherKey() {
        return xmlCipherKey;
    }

    public void setXmlCipherKey(byte[] key) {
        // Stores a private copy after zeroing the old key. This key is never written to the
        // Bundle, because saveToBundle skips it by name.
        clearXmlCipherKey();
        xmlCipherKey = new byte[key.length];
        for(int i = 0;i < key.length;i++) {
            xmlCipherKey[i] = key[i];
        }
    }

    public void clearXmlCipherKey() {
        // Zeroes every byte before dropping the reference.
        if(xmlCipherKey != null) {
            for(int i = 0;i < xmlCipherKey.length;i++) {
                xmlCipherKey[i] = 0;
            }
            xmlCipherKey = null;
        }
    }

    public byte[] getDbCipherKey() {
        return dbCipherKey;
    }

    public void setDbCipherKey(byte[] key) {
        // Same copy-after-zeroing rule as the XML key, and also skipped by saveToBundle.
        clearDbCipherKey();
        dbCipherKey = new byte[key.length];
        for(int i = 0;i < key.length;i++) {
            dbCipherKey[i] = key[i];
        }
    }

    public void clearDbCipherKey() {
        if(dbCipherKey != null) {
            for(int i = 0;i < dbCipherKey.length;i++) {
                dbCipherKey[i] = 0;
            }
            dbCipherKey = null;
        }
    }


    public byte[] getTsCipherKey() {
        return tsCipherKey;
    }

    public void setTsCipherKey(byte[] key) {
        // Same copy-after-zeroing rule, and also kept out of the Bundle.
        clearTsCipherKey();

        tsCipherKey = new byte[key.length];
        for(int i = 0;i < key.length;i++) {
            tsCipherKey[i] = key[i];
        }
    }

    public void clearTsCipherKey() {
        // Zeroes the TS key bytes, then drops the reference.
        if(tsCipherKey != null) {
            for(int i = 0;i < tsCipherKey.length;i++) {
                tsCipherKey[i] = 0;
            }
            tsCipherKey = null;
        }
    }

    public void setRegisteredTokenCount(int registeredTokenCount) {this.registeredTokenCount = registeredTokenCount;}

    public int getRegisteredTokenCount() {return this.registeredTokenCount;}

    public void setPinInputNextScreenId(String screenId) {
        this.pinInputNextScreenId = screenId;
    }

    public String getPinInputNextScreenId() {
        return this.pinInputNextScreenId;
    }

    /**
     * トークン情報の複製を作成する.
     * <p>取得に失敗した項目は初期値のまま設定する</p>
     * @param src 複製元のトークン情報
     * @return 複製したトークン情報（引数がnullの場合はnull）
     */
    public TokenInfo copyTokenData(TokenInfo src) {
        // Returns null for null input, and the other fields of ret stay unset in that case.
        TokenInfo ret = null;

        if(src != null) {
            ret = new TokenInfo();

            Long id = null;
            // Each getter is read inside its own try, so one failing read leaves only that value
            // at its default and the copy goes on.
            try {
                id = src.getId();
            } catch (Exception e) {}

            char[] serviceId = null;
            try {
                // Arrays and Dates are cloned so the copy has its own instances. A null result
                // from the getter throws NullPointerException at clone, which is caught, so the
                // copied value stays null.
                serviceId = src.getServiceId().clone();
            } catch (Exception e) {}

            String name = null;
            try {
                name = src.getName();
            } catch (Exception e) {}

            String pinMode = null;
            try {
                pinMode = src.getPinMode();
            } catch (Exception e) {}

            char[] ctf = null;
            try {
                ctf = src.getCtf().clone();
            } catch (Exception e) {}

            Date expirationDate = null;
            try {
                // For example, a token with no expiration date gives null from getExpirationDate.
                // The clone call then fails, and the copy gets a null expirationDate.
                expirationDate = (Date)src.getExpirationDate().clone();
            } catch (Exception e) {}

            String ctfFlag = null;
            try {
                ctfFlag = src.getCtfFlg();
            } catch (Exception e) {}

            String resyncAuthFlag = null;
            try {
                resyncAuthFlag = src.getResynchAuthFlg();
            } catch (Exception e) {}

            String serialNumber = null;
            try {
                serialNumber = src.getSerialNumber();
            } catch (Exception e) {}

            Date ctfUpdateCheckStartDate = null;
            try {
                ctfUpdateCheckStartDate = (Date)src.getCtfUpdateCheckStartDate().clone();
            } catch (Exception e) {}

            // Defaults to true, so a token whose flag cannot be read is copied as marked broken.
            boolean brokenDataFlag = true;
            try {
                brokenDataFlag = src.getBrokenDataFlg();
            } catch (Exception e) {}

            Date beginDate = null;
            try {
                beginDate = (Date)src.getBeginDate().clone();
            } catch (Exception e) {}

            String provideAuthMode = null;
            try {
                provideAuthMode = src.getProvideAuthMode();
            } catch (Exception e) {}

            String useAuthMode = null;
            try {
                useAuthMode = src.getUseAuthMode();
            } catch (Exception e) {}

            Date messageDisplayDate = null;
            try {
                messageDisplayDate = (Date)src.getMessageDisplayDate().clone();
            } catch (Exception e) {}

            char[] rsats = null;
            try {
                rsats = src.getRsats().clone();
            } catch (Exception e) {}

            String deviceId = null;
            try {
                deviceId = src.getDeviceId();
            } catch (Exception e) {}

            String customName = null;
            try {
                customName = src.getCustomName();
            } catch (Exception e) {}

            String rasUrl = null;
            try {
                rasUrl = src.getRasUrl();
            } catch (Exception e) {}

            String imgUrl = null;
            try {
                imgUrl = src.getImgUrl();
            } catch (Exception e) {}

            String rasUrlDR = null;
            try {
                rasUrlDR = src.getRasUrlDR();
            } catch (Exception e){}

            String imgUrlDR = null;
            try {
                imgUrlDR = src.getImgUrlDR();
            } catch (Exception e){}

            String drFlgUrl = null;
            try {
                drFlgUrl = src.getDRFlgUrl();
            } catch (Exception e){}

            UiInfo uiInfo = null;
            try {
                // UiInfo and every value below it are copied by reference, not cloned, so the copy
                // shares these objects with the source token.
                uiInfo = src.getUiInfo();
            } catch (Exception e) {}

            List<PictureInfo> picList = null;
            try {
                // The picture list is shared, so blanking pictures in saveToBundle also changes
                // the PictureInfo objects held by the source token.
                picList = src.getPicList();
            } catch (Exception e) {}

            //問い合わせ情報
            InquiryInfo inquiry = null;
            try {
                inquiry = src.getInquiryInfo();
            } catch (Exception e) {}

            //バイオトークン情報
            BiometricsInfo biometricsInfo = null;
            try {
                biometricsInfo = src.getBiometricsInfo();
            } catch (Exception e) {}

            //バイオサービス情報
            BiometricsServiceInfo biometricsServiceInfo = null;
            try {
                biometricsServiceInfo = src.getBiometricsServiceInfo();
            } catch (Exception e) {}

            //カスタムメッセージ情報
            List<CustomMessageInfo> customMessageList = null;
            try {
                customMessageList = src.getCustomMessageList();
            } catch (Exception e) {}

            // The setters are called outside any try, so failures here are not caught as the reads
            // above are.
            ret.setId(id);
            ret.setServiceId(serviceId);
            ret.setName(name);
            ret.setPinMode(pinMode);
            ret.setCtf(ctf);

            ret.setExpirationDate(expirationDate);
            ret.setCtfFlg(ctfFlag);
            ret.setResynchAuthFlg(resyncAuthFlag);
            ret.setSerialNumber(serialNumber);
            ret.setCtfUpdateCheckStartDate(ctfUpdateCheckStartDate);
            ret.setBrokenDataFlg(brokenDataFlag);
            ret.setBeginDate(beginDate);
            ret.setProvideAuthMode(provideAuthMode);
            ret.setUseAuthMode(useAuthMode);
            ret.setMessageDisplayDate(messageDisplayDate);
            ret.setRsats(rsats);
            ret.setDeviceId(deviceId);
            ret.setCustomName(customName);
            ret.setRasUrl(rasUrl);
            ret.setImgUrl(imgUrl);
            ret.setRasUrlDR(rasUrlDR);
            ret.setImgUrlDR(imgUrlDR);
            ret.setDRFlgUrl(drFlgUrl);
            ret.setUiInfo(uiInfo);
            ret.setPicList(picList);
            ret.setInquiryInfo(inquiry);
            ret.setBiometricsInfo(biometricsInfo);
            ret.setBiometricsServiceInfo(biometricsServiceInfo);
            ret.setCustomMessageList(customMessageList);
        }

        return ret;
    }

    public void clearSelectedTokenInfo() {
        // Calls destroy on the old token before dropping the reference.
        if(this.selectedTokenInfo != null) {
            this.selectedTokenInfo.destroy();
            this.selectedTokenInfo = null;
        }
    }

    public void clearUpdateTokenInfo() {
        // Destroys the old update token before dropping it, like clearSelectedTokenInfo.
        if(this.updateTokenInfo != null) {
            this.updateTokenInfo.destroy();
            this.updateTokenInfo = null;
        }
    }

    public void clearDeleteTokenInfo() {
        // Destroys the old delete token in the same way.
        if(this.deleteTokenInfo != null) {
            this.deleteTokenInfo.destroy();
            this.deleteTokenInfo = null;
        }
    }

    public void setUserId(char[] userId) {
        // Zeroes the old ID first, then copies. userId must not be null, because its length is
        // read.
        clearUserId();
        this.userId = new char[userId.length];
        for(int i = 0;i < userId.length;i++) {
            this.userId[i] = userId[i];
        }
    }

    public char[] getUserId_2() {
        return userId;
    }

    public void setServiceId(char[] serviceId) {
        // Same copy rule as setUserId; serviceId must not be null.
        clearServiceId();
        this.serviceId = new char[serviceId.length];
        for(int i = 0;i < serviceId.length;i++) {
            this.serviceId[i] = serviceId[i];
        }
    }

    public char[] getServiceId() {
        return serviceId;
    }

    /**
     * サービスID、ユーザID、PIN、TDPデータをクリアする.
     */
    public void clearAllMemory() {
        // Clears only these four values. The transaction ID, the three cipher keys and the stored
        // tokens are left as they are.
        this.clearServiceId();
        this.clearUserId();
        this.clearPin();
        this.clearTdpData();
    }

    public void clearUserId() {
        if(this.userId != null) {
            // Overwrites each char with 0 before dropping the array.
            for(int i = 0;i < this.userId.length;i++) {
                this.userId[i] = 0;
            }

            this.userId = null;
        }
    }

    public void clearServiceId() {
        if(this.serviceId != null) {
            for(int i = 0;i < this.serviceId.length;i++) {
                // '\0' is the char value 0, so this wipes the array in the same way clearUserId
                // does.
                this.serviceId[i] = '\0';
            }

            this.serviceId = null;
        }
    }


}
