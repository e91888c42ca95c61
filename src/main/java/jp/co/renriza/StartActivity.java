/*
 * Runs the app's startup checks and then decides which screen to open for an icon tap, a mail link
 * or a push launch. The data-version chain (init, judgeVersion, initialize, judgeDataMigration,
 * doDataMigration, updateDataVersion, deleteMigrationData, updateDeletedMigrationDataVersion)
 * calls itself back and forth until the stored versions agree. judgeCommonData then checks the
 * local cipher data and reconciles the database token list with the SecurID library, recording the
 * outcome through settingResult in resultCode and resultMessage. Any error path instead goes
 * through settingError, which sets errorShown, and every launch path checks that flag after init
 * and judgeCommonData before it reads resultCode. When the privacy policy has not been accepted,
 * the flow stops and is resumed from onActivityResult using privacyPolicyStep.
 */
package jp.co.renriza;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import app.security.util.SecurityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.biometrics.OtpAuthenticator;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.TabActivity;
import jp.co.renriza.common.TokenInfoValidator;
import jp.co.renriza.common.VersionMigration;
import jp.co.renriza.utils.CipherUtils;
import jp.co.renriza.utils.FileUtils;
import jp.co.renriza.utils.TokenDataHelper;

/**
 * privacyPolicyStep, suppressResult and paused are used below but not declared in this class; they
 * come from BaseActivity along with showErrorActivity, showPrivacyPolicy and getAppObj.
 */
public class StartActivity extends BaseActivity {
    
    /** アプリケーションのバージョン */
    private String appVersion;
    
    /** データのバージョン */
    private String dataVersion;

    /** マイグレーションデータを削除したバージョン */
    private String previousVersion;

    /** CTFを再インポートしたかどうか */
    private boolean ctfReimported = false;

    /** エラー発信済のフラグ */
    private boolean errorShown = false;

    /** アイコンタップによる起動処理のフラグ */
    private boolean iconTapFallback = false;

    /** 判定結果 */
    public String resultCode;

    /** 判定結果エラーメッセージ */
    private String resultMessage;

    /** 全トークン情報のリスト */
    public List<TokenInfo> tokenInfoList;
    /** メールURLによる起動時のパラメータ */
    private String mailParam = null;

    /** プッシュによる起動時のサービスID */
    private String pushServiceId = null;

    /** プッシュによる起動時のシリアル番号 */
    private String pushSerialNumber = null;

    /** 起動処理対象のトークン情報 */
    TokenInfo targetTokenInfo;

    /** プッシュ起動時のOTP要求処理 */
    private OtpAuthenticator pinHelper = null;

    /** READ_PHONE_STATE許可の要求済みフラグ */
    private boolean permissionRequested = false;

    /** READ_PHONE_STATE許可要求前のRationale表示要否 */
    private boolean wasPhonePermissionRationale;

    /** READ_PHONE_STATE許可要求後のRationale表示要否 */
    private boolean isPhonePermissionRationale;

    /**
     * 当クラス固有の初期処理を行う。
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setTitleName(null);
        Intent intent = getIntent();
        // With no intent there is no launch type to route, so the error screen is shown directly
        // through the base class; errorShown stays false on this path.
        if (intent == null) {
            // 異常系エラー
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false,
                    false, true, true);
            return;
        }
        String action = intent.getAction();
        // A failure to read the stored data version is treated as unrecoverable; the
        // selected-token and PIN data are cleared before the error screen so nothing from a
        // previous session survives.
        try {
            // データのバージョンを取得
            dataVersion = TokenDataHelper.getDataVersion();
        } catch (Exception e) {
            // 異常系エラー
            TokenDataHelper.clearSelectedAndPinData();
            showErrorActivity(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        // The READ_PHONE_STATE path runs only when no data version is stored yet but the legacy
        // version file exists in the app data directory; fresh installs without that file and
        // installs with a stored version go straight to start().
        if (SecurityUtils.isNullOrEmpty(dataVersion)) {
            // データのバージョンがnull又は空文字の場合
            File sVersion = new File(getApplicationInfo().dataDir + File.separator + "8.dat");
            if (sVersion.exists() && !sVersion.isDirectory()) {
                // バージョンファイルが存在する場合は実行権限の確認を行う
                permissionRequested = false;
                checkPermission();
                return;
            }
        }
        start();
    }

    /**
     * onNewIntent：アプリが起動中にインテントを受信した場合の処理
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() still returns the intent this activity was created with, because no
        // setIntent call is made here; a pending mail-link launch is therefore replayed in
        // preference to a later non-mail intent.
        if (isStartMailUri(getIntent()) && !isStartMailUri(intent)) {
            // 常にメールURLの場合を優先して対応
            start(getIntent());
        } else {
            start(intent);
        }
    }

    /**
     * onResume：アプリが再開した場合の処理
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The decrypted token list is wiped on every resume so it never outlives the check that
        // loaded it; an OTP request cancelled in onPause is resumed here.
        deleteTokenInfoList();
        if (pinHelper != null) {
            pinHelper.resumeRequest();
        }
    }

    /**
     * onPause：アプリが停止した場合の処理
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = false;
        if (pinHelper != null) {
            // Pairs with resumeRequest in onResume; pinHelper is non-null only after a push launch
            // started an OTP request.
            pinHelper.cancelRequest();
        }
    }

    /**
     * バックキーを無効にする
     */
    @Override
    protected void btnBackHardkeyPressed() {
    }

    /**
     * onActivityResult プライバシーポリシー確認画面からの結果を受け取る
     * @param requestCode 要求したリクエストのコード
     * @param resultCode 返答されたリザルトコード
     * @param data 戻り値として渡されたインテントデータ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        suppressResult = true;
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 is the privacy policy screen. Result 101 continues the flow that was
        // waiting for acceptance, chosen by privacyPolicyStep: for example startMailUri stores
        // step 3 through showPrivacyPolicy(3), so acceptance lands in
        // startMailUriAfterCheckPrivacyPolicy. Result 999 ends the app, and any other result code
        // is ignored.
        if (requestCode == 11) {
            if (resultCode == 101) {
                switch (privacyPolicyStep) {
                case 1:
                    // 通常起動
                    startIconTap();
                    break;
                case 2:
                    // アイコンタップ
                    startIconTapAfterCheckPrivacyPolicy();
                    break;
                case 3:
                    // メールURL
                    startMailUriAfterCheckPrivacyPolicy();
                    break;
                case 4:
                    // プッシュ
                    startPushAfterCheckPrivacyPolicy();
                    break;
                case 5:
                    // トークン削除確認
                    showDeleteTokenConfOnResume();
                    break;
                case 6:
                    // トークン更新確認
                    showUpdateExpiredConfOnResume();
                    break;
                default:
                    // 正常に分岐されない異常系エラー
                    settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                    break;
                }
            } else if (resultCode == 999) {
                // アプリ終了
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OTP_B_FINISH"));
                finish();
            }
        }
    }

    /**
     * RuntimePermissionの許可有無の結果を受け取る
     * @param  requestCode 要求したリクエストのコード
     * @param  permissions リクエストしたパーミッションリスト
     * @param  grantResults 許可の有無を表す配列
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 comes from onError (READ_PHONE_STATE) and code 1 from checkNotificationPermission
        // (POST_NOTIFICATIONS).
        if (requestCode == 0) {
            // READ_PHONE_STATE
            permissionRequested = false;
            // An empty result means the request was interrupted without an answer; because
            // permissionRequested was just reset, checkPermission asks again rather than
            // finishing.
            if (grantResults.length == 0) {
                checkPermission();
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // ユーザ許可が得られた場合、起動処理を行う
                start();
                return;
            }
            // ユーザ許可が得られなかった場合
            isPhonePermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
            if (wasPhonePermissionRationale == false && isPhonePermissionRationale == false) {
                // ユーザ許可未取得/再表示無効 → 実行権限許可誘導ダイアログ表示
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.FORMS00_MSG7);
                // 端末の設定画面を起動
                builder.setPositiveButton(R.string.SETTINGS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // システムの設定画面へ遷移
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finishApp();
                    }
                });
                builder.setNegativeButton(R.string.CANCEL_BUTTON, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishApp();
                    }
                });
                AlertDialog warningDialog = builder.create();
                // The dialog cannot be dismissed by back or outside touches, so one of the two
                // buttons always decides between settings and exit.
                warningDialog.setCancelable(false);
                warningDialog.setCanceledOnTouchOutside(false);
                warningDialog.show();
            } else {
                // 上記以外の場合はアプリを終了
                finishApp();
            }
        } else if (requestCode == 1) {
            // POST_NOTIFICATIONS
            if (grantResults.length == 0) {
                return;
            }
            start(getIntent());
        }
    }

    /**
     * check to notification permission
     * @return boolean
     */
    private boolean checkNotificationPermission() {
        // The request is made only on API 33 and above when the permission is not yet granted;
        // returning true makes start() stop and wait for onRequestPermissionsResult with code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                &&  ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS)
                                                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                    1);
            return true;
        }

        return false;
    }

    /**
     * readPhoneState Check
     */
    private void checkPermission() {
        // The rationale state is captured before any request so onRequestPermissionsResult can
        // compare it with the state after the user answers.
        wasPhonePermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
        // Any state other than PERMISSION_DENIED, which in practice means granted, lets startup
        // continue.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_DENIED) {
            // 拒否されていない場合は起動処理を行う
            start();
        } else {
            onError();
        }
    }

    /**
     * マイグレーションデータの削除を行う
     */
    private void deleteMigrationData() {
        // Both versions are re-read from storage because the callers have just rewritten them.
        // Example: with data version X and deleted-migration version Y, a known Y has its
        // migration data cleared, X is saved as the new deleted-migration version, and
        // judgeVersion then sees the two equal, which ends the recursion.
        this.previousVersion = TokenDataHelper.getDeletedMigrationDataVersion();
        this.dataVersion = TokenDataHelper.getDataVersion();
        if (this.dataVersion.equals(this.previousVersion)) {
            // バージョン番号の比較(削除済)
            judgeVersion();
        } else if (VersionMigration.isVersionKnown(this.previousVersion)) {
            // A failed cleanup stops the chain with the generic error; the deleted-migration
            // version is left unchanged, so the cleanup is attempted again on the next launch.
            if (!VersionMigration.clearMigrationData(getApplicationContext(), this.previousVersion)) {
                // 異常系エラー
                settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                return;
            }
            // Both this branch and the unknown-version branch record the current data version,
            // which routes back into judgeVersion through updateDeletedMigrationDataVersion.
            updateDeletedMigrationDataVersion(this.dataVersion);
        } else {
            updateDeletedMigrationDataVersion(this.dataVersion);
        }
    }

    /**
     * トークンデータリストから復号した痕跡を消す
     */
    private void deleteTokenInfoList() {
        // データ削除
        if (tokenInfoList != null && tokenInfoList.size() != 0) {
            // Called from onResume, settingResult and settingError; each entry's destroy() runs
            // before the list is emptied, and a null or empty list is left untouched.
            for (int j = 0; j < tokenInfoList.size(); j++) {
                tokenInfoList.get(j).destroy();
            }
            tokenInfoList.clear();
        }
    }

    /**
     * アプリケーションのバージョンを取得し、バージョン番号の比較を行う
     */
    private void init() {
        // An empty application version stops everything through settingError, which sets
        // errorShown; every caller of init checks that flag before continuing.
        appVersion = getAppObj().getAppVersion();
        if (SecurityUtils.isNullOrEmpty(appVersion)) {
            // 異常系エラー
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        judgeVersion();
    }

    /**
     * judgeVersion バージョン番号の比較
     */
    private void judgeVersion() {
        // Decision table: no data version leads to initialize; a recorded deleted-migration
        // version that differs from the data version leads to opening the database and
        // deleteMigrationData; equal versions that also match the app version finish startup here;
        // every other case goes to judgeDataMigration.
        this.dataVersion = TokenDataHelper.getDataVersion();
        this.previousVersion = TokenDataHelper.getDeletedMigrationDataVersion();
        if (SecurityUtils.isNullOrEmpty(this.dataVersion)) {
            // データのバージョンがnull又は空文字の場合は初期化処理を行う
            initialize();
            return;
        } else if (!SecurityUtils.isNullOrEmpty(this.previousVersion)) {
            // マイグレーションデータを削除済の場合の処理を行う
            if (this.dataVersion.equals(this.previousVersion)) {
                // データのマイグレーション後の場合
                if (this.dataVersion.equals(this.appVersion)) {
                    // データのバージョンが最新のバージョンの場合は、アプリケーションで必要な情報をセットする
                    try {
                        // The database is opened only on the finished path, so later token reads
                        // in judgeCommonData rely on this call having succeeded.
                        TokenDataHelper.openDatabase();
                    } catch (OtpException e) {
                        // 異常系エラー
                        settingError(
                                getString(R.string.SEH_ET6_A999), null, false,
                                false, true, true);
                        return;
                    }
                    // 端末のトークンを取得して保存する
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            InstanceIdResult result = task.getResult();
                            String newToken = result.getToken();
                            TokenDataHelper.saveDeviceId(newToken);
                        }
                    });
                    // 残っているrsatsファイルを削除する
                    File dir = new File(getApplicationInfo().dataDir);
                    // Only the top level of the app data directory is scanned, and the pattern has
                    // to match the whole file name, so a file named a.rsats matches but
                    // a.rsats.bak does not. Deletion failures are ignored because the files are
                    // only cleaned up opportunistically.
                    ArrayList<String> pathList = searchFiles(dir.getPath(), ".*\\.rsats", false);
                    for (String path : pathList) {
                        try {
                            FileUtils.deleteFile(path);
                        } catch (OtpException e) {
                            // 削除できなくても無視する
                        }
                    }
                    // This return is the normal end of the version chain; every other branch
                    // eventually re-enters judgeVersion until this branch is reached or an error
                    // is raised.
                    return;
                }
            } else {
                // データベースを開き、マイグレーションデータを削除する
                try {
                    TokenDataHelper.openDatabase();
                } catch (OtpException e) {
                    // 異常系エラー
                    settingError(
                            getString(R.string.SEH_ET6_A999), null, false,
                            false, true, true);
                    return;
                }
                deleteMigrationData();
                return;
            }
        }
        judgeDataMigration();
    }

    /**
     * initialize 初期化処理
     */
    private void initialize() {
        // The legacy version file decides how much is reset: content "2.3.0" followed by a newline
        // trims to "2.3.0" and keeps older data through resetDatabaseForAfterServiceId, while a
        // missing file, a directory, a read error or any other version performs a full reset.
        FileInputStream fis = null;
        FileChannel fc = null;
        // true:データベースをリセットする場合
        // false:データベースをリセットしない場合
        boolean isInitializeDB = true;
        try {
            File verFile = FileUtils.getFile(getApplicationInfo().dataDir + File.separator + "8.dat");
            if (verFile.exists() == false || verFile.isDirectory()) {
                throw new OtpException();
            }
            fis = new FileInputStream(verFile);
            fc = fis.getChannel();
            // The whole file is mapped read-only and copied into a byte array sized by casting the
            // channel size to int; the text is then decoded as UTF-8 and trimmed.
            MappedByteBuffer dmap = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            byte[] bytes = new byte[(int) fc.size()];
            dmap.get(bytes);
            String outVersion = new String(bytes,"UTF-8").trim();
            if (("2.2.0".equals(outVersion))
                    || ("2.3.0".equals(outVersion))) {
                isInitializeDB = false;
            }
        } catch (OtpException e) {
            isInitializeDB = true;
        }
        catch (FileNotFoundException e) {
            isInitializeDB = true;
        }
        catch (IOException e) {
            isInitializeDB = true;
        }
        finally {
            // Close errors are ignored because the version has already been read or defaulted; the
            // stream and its channel are both closed.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
            }
        }
        try {
            if (isInitializeDB) {
                // データベースのリセット
                TokenDataHelper.resetAllData();
            } else {
                // 旧バージョンのデータを残したデータベースのリセット
                TokenDataHelper.resetDatabaseForAfterServiceId();
            }
        } catch (OtpException e) {
            // 異常系エラー
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        // ローカルストレージへのバイナリデータ(ランダムな半角英数32桁)を生成・保存する
        TokenDataHelper.saveString01(getRandomString(32));
        // ローカルストレージへのバイナリデータ(cipher00)を生成・保存する
        String binData = null;
        try {
            // The encrypted check data is stored as String00; judgeCommonData later runs
            // CipherUtils.checkCipherKey and reports A804 when that check fails.
            binData = CipherUtils.encrypt(CipherUtils.getByteDataForCheckCipherKey());
        } catch (OtpException e1) {
            // 異常系エラー
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        TokenDataHelper.saveString00(binData);
        // After a fresh initialization the flow continues with judgeDataMigration using the
        // version that was read at the start of judgeVersion.
        judgeDataMigration();
    }

    /**
     * ランダムなcount桁の半角英数字を生成する
     * @param count
     * @return
     */
    private String getRandomString(int count){
        // 暗号論的に安全な乱数を生成する
        SecureRandom rand = new SecureRandom();
        // 文字一覧を元に文字列のランダムな箇所を選出⇒連結
        String strBuf  = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // Each character is drawn uniformly from the 62 letters and digits above by SecureRandom,
        // so count 32 yields 32 characters; a count of zero or less yields an empty string.
        StringBuilder buf = new StringBuilder();
        for(int i=0;i<count;i++) {
            int index = rand.nextInt(strBuf.length());
            char str = strBuf.charAt(index);
            buf.append(str);
        }
        return buf.toString();
    }

    /**
     * judgeDataMigration データバージョンによるマイグレーション実施判定
     */
    private void judgeDataMigration() {
        // Versions that VersionMigration supports are migrated first; any other version only has
        // its stored version number resolved and saved.
        if (VersionMigration.isVersionSupported(this.dataVersion)) {
            doDataMigration();
        } else {
            updateDataVersion();
        }
    }

    /**
     * doDataMigration データのマイグレーション処理
     */
    private void doDataMigration() {
        try {
            // Result 0 only updates the version; 1 and 2 also create the user-ID table and record
            // the old data version as migrated; 3 reports a data-migration error with detail A920;
            // any other value or an exception gives the generic error.
            int result = VersionMigration.runMigration(getApplicationContext(), this.dataVersion);
            if (result == 0) {
                updateDataVersion();
            } else if (result == 1 || result == 2) {
                // マイグレーションが終わったことの保持
                TokenDataHelper.createUserIdsManagementTable();
                // This stores the pre-migration version as the deleted-migration version;
                // updateDataVersion then saves the resolved new version, so deleteMigrationData
                // sees two different values and clears the old version's migration data if
                // VersionMigration knows that version.
                TokenDataHelper.saveDeletedMigrationDataVersion(this.dataVersion);
                updateDataVersion();
            } else if (result == 3) {
                ArrayList<String> errorParams = new ArrayList<String>();
                errorParams.add(getString(R.string.DATA_MIGRATION));
                errorParams.add("A920");
                settingError(getString(R.string.SEH_ET1_A001), errorParams, false, false, true, true);
            } else {
                // 異常系エラー
                settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            }
        } catch (OtpException e) {
            // 異常系エラー
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
        }
    }

    /**
     * データバージョンの更新
     */
    private void updateDataVersion() {
        // The version returned by VersionMigration.resolveVersion is saved before
        // deleteMigrationData compares it with the last deleted-migration version.
        String versionData = VersionMigration.resolveVersion(getApplicationContext(), this.dataVersion);
        TokenDataHelper.saveDataVersion(versionData);
        deleteMigrationData();
    }

    /**
     * マイグレーションデータを削除したバージョンの更新
     * @param version
     */
    private void updateDeletedMigrationDataVersion(String version) {
        // Saving the deleted-migration version and then re-entering judgeVersion is what lets the
        // comparison in judgeVersion find two equal versions on the next pass.
        TokenDataHelper.saveDeletedMigrationDataVersion(version);
        judgeVersion();
    }

    /**
     * 起動処理を開始する
     */
    private void start() {
        // When a notification permission request is pending, startup stops here and resumes from
        // onRequestPermissionsResult with code 1 through start(getIntent()).
        if (checkNotificationPermission()) {
            return;
        }

        Intent intent = getIntent();
        start(intent);
    }

    /**
     * インテントの内容に応じて起動処理を振り分ける
     */
    private void start(Intent intent) {
        String action = intent.getAction();
        // The push flag takes priority over a mail link, and anything else is an icon tap; only
        // the icon-tap branch resets the start state here, because startPush and startMailUri
        // reset it themselves.
        boolean flgPush = intent.getBooleanExtra("pushStartFlg", false);
        if (flgPush) {
            //Push
            String pushMessage = intent.getStringExtra("pushMessage");
            startPush(pushMessage);
        } else if (isStartMailUri(intent)) {
            //Mail:URL
            Uri uri = intent.getData();
            startMailUri(uri);
        } else {
            //Normal:アイコンタップ
            resetStartState();
            startIconTap();
        }
    }

    /**
     * onError：READ_PHONE_STATEが許可されていない場合の処理
     */
    public void onError() {
        // The first denial triggers one permission request; a second call before
        // onRequestPermissionsResult resets the flag ends the app.
        if (!permissionRequested) {
            permissionRequested = true;
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, 0);
        } else {
            finishApp();
        }
    }

    /**
     * アプリを終了する。
     */
    private void finishApp() {
        // Clears the app-lock authentication and broadcasts the finish signal; this activity
        // relies on that broadcast rather than calling finish() itself.
        MyApplication appObj = getAppObj();
        appObj.setAppliLockAuth(false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OTP_B_FINISH"));
    }

    private boolean isStartMailUri(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        // Only ACTION_VIEW intents count as mail links, and an intent relaunched from recent tasks
        // is rejected so reopening the app from history does not replay an old link.
        if (!Intent.ACTION_VIEW.equals(action)) {
            return false;
        }
        // 履歴から起動された場合は、処理しない
        int flags = intent.getFlags();
        return (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }

    /**
     * judgeCommonData 共通マスタデータの読み込みを行う
     */
    private void judgeCommonData() {
        // CTF再インポート無効化
        ctfReimported = false;
        // CIPHER KEY チェック処理
        if (32 != TokenDataHelper.getString01().length()) {
            // ローカルストレージに保持している
            // ランダムなキー生成のためのテキストが不正の場合
            settingResult("3", "A802");
        } else if (CipherUtils.checkCipherKey() == false) {
            // ランダムなキー生成のためのテキストによるチェックに失敗した場合
            settingResult("3", "A804");
        } else {
            // This step is reached only when String01 has exactly 32 characters and the cipher
            // check passes; otherwise result code 3 with A802 or A804 is recorded for the caller.
            // ctfReimported is cleared on each run, so reimportCtf can rebuild the library at most
            // once per check.
            judgeDataIntegrity();
        }
    }

    /**
     * 管理情報テーブルに登録されているデータの整合性チェックを行う
     */
    private void judgeDataIntegrity() {
        // 生体認証ログイン可能回数の取得
        BiometricsLimitInfo biometricsLimitInfo = null;
        try {
            // The biometrics limit is pushed into the application object first; if the management
            // table cannot be read, result code 4 is recorded and the token checks are skipped.
            biometricsLimitInfo = TokenDataHelper.getBiometricsLimitInfo();
            getAppObj().setBiometricsLimitInfo(biometricsLimitInfo);
        } catch (OtpException e) {
            // 管理情報テーブルからデータを取得できなかった場合
            settingResult("4", "");
            return;
        }
        try {
            // TokenInfoリストの取得
            tokenInfoList = TokenDataHelper.getTokenDetailList();
        } catch (OtpException e) {
            // 管理情報テーブルから各トークン情報を取得できなかった場合
            settingResult("3", "A805");
            // A token list that cannot be read ends the check with result code 3 and detail A805.
            return;
        }
        // 各トークン情報のデータの整合性チェック
        if (tokenInfoList != null) {
            // トークン登録件数をAppDataに格納
            getAppObj().setRegisteredTokenCount(tokenInfoList.size());
            // Null entries are skipped, and entries already flagged broken or without an id are
            // left as they are. Valid entries pass, and invalid ones are either recovered from
            // their CTF or flagged broken at the bottom of the loop.
            for (int i = 0; i < tokenInfoList.size(); i++) {
                if (tokenInfoList.get(i) == null) {
                    continue;
                }
                if (!tokenInfoList.get(i).getBrokenDataFlg()
                        && tokenInfoList.get(i).getId() != null) {
                    if (TokenInfoValidator.isValidTokenInfo(tokenInfoList.get(i))) {
                        continue;
                    }
                    // 不正なトークン情報について、CTFから復帰できるかを判定する。
                    // CTFの末尾が"A"の場合、末尾の"A"を削除したものを他のデータと比較し、
                    // 一致するものがない場合はCTFから復帰させる処理を行う。
                    if ("0".equals(tokenInfoList.get(i).getProvideAuthMode())
                            && "0".equals(tokenInfoList.get(i).getUseAuthMode())
                            && tokenInfoList.get(i).getCtf() != null) {
                        // Recovery is tried only when both auth modes are "0" and a CTF is
                        // present. Example: if a CTF ends in "A", that last "A" is dropped, and
                        // the shortened string is imported only if no other entry's CTF equals it.
                        String ctf = new String(tokenInfoList.get(i).getCtf());
                        // "A"で終了するCTFは復帰の対象とする
                        if (ctf.endsWith("A")) {
                            ctf = ctf.substring(0, ctf.length() - 1);
                            boolean isExist = false;
                            for (int k = 0; k < tokenInfoList.size(); k++) {
                                if (i == k || tokenInfoList.get(k) == null
                                        || tokenInfoList.get(k).getCtf() == null) {
                                    continue;
                                }
                                if (ctf.equals(new String(tokenInfoList.get(k).getCtf()))) {
                                    isExist = true;
                                    break;
                                }
                            }
                            if (!isExist) {
                                try {
                                    // Before importing, every library token whose serial number is
                                    // not in the database list is deleted, so the library holds
                                    // only tokens the database knows about.
                                    AndroidSecurIDLib securIDLib = new AndroidSecurIDLib(
                                            getApplicationContext());
                                    // ライブラリに登録されているトークンの一覧を取得
                                    ArrayList<TokenMetadata> tokenMetadataList = Collections
                                            .list(securIDLib.getTokenList());
                                    if (tokenMetadataList == null) {
                                        // 異常系エラー
                                        settingError(
                                                getString(R.string.SEH_ET6_A999), null, false,
                                                false, true, true);
                                        return;
                                    }
                                    // データ内に存在しないトークンがある場合は削除する
                                    for (TokenMetadata tokenMetadata : tokenMetadataList) {
                                        String tokenSerialNo = tokenMetadata.getSerialNumber();
                                        if (SecurityUtils.isNullOrEmpty(tokenSerialNo)) {
                                            continue;
                                        }
                                        // トークン情報リスト内に、ライブラリ内のトークンシリアル番号が存在しない場合
                                        boolean isDel = true;
                                        for (TokenInfo tokenInfo : tokenInfoList) {
                                            String tokenSerialOldNo = tokenInfo.getSerialNumber();
                                            if (SecurityUtils.isNullOrEmpty(tokenSerialOldNo)) {
                                                continue;
                                            }
                                            if (tokenSerialNo.equals(tokenSerialOldNo)) {
                                                isDel = false;
                                                break;
                                            }
                                        }
                                        if (isDel) {
                                            securIDLib.deleteToken(tokenSerialNo);
                                        }

                                    }
                                    String ctfPassword = "";
                                    // On success the stored detail is re-read by id, given the new
                                    // serial and the shortened CTF, unflagged, saved and put back
                                    // in the list; continue skips the broken-flag assignment
                                    // below.
                                    String successTokenSerial = securIDLib.importTokenFromCtf(
                                            ctf, ctfPassword.getBytes("UTF-8"));
                                    TokenInfo successInfo = TokenDataHelper
                                            .getTokenDetail(tokenInfoList.get(i).getId());
                                    successInfo.setSerialNumber(successTokenSerial);
                                    successInfo.setCtf(ctf.toCharArray());
                                    // 破壊データフラグをfalseに設定する
                                    successInfo.setBrokenDataFlg(false);
                                    TokenDataHelper.saveToken(successInfo, null);
                                    tokenInfoList.set(i, successInfo);
                                    continue;
                                } catch (SecurIDLibException e) {
                                    // インポートに失敗した場合には破壊データとして処理
                                } catch (UnsupportedEncodingException e) {
                                    // インポートに失敗した場合には破壊データとして処理
                                } catch (OtpException e) {
                                    // インポートに失敗した場合には破壊データとして処理
                                }
                            }
                        }
                    }
                    // Reached for invalid entries that were not recovered, including when import
                    // or save threw one of the three caught exceptions.
                    tokenInfoList.get(i).setBrokenDataFlg(true);
                }
            }
        } else {
            reimportCtf();
        }
        // 破壊データフラグをDBへ更新する
        try {
            // Broken flags for every entry are written back to the database; a failure ends the
            // check with result code 3 and detail A806.
            for (int i = 0; i < tokenInfoList.size(); i++) {
                // 破壊データフラグの更新を行う
                TokenDataHelper.updateBrokenDataFlg(tokenInfoList.get(i).getId(),
                        tokenInfoList.get(i).getBrokenDataFlg());
            }
        } catch (OtpException e) {
            // 破壊データフラグを更新できなかった場合
            settingResult("3", "A806");
            return;
        }
        // ライブラリに存在しないトークンを再インポートし、トークンの整合性をチェック
        try {
            // An empty or missing token list in the library means nothing can be reconciled, so
            // the library is rebuilt from the database instead.
            AndroidSecurIDLib securIDLib = new AndroidSecurIDLib(this);
            ArrayList<TokenMetadata> tokenMetadataList = Collections.list(securIDLib.getTokenList());
            if (tokenMetadataList == null || tokenMetadataList.size() == 0) {
                reimportCtf();
                return;
            }
            // データ内に存在しないトークンがある場合は削除する
            for (TokenMetadata tokenMetadata : tokenMetadataList) {
                String tokenSerialNo = tokenMetadata.getSerialNumber();
                if (SecurityUtils.isNullOrEmpty(tokenSerialNo)) {
                    continue;
                }
                // トークン情報リスト内に、ライブラリ内のトークンシリアル番号が存在しない場合
                boolean isDel = true;
                for (TokenInfo tokenInfo : tokenInfoList) {
                    String tokenSerialOldNo = tokenInfo.getSerialNumber();
                    if (SecurityUtils.isNullOrEmpty(tokenSerialOldNo)) {
                        continue;
                    }
                    if (tokenSerialNo.equals(tokenSerialOldNo)) {
                        isDel = false;
                        break;
                    }
                }
                if (isDel) {
                    securIDLib.deleteToken(tokenSerialNo);
                }
            }
            // Every database token that is not broken, not expired and not already in the library
            // is imported. Mode "0" imports from the CTF, and mode "1" writes the Base64-decoded
            // rsats data to a timestamped file in the app data directory, imports it and then
            // deletes the file. Any other mode is treated as an error.
            for (TokenInfo tokenInfo : tokenInfoList) {
                // 破損ファイルについてはインポートを行わない
                if (tokenInfo.getBrokenDataFlg()) {
                    continue;
                }
                // 期限切れのユーザーデータの場合はインポートしない
                if (TokenInfo.ExpirationState.ExpirationStateExpired == TokenDataHelper.getExpirationState(tokenInfo, getResources())) {
                    continue;
                }
                // ライブラリ内に同一シリアル番号のトークンが存在する場合はインポートしない
                String serialNumber = tokenInfo.getSerialNumber();
                boolean isImported = false;
                for (TokenMetadata tokenMetadata : tokenMetadataList) {
                    if (!SecurityUtils.isNullOrEmpty(serialNumber)
                            && serialNumber.equals(tokenMetadata.getSerialNumber())) {
                        isImported = true;
                        break;
                    }
                }
                if (isImported) {
                    continue;
                }
                String successTokenSerial = "";
                if ("0".equals(tokenInfo.getUseAuthMode())) {
                    successTokenSerial = securIDLib.importTokenFromCtf(String.valueOf(tokenInfo.getCtf()),
                            new byte[0]);
                } else if ("1".equals(tokenInfo.getUseAuthMode())) {
                    // デコードする
                    byte[] rsatsBin = Base64.decode(new String(tokenInfo.getRsats()), Base64.DEFAULT);
                    // RSAtsファイルを保存する。
                    String rsatsName = SecurityUtils.getTokyoTimestampMillis() + ".rsats";
                    String rsatsPath = getApplicationInfo().dataDir + File.separator + rsatsName;
                    FileUtils.saveFile(rsatsPath, rsatsBin);
                    successTokenSerial = securIDLib.importTokenFromFile(rsatsPath, new byte[0]);
                    try {
                        FileUtils.deleteFile(rsatsPath);
                    } catch (OtpException ex) {
                        // 作成したrsatsファイルが消せなくてもここでは無視
                    }
                } else {
                    // 異常系エラー
                    settingError(
                            getString(R.string.SEH_ET6_A999), null, false,
                            false, true, true);
                    return;
                }
                // A serial mismatch removes the freshly imported token and flags the entry broken
                // in the database; the entry in tokenInfoList keeps its current flag here, unlike
                // in reimportCtf.
                if (!successTokenSerial.equals(serialNumber)) {
                    // インポートしたトークンとDBデータのシリアル番号が一致しない場合
                    securIDLib.deleteToken(successTokenSerial);
                    try {
                        // 破壊データフラグの更新を行う
                        TokenDataHelper.updateBrokenDataFlg(tokenInfo.getId(), true);
                    } catch (OtpException e) {
                        // DBの破壊データフラグの変更に失敗した場合
                        settingResult("3", "A807");
                        return;
                    }
                }
            }
            // Reached only after the loop completes without an early return; getOtpAndBrokenCheck
            // sets the final result code.
            getOtpAndBrokenCheck();
        } catch (SecurIDLibException e) {
            // SecurIdライブラリが破損している可能性がある場合
            reimportCtf();
            return;
        } catch (OtpException e) {
            // 異常系エラー
            settingError(
                    getString(R.string.SEH_ET6_A999), null, false,
                    false, true, true);
            return;
        } catch (IllegalArgumentException e) {
            // 異常系エラー
            settingError(
                    getString(R.string.SEH_ET6_A999), null, false,
                    false, true, true);
            return;
        }
    }

    /**
     * 各トークンのOTP取得を行い、破損データの有無を判定する
     */
    private void getOtpAndBrokenCheck() {
        // isAllBroken starts true and turns false as soon as any entry is flagged broken, so the
        // result is "2" when at least one token is broken and "0" when none are. Example: flags
        // [false, true] give "2", and [false, false] give "0".
        boolean isAllBroken = true;
        try {
            // An OTP is requested for each usable token only to confirm that the library can
            // produce one; the value is discarded. A library failure leads to reimportCtf, and if
            // this happens after that rebuild, the second reimportCtf call returns A812 instead of
            // looping.
            AndroidSecurIDLib securIDLib = new AndroidSecurIDLib(this);
            // DATA LIST
            for (TokenInfo tokenInfo : tokenInfoList) {
                // 破損データについてはOTPを取得しない
                if (tokenInfo.getBrokenDataFlg()) {
                    continue;
                }
                // 期限切れのユーザーデータの場合はOTPを取得しない
                if (TokenInfo.ExpirationState.ExpirationStateExpired == TokenDataHelper.getExpirationState(tokenInfo, getResources())) {
                    continue;
                }
                // OTP取得
                securIDLib.getOtp(tokenInfo.getSerialNumber(), new byte[0]).getOtp();
            }
        } catch (SecurIDLibException e) {
            // OTP取得に失敗した場合は再インポートを試みる
            reimportCtf();
            return;
        } catch (OtpException e) {
            // 異常系エラー
            settingError(
                    getString(R.string.SEH_ET6_A999), null, false,
                    false, true, true);
            return;
        }
        // 破損データの有無により判定結果を設定する
        for (TokenInfo tokenInfo : tokenInfoList) {
            if (tokenInfo.getBrokenDataFlg()) {
                isAllBroken = false;
                break;
            }
        }
        if (!isAllBroken) {
            settingResult("2", "");
        } else {
            settingResult("0", "");
        }
    }

    /**
     * SecurIDライブラリのデータベースを削除し、DB上のトークン情報を再インポートする
     */
    private void reimportCtf() {
        // 無限ループ防止
        if (ctfReimported) {
            // A second call within one judgeCommonData run ends with result code 1 and detail
            // A812, which breaks the reimportCtf and getOtpAndBrokenCheck cycle.
            settingResult("1", "A812");
            return;
        } else {
            ctfReimported = true;
            // SecurIDライブラリのデータベースファイルを削除する
            // securidDB
            // securidDB-journal
            try {
                // The parent of the files directory is the app data directory, so the library's
                // database and its journal under databases are deleted; if either deletion fails,
                // result code 3 with detail A808 is recorded.
                FileUtils.deleteFile(
                        getApplicationContext().getFilesDir().getParent() + "/databases/securidDB");
                FileUtils.deleteFile(getApplicationContext().getFilesDir().getParent()
                        + "/databases/securidDB-journal");
            } catch (OtpException e1) {
                settingResult("3", "A808");
                return;
            }
            try {
                // A new library instance works on the emptied database. Every non-broken,
                // unexpired token is imported again using the same CTF or rsats handling as
                // judgeDataIntegrity.
                AndroidSecurIDLib securIDLib = new AndroidSecurIDLib(this);
                // DATA
                // LIST
                for (TokenInfo tokenInfo : tokenInfoList) {
                    // 破損ファイルについてはインポートを行わない
                    if (tokenInfo.getBrokenDataFlg()) {
                        continue;
                    }
                    // 期限切れのユーザーデータの場合はインポートしない
                    if (TokenInfo.ExpirationState.ExpirationStateExpired == TokenDataHelper.getExpirationState(tokenInfo, getResources())) {
                        continue;
                    }
                    String successTokenSerial = "";
                    if ("0".equals(tokenInfo.getUseAuthMode())) {
                        successTokenSerial = securIDLib.importTokenFromCtf(String.valueOf(tokenInfo.getCtf()),
                                new byte[0]);
                    } else if ("1".equals(tokenInfo.getUseAuthMode())) {
                        // デコードする
                        byte[] rsatsBin = Base64.decode(new String(tokenInfo.getRsats()), Base64.DEFAULT);
                        // RSAtsファイルを保存する
                        String rsatsName = SecurityUtils.getTokyoTimestampMillis() + ".rsats";
                        String rsatsPath = getApplicationInfo().dataDir + File.separator + rsatsName;
                        FileUtils.saveFile(rsatsPath, rsatsBin);
                        successTokenSerial = securIDLib.importTokenFromFile(rsatsPath, new byte[0]);
                        try {
                            FileUtils.deleteFile(rsatsPath);
                        } catch (OtpException ex) {
                            // 作成したrsatsファイルが消せなくてもここでは無視
                        }
                    } else {
                        // 異常系エラー
                        settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                        return;
                    }
                    // An empty imported serial gives A809. A mismatched serial deletes the import
                    // (A810 if that fails) and flags the entry broken both in memory and in the
                    // database (A811 if that fails).
                    if (SecurityUtils.isNullOrEmpty(successTokenSerial)) {
                        // ユーザデータのインポートに失敗した場合
                        settingResult("1", "A809");
                        return;
                    } else if (!successTokenSerial.equals(tokenInfo.getSerialNumber())) {
                        // インポートしたトークンとDBデータのシリアル番号が一致しない場合
                        try {
                            // 登録後に一致しないものは削除する
                            securIDLib.deleteToken(successTokenSerial);
                        } catch (SecurIDLibException e) {
                            // 削除に失敗した場合
                            settingResult("1", "A810");
                            return;
                        }
                        try {
                            // 破壊データフラグの更新を行う
                            tokenInfo.setBrokenDataFlg(true);
                            TokenDataHelper.updateBrokenDataFlg(tokenInfo.getId(), true);
                        } catch (OtpException e) {
                            // DBの破壊データフラグの変更に失敗した場合
                            settingResult("3", "A811");
                            return;
                        }
                    }
                }
            } catch (SecurIDLibException e) {
                // インポートに失敗した場合
                settingResult("1", "A809");
                return;
            } catch (OtpException e) {
                // 異常系エラー
                settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                return;
            } catch (IllegalArgumentException e) {
                // 異常系エラー
                settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                return;
            }
        }
        // Reached both after a successful rebuild and after an A812, A808 or similar early path is
        // skipped; only the rebuild path falls through to this check.
        getOtpAndBrokenCheck();
    }

    /**
     * searchFiles 指定したフォルダ配下を、正規表現パターンに従って検索する
     *
     * @param baseDirPath
     * @param pattern
     * @param isRecursive
     * @return ArrayList<String> 一致したファイルパスのリスト
     * @throws IllegalArgumentException baseDir(検索対象のフォルダ)が指定されない場合
     */
    private static ArrayList<String> searchFiles(String baseDirPath, String pattern,
                                                 boolean isRecursive) {
        // An empty or null path throws IllegalArgumentException, which is outside the exceptions
        // judgeVersion handles.
        if (SecurityUtils.isNullOrEmpty(baseDirPath)) {
            throw new IllegalArgumentException();
        }
        ArrayList<String> resultFile = new ArrayList<String>();
        File baseDir = new File(baseDirPath);
        File[] files = baseDir.listFiles();
        // listFiles returns null when the path is not a readable directory, and that case yields
        // an empty list rather than an error.
        if (files == null) {
            return resultFile;
        }
        // 指定したフォルダ配下の各ファイルのエントリを取得する
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // ・エントリがフォルダの場合
                if (isRecursive) {
                    // 再帰処理実施
                    resultFile.addAll(searchFiles(files[i].getPath(), pattern, isRecursive));
                }
            } else {
                // ・エントリがファイルの場合
                String fileName = files[i].getName();
                // An empty pattern accepts every file; otherwise String.matches has to cover the
                // whole name. Each result is built from the directory path plus the file name.
                if (SecurityUtils.isNullOrEmpty(pattern) || fileName.matches(pattern)) {
                    // 一致するファイル名の場合、結果リストに追加
                    resultFile.add(baseDir.getPath() + File.separator + fileName);
                }
            }
        }
        return resultFile;
    }

    /**
     * 判定結果を設定し、トークン情報リストを消去する
     */
    private void settingResult(String code, String message) {
        // Only records the outcome and wipes the decrypted list; callers return right after, and
        // the *AfterCheckPrivacyPolicy methods read resultCode and resultMessage afterwards.
        resultCode = code;
        resultMessage = message;
        deleteTokenInfoList();
    }

    /**
     * Every error path ends here: the token list is wiped and errorShown is set, and the launch
     * paths check that flag after init and judgeCommonData to stop. resetStartState clears it for
     * the next launch.
     */
    protected void settingError(String errString,
                              ArrayList<String> errValues, boolean isReStart, boolean isShowDetail, boolean isShowBtn, boolean isFinishApp) {
        // データ削除
        deleteTokenInfoList();
        // 処理を終了する(エラー画面を表示)
        errorShown = true;
        showErrorActivity(errString, errValues, isReStart, isShowDetail, isShowBtn, isFinishApp);
    }

    /**
     * 中断前に表示していた画面を表示する
     */
    private void showBeforeSuspendClass() {
        Intent intent = getAppObj().getIntent();
        if (intent != null) {
            // On API 28 and above the restored screen replaces the whole task, and below that it
            // only clears activities above it; setFlags replaces any flags the stored intent
            // already had.
            intent.setFlags(Build.VERSION.SDK_INT > 27 ? Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP);
            showActivityNoAnime(intent);
        }
    }

    /**
     * アイコンタップ起動処理
     */
    private void startIconTap() {
        // A stored screen from before suspension is restored without rerunning the data checks,
        // unless a mail or push launch set iconTapFallback, which forces the full path starting at
        // init.
        Intent intent = getAppObj().getIntent();
        if (intent != null && !iconTapFallback) {
            // 中断前の画面がある場合
            try {
                TokenDataHelper.openDatabase();
            } catch (OtpException e) {
                // 異常系エラー
                settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                return;
            }
            boolean isAccepted;
            try {
                isAccepted = SecurityUtils.isPrivacyPolicyAccepted(getApplicationContext());
            } catch (OtpException e) {
                // 異常系エラー
                settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                return;
            }
            TokenInfo selectedTokenInfo = getAppObj().getSelectedTokenInfo();
            ComponentName component = intent.getComponent();
            String className;
            if (component != null) {
                className = component.getClassName();
            } else {
                className = "";
            }
            // 中断前の画面がプライバシーポリシー画面かどうか
            boolean isPrivacyPolicy = className.contains(PrivacyPolicyActivity.class.getName());
            if (className.contains(TabActivity.class.getName())) {
                Class<?> fragmentClass = (Class<?>) intent.getSerializableExtra("resumeFragmnetSetting");
                if (fragmentClass != null
                        && fragmentClass.getName().contains(PrivacyPolicyFragment.class.getName())) {
                    isPrivacyPolicy = true;
                }
            }
            // Without a selected token: accepted policy restores the screen, a suspended policy
            // screen is shown again with its pending step, and otherwise the session is cleared
            // and the policy is shown with step 1.
            if (selectedTokenInfo == null) {
                if (isAccepted) {
                    showBeforeSuspendClass();
                    return;
                }
                if (isPrivacyPolicy) {
                    showPrivacyPolicy(privacyPolicyStep);
                    return;
                }
                TokenDataHelper.clearAllSessionData();
                showPrivacyPolicy(1);
                return;
            }
            // A broken selected token is restored when the policy is accepted or the policy screen
            // was open; otherwise execution falls through to clearing the session and showing the
            // policy with step 1.
            if (selectedTokenInfo.getBrokenDataFlg()) {
                if (isAccepted) {
                    showBeforeSuspendClass();
                    return;
                }
                if (isPrivacyPolicy) {
                    showBeforeSuspendClass();
                    return;
                }
            } else {
                try {
                    // 有効期限の状態により遷移先を決定する
                    TokenInfo.ExpirationState state = TokenDataHelper.getExpirationState(selectedTokenInfo, getResources());
                    if (isAccepted) {
                        // Ordinal 1 of ExpirationState opens the update-expired confirmation and
                        // ordinal 2 the delete-token confirmation, resetting the OTP first-view
                        // time first; privacy steps 6 and 5 map to the same two screens in
                        // onActivityResult.
                        switch (state.ordinal()) {
                        case 1:
                            getAppObj().setOtpActivityFirstViewTime(null);
                            showUpdateExpiredConfOnResume();
                            return;
                        case 2:
                            getAppObj().setOtpActivityFirstViewTime(null);
                            showDeleteTokenConfOnResume();
                            return;
                        default:
                            showBeforeSuspendClass();
                            return;
                        }
                    }
                    if (isPrivacyPolicy) {
                        switch (state.ordinal()) {
                        case 1:
                            getAppObj().setOtpActivityFirstViewTime(null);
                            showPrivacyPolicy(6);
                            return;
                        case 2:
                            getAppObj().setOtpActivityFirstViewTime(null);
                            showPrivacyPolicy(5);
                            return;
                        default:
                            // When a mail or push launch (step 3 or 4) was waiting behind the
                            // policy screen, the policy is shown again with that step so
                            // acceptance resumes the right flow; otherwise the suspended screen is
                            // restored.
                            if (privacyPolicyStep != 4 && privacyPolicyStep != 3) {
                                showBeforeSuspendClass();
                            } else {
                                showPrivacyPolicy(privacyPolicyStep);
                            }
                            return;
                        }
                    }
                } catch (OtpException e) {
                    // 異常系エラー
                    settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                    return;
                }
            }
            // Reached only when the policy is not accepted and the policy screen was not the
            // suspended one, including the broken-token case above.
            TokenDataHelper.clearAllSessionData();
            showPrivacyPolicy(1);
            return;
        }
        // The full startup runs the version chain, then the privacy check (step 2 on refusal),
        // then judgeCommonData through startIconTapAfterCheckPrivacyPolicy.
        init();
        if (errorShown) {
            return;
        }
        try {
            if (!SecurityUtils.isPrivacyPolicyAccepted(getApplicationContext())) {
                // プライバシーポリシー確認WebView
                showPrivacyPolicy(2);
                return;
            }
        } catch (OtpException e) {
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        startIconTapAfterCheckPrivacyPolicy();
    }

    /**
     * アイコンタップ完了処理
     * プライバシーポリシー確認WebView復帰時に再度実行
     */
    private void startIconTapAfterCheckPrivacyPolicy() {
        // 共通マスタデータ読み込み
        judgeCommonData();
        if (errorShown) {
            return;
        }
        // An empty result code means judgeCommonData finished without recording an outcome, which
        // is treated as the generic error.
        if (SecurityUtils.isNullOrEmpty(resultCode)) {
            // 異常系エラー
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        final MyApplication appObj = getAppObj();
        appObj.setOtpActivityFirstViewTime(null);
        // The start-up type stored here is 0 for icon tap, 1 for mail link and 2 for push, as set
        // in the three completion methods.
        appObj.setStartUpInfo(0);
        // 成功時の画面遷移
        if ("0".equals(resultCode)) {
            try {
                // If an app-lock code is set and not yet passed in this session, the lock screen
                // comes before any token screen.
                if (!SecurityUtils.isNullOrEmpty(TokenDataHelper.getAppliLockCode()) && !appObj.isAppliLockAuth()) {
                    showActivityNoAnime(new Intent(this, AppLockActivity.class));
                    return;
                }
            } catch (OtpException e) {
                // 異常系エラー
                settingError(
                        getString(R.string.SEH_ET6_A999), null, false,
                        false, true, true);
                return;
            }
            // The count was stored by judgeDataIntegrity from the list size, so broken entries are
            // included: zero opens the initial screen, one opens that token, and two or more open
            // the selection list.
            if (appObj.getRegisteredTokenCount() == 0) {
                // トークン情報の登録件数が0件の場合
                showActivityNoAnime(new Intent(this, InitActivity.class));
                return;
            }
            if (appObj.getRegisteredTokenCount() == 1) {
                // トークン情報の登録件数が1件の場合
                // トークン情報リストを再取得し最終チェック
                try {
                    // The single-token case reloads the list and requires exactly one entry; that
                    // entry becomes the selected token before the list is wiped, and navigation
                    // then depends on its expiration state.
                    tokenInfoList = TokenDataHelper.getTokenDetailList();
                } catch (OtpException e) {
                    settingError(
                            getString(R.string.SEH_ET6_A999), null, false,
                            false, true, true);
                    return;
                }
                if (tokenInfoList == null || tokenInfoList.size() != 1) {
                    settingError(
                            getString(R.string.SEH_ET6_A999), null, false,
                            false, true, true);
                } else {
                    appObj.setSelectedTokenInfo(tokenInfoList.get(0));
                    deleteTokenInfoList();
                    try {
                        // 期限切れを判定して遷移する
                        TokenDataHelper.navigateAfterExpirationCheck(appObj.getSelectedTokenInfo(), this,
                                DeleteTokenConfActivity.DeleteTokenConfType.DeleteTokenConfTypeFromStart);
                    } catch (OtpException e) {
                        // 異常系エラー
                        settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                        return;
                    }
                }
            } else {
                // 2件以上の場合
                deleteTokenInfoList();
                // トークンリスト画面へ遷移する。
                showActivityNoAnime(new Intent(this, SelectTokenActivity.class));
            }
        } else if ("1".equals(resultCode)) {
            ArrayList<String> errorParams = new ArrayList<String>();
            errorParams.add(resultMessage);
            // Code 1 shows FORMS00_MSG3 with the detail code; code 2 shows FORMS00_MSG4 with
            // retry, no button and no exit; code 3 shows FORMS00_MSG5; code 4 clears the session
            // before the generic error.
            settingError(getString(R.string.FORMS00_MSG3), errorParams, false, false, true, true);
        } else if ("2".equals(resultCode)) {
            settingError(getString(R.string.FORMS00_MSG4), null, true, false, false, false);
        } else if ("3".equals(resultCode)) {
            ArrayList<String> errorParams = new ArrayList<String>();
            errorParams.add(resultMessage);
            settingError(getString(R.string.FORMS00_MSG5), errorParams, false, false, true, true);
        } else if ("4".equals(resultCode)) {
            TokenDataHelper.clearAllSessionData();
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
        } else {
            // 異常系エラー
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
        }
    }

    /**
     * メールURL・プッシュによる起動処理の開始時に、前回の起動で立てたフラグを戻す
     * (このActivityは起動中に onNewIntent で再利用される)。
     */
    private void resetStartState() {
        errorShown = false;
        iconTapFallback = false;
    }

    private void startMailUri(Uri uri) {
        // Every mail launch starts from a cleared session and clears the flags left by an earlier
        // launch, since onNewIntent can reuse this activity.
        resetStartState();
        TokenDataHelper.clearAllSessionData();
        if (uri == null) {
            // 異常系エラー
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        // メールURLのパラメータ取得処理
        this.mailParam = uri.getQueryParameter("param");
        if (this.mailParam == null) {
            iconTapFallback = true;
            startIconTap();
            return;
        }
        if ("".equals(this.mailParam)) {
            // 異常系エラー
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        // Same order as the icon-tap path, except that a refused policy stores step 3 so
        // onActivityResult resumes the mail flow.
        init();
        if (errorShown) {
            return;
        }
        try {
            if (!SecurityUtils.isPrivacyPolicyAccepted(getApplicationContext())) {
                // プライバシーポリシー確認WebView
                showPrivacyPolicy(3);
                return;
            }
        } catch (OtpException e) {
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        startMailUriAfterCheckPrivacyPolicy();
    }

    /**
     * URLスキーマ(MailUri)起動完了処理
     * プライバシーポリシー確認WebView復帰時に再度実行
     */
    private void startMailUriAfterCheckPrivacyPolicy() {
        // 共通マスタデータ読み込み
        judgeCommonData();
        if (errorShown) {
            return;
        }
        String dialogMsg = null;
        ArrayList<String> errorParams = null;
        boolean isRetry = false, isFinishApp = false, isBtnOnTransition = true;
        if (!SecurityUtils.isNullOrEmpty(resultCode)) {
            final MyApplication appObj = getAppObj();
            appObj.setOtpActivityFirstViewTime(null);
            appObj.setStartUpInfo(1);
            // 成功時の画面遷移
            if ("0".equals(resultCode)) {
                char[] decryptParam = null;
                // 復号と分解処理
                char[] serviceId = new char[8];

                try {
                    // The decrypted param must be an 8-digit service ID, a comma, then 1 to 64
                    // user-ID characters. Example: 20 characters give an 11-character user ID,
                    // with positions 0–7 as digits, position 8 as the comma and positions 9–19
                    // copied into userId.
                    decryptParam = CipherUtils.initParamDecrypt(this.mailParam);
                } catch (OtpException e) {
                    // 異常系エラー
                    settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                    return;
                }
                // Fewer than 10 characters cannot hold the service ID, the comma and at least one
                // user-ID character, so the buffer is zero-filled before the error.
                if (decryptParam.length < 10) {
                    for (int i = 0; i < decryptParam.length; i++) {
                        decryptParam[i] = '\0';
                    }
                    settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                    return;
                }
                char[] userId = new char[decryptParam.length - 9];
                // サービスID桁数：固定8桁、ユーザID桁数：最大64桁 + ","
                boolean checkString = false;
                // The length check sets the flag before the loop. Example: 74 decrypted characters
                // give a 65-character user ID, which is rejected even if every character is valid.
                checkString = 1 <= userId.length && userId.length <= 64 ? false
                        : true;
                for (int i = 0; i < decryptParam.length; i++) {
                    char item = decryptParam[i];
                    String text = String.valueOf(item);
                    if (0 <= i && i <= 7) {
                        if (!text.matches("[0-9]+")) {
                            checkString = true;
                            break;
                        }
                        serviceId[i] = decryptParam[i];
                    } else if (i == 8) {
                        if (!",".equals(text)) {
                            checkString = true;
                            break;
                        }
                    } else {
                        // The class accepts letters, digits and the symbols _ ! # $ ^ ` ~ . @ -;
                        // the repeated underscores only add underscore again, and the final hyphen
                        // is literal because it sits before the closing bracket.
                        if (!text.matches(
                                "[a-z_0-9_A-Z_!_#_$_^_`_~_._@_-]")) {
                            checkString = true;
                            break;
                        }
                        userId[i - 9] = decryptParam[i];
                    }
                }
                if (!checkString) {
                    // 取得成功
                    appObj.setServiceId(serviceId);
                    appObj.setUserId(userId);
                    for (int i = 0; i < decryptParam.length; i++) {
                        decryptParam[i] = '\0';
                    }
                    for (int i = 0; i < serviceId.length; i++) {
                        serviceId[i] = '\0';
                    }
                    for (int i = 0; i < userId.length; i++) {
                        userId[i] = '\0';
                    }
                    int mailResultCode = 0;
                    // checkTokenAddable result 0 allows registration: the initial screen opens
                    // when no token is registered, otherwise the add-token screen. Result 1 shows
                    // SEH_ET5_A916 and result 2 shows FORMS24_MSG1, both as retry dialogs without
                    // a transition button. Other values and exceptions clear the session and give
                    // the generic error.
                    try {
                        // トークンの登録可否を判定する
                        mailResultCode = TokenDataHelper
                                .checkTokenAddable(appObj.getServiceId(), appObj.getUserId_2());
                    } catch (OtpException ex) {
                        // 異常系エラー
                        TokenDataHelper.clearAllSessionData();
                        settingError(
                                getString(R.string.SEH_ET6_A999), null, false,
                                false, true, true);
                        return;
                    }
                    try {
                        // The app-lock check runs after the addability check but before any
                        // navigation, so a locked app shows the lock screen even when registration
                        // is allowed.
                        if (!SecurityUtils.isNullOrEmpty(TokenDataHelper.getAppliLockCode()) && !appObj.isAppliLockAuth()) {
                            showActivityNoAnime(new Intent(this, AppLockActivity.class));
                            return;
                        }
                    } catch (OtpException e) {
                        // 異常系エラー
                        settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
                        return;
                    }
                    if (mailResultCode == 0) {
                        // 登録可能→InitActivity or AddTokenActivityへ
                        deleteTokenInfoList();
                        if (appObj.getRegisteredTokenCount() == 0) {
                            // 0件の場合
                            showActivityNoAnime(new Intent(this, InitActivity.class));
                        } else {
                            // 1件以上の場合
                            showActivityNoAnime(new Intent(this, AddTokenActivity.class));
                        }
                        return;
                    } else if (mailResultCode == 1) {
                        TokenDataHelper.clearAllSessionData();
                        dialogMsg = getString(R.string.SEH_ET5_A916);
                        isRetry = true;
                        isBtnOnTransition = false;
                    } else {
                        TokenDataHelper.clearAllSessionData();
                        if (mailResultCode == 2) {
                            dialogMsg = getString(R.string.FORMS24_MSG1);
                            isRetry = true;
                            isBtnOnTransition = false;
                        } else {
                            // 異常系エラー
                            dialogMsg = getString(R.string.SEH_ET6_A999);
                        }
                    }
                } else {
                    for (int i = 0; i < decryptParam.length; i++) {
                        decryptParam[i] = '\0';
                    }
                    for (int i = 0; i < serviceId.length; i++) {
                        serviceId[i] = '\0';
                    }
                    for (int i = 0; i < userId.length; i++) {
                        userId[i] = '\0';
                    }
                    // 異常系エラー
                    dialogMsg = getString(R.string.SEH_ET6_A999);
                }
            } else if ("1".equals(resultCode)) {
                errorParams = new ArrayList<String>();
                errorParams.add(resultMessage);
                dialogMsg = getString(R.string.FORMS00_MSG3);
            } else if ("2".equals(resultCode)) {
                settingError(getString(R.string.FORMS00_MSG4), null, true, false, false, false);
                return;
            } else if ("3".equals(resultCode)) {
                errorParams = new ArrayList<String>();
                errorParams.add(resultMessage);
                dialogMsg = getString(R.string.FORMS00_MSG5);
            } else if ("4".equals(resultCode)) {
                // 異常系エラー
                TokenDataHelper.clearAllSessionData();
                dialogMsg = getString(R.string.SEH_ET6_A999);
            } else {
                // 異常系エラー
                dialogMsg = getString(R.string.SEH_ET6_A999);
            }
        } else {
            // 異常系エラー
            dialogMsg = getString(R.string.SEH_ET6_A999);
        }
        // Single exit for every mail-flow dialog; isFinishApp fills the isShowDetail position and
        // the last argument is always true.
        settingError(
                dialogMsg,
                errorParams, isRetry, isFinishApp, isBtnOnTransition, true);
    }

    private void startPush(String pushMessage) {
        resetStartState();
        if (SecurityUtils.isNullOrEmpty(pushMessage)) {
            iconTapFallback = true;
            startIconTap();
            return;
        }

        // プッシュメッセージからサービスID、シリアル番号を取得
        final String[] pushKeys = pushMessage.split("\t");
        if (pushKeys == null || pushKeys.length < 2
                || SecurityUtils.isNullOrEmpty(pushKeys[0])
                || SecurityUtils.isNullOrEmpty(pushKeys[1])) {
            iconTapFallback = true;
            startIconTap();
            return;
        }

        pushServiceId = pushKeys[0];
        pushSerialNumber = pushKeys[1];

        // サービスIDの桁数、形式を確認
        if (pushServiceId.length() != 8
                || !pushServiceId.matches("[0-9]+")) {
            iconTapFallback = true;
            startIconTap();
            return;
        }

        // シリアル番号の桁数、形式を確認
        if (pushSerialNumber.length() < 8
                || !pushSerialNumber.matches("[0-9]+")) {
            iconTapFallback = true;
            startIconTap();
            return;
        }

        // A refused policy stores step 4 so onActivityResult resumes through
        // startPushAfterCheckPrivacyPolicy.
        init();
        if (errorShown) {
            return;
        }
        try {
            if (!SecurityUtils.isPrivacyPolicyAccepted(getApplicationContext())) {
                // プライバシーポリシー確認WebView
                showPrivacyPolicy(4);
                return;
            }
        } catch (OtpException e) {
            settingError(getString(R.string.SEH_ET6_A999), null, false, false, true, true);
            return;
        }
        startPushAfterCheckPrivacyPolicy();
    }

    /**
     * プッシュ起動完了処理
     * プライバシーポリシー確認WebView復帰時に再度実行
     */
    private void startPushAfterCheckPrivacyPolicy() {
        // 共通マスタデータ読み込み
        judgeCommonData();
        if (errorShown) {
            return;
        }

        String dialogMsg = null;
        ArrayList<String> errorParams = null;
        boolean isRetry = false, isBtnOnTransition = true;
        boolean isFinishApp = false;
        if (!SecurityUtils.isNullOrEmpty(resultCode)) {
            // Unlike the other flows, result code "2" (some token broken) still proceeds, because
            // only the targeted token's own broken flag matters here.
            if ("0".equals(resultCode) || "2".equals(resultCode)) {
                final MyApplication appObj = getAppObj();
                // アプリケーション制御
                appObj.setOtpActivityFirstViewTime(null);
                appObj.setStartUpInfo(2);

                List<TokenInfo> tmpTokenList = new ArrayList<>();

                TokenInfo targetInfo = null;
                try {
                    // トークンリストを取得しサービスIDとシリアル番号を比較
                    tmpTokenList = TokenDataHelper.getTokenDetailList();
                } catch (OtpException e) {
                    // 異常系エラー
                    TokenDataHelper.clearAllSessionData();
                    dialogMsg = getString(R.string.SEH_ET6_A999);
                    settingError(dialogMsg, errorParams, isRetry, isFinishApp, isBtnOnTransition, true);
                    return;
                }

                if (tmpTokenList == null) {
                    TokenDataHelper.clearAllSessionData();
                    // 異常系エラー
                    dialogMsg = getString(R.string.SEH_ET6_A999);
                    settingError(dialogMsg, errorParams, isRetry, isFinishApp, isBtnOnTransition, true);
                    return;
                }

                // トークンが0件の場合はアイコンタップフローへ
                if (tmpTokenList.size() == 0) {
                    iconTapFallback = true;
                    startIconTap();
                    return;
                }

                for (TokenInfo status : tmpTokenList) {
                    // シリアル番号の先頭の0を削除して比較する
                    String serial = status.getSerialNumber().replaceFirst("0*", "");
                    if (pushSerialNumber.equals(serial)) {
                        targetInfo = status;
                        break;
                    }
                }

                // 指定のシリアル番号が存在しない場合
                if (targetInfo == null) {
                    TokenDataHelper.clearAllSessionData();
                    iconTapFallback = true;
                    startIconTap();
                    return;
                }

                try {
                    // The full detail is read again by id, because the list entries are only used
                    // to find the match.
                    targetTokenInfo = TokenDataHelper.getTokenDetail(targetInfo.getId());
                } catch (OtpException e) {
                    TokenDataHelper.clearAllSessionData();
                    // 異常系エラー
                    dialogMsg = getString(R.string.SEH_ET6_A999);
                    settingError(dialogMsg, errorParams, isRetry, isFinishApp, isBtnOnTransition, true);
                    return;
                }
                if (targetTokenInfo == null) {
                    // 該当のトークンが存在しない場合はアイコンタップフローへ
                    iconTapFallback = true;
                    startIconTap();
                    return;
                }
                if (targetTokenInfo.getBrokenDataFlg()) {
                    // 該当のトークンが破損したデータの場合はアイコンタップフローへ
                    TokenDataHelper.clearAllSessionData();
                    iconTapFallback = true;
                    startIconTap();
                    return;
                }

                appObj.setServiceId(pushServiceId.toCharArray());
                appObj.setSerialNumber(pushSerialNumber);

                TokenInfo currentSelectedToken = appObj.getSelectedTokenInfo();
                // The stored PIN is cleared whenever the selection moves to a different token; a
                // push for the already selected token keeps the PIN entered earlier.
                if (currentSelectedToken == null || !targetTokenInfo.getId().equals(currentSelectedToken.getId())) {
                    appObj.setSelectedTokenInfo(targetTokenInfo);
                    appObj.clearPin();
                }

                // アプリロックの確認
                try {
                    if (!SecurityUtils.isNullOrEmpty(TokenDataHelper.getAppliLockCode()) && !appObj.isAppliLockAuth()) {
                        // アプリロック画面へ遷移
                        showActivityNoAnime(new Intent(this, AppLockActivity.class));
                        return;
                    }
                } catch (OtpException e) {
                    // 異常系エラー
                    TokenDataHelper.clearAllSessionData();
                    dialogMsg = getString(R.string.SEH_ET6_A999);
                    settingError(dialogMsg, errorParams, isRetry, isFinishApp, isBtnOnTransition, true);
                    return;
                }

                // PIN入力有無判定
                if ("0".equals(targetTokenInfo.getPinMode()) || appObj.getPin() != null) {
                    // PINなし or PIN入力済み
                    // OTP要求処理
                    if (pinHelper == null) {
                        pinHelper = new OtpAuthenticator(this);
                        pinHelper.startOtpRequest();
                    }
                } else {
                    // OTP遷移先を登録
                    appObj.setInputPinNextClassName(OtpAuthenticator.class.getName());
                    // PIN入力画面へ遷移
                    showActivityNoAnime(new Intent(this, InputPinActivity.class));
                }
                return;
            } else if ("1".equals(resultCode)) {
                // Codes 1 and 3 show FORMS00_MSG3 or FORMS00_MSG5 with the detail code; every
                // failure branch in this method clears the session first.
                TokenDataHelper.clearAllSessionData();
                errorParams = new ArrayList<String>();
                errorParams.add(resultMessage);
                dialogMsg = getString(R.string.FORMS00_MSG3);
            } else if ("3".equals(resultCode)) {
                TokenDataHelper.clearAllSessionData();
                errorParams = new ArrayList<String>();
                errorParams.add(resultMessage);
                dialogMsg = getString(R.string.FORMS00_MSG5);
            } else {
                // 異常系エラー
                TokenDataHelper.clearAllSessionData();
                dialogMsg = getString(R.string.SEH_ET6_A999);
                isBtnOnTransition = true;
            }
        } else {
            // 異常系エラー
            TokenDataHelper.clearAllSessionData();
            dialogMsg = getString(R.string.SEH_ET6_A999);
            isBtnOnTransition = true;
        }

        // The common exit shows whichever dialog the branches above chose, always with the final
        // argument true.
        settingError(dialogMsg, errorParams, isRetry, isFinishApp, isBtnOnTransition, true);
    }

}
