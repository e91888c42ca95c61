/*
 * Holds the URL table downloaded from the Web settings and chooses between each normal URL and its
 * _dr counterpart according to a drMode flag persisted through TokenDataHelper. The constructor
 * restores the flag but falls back to normal mode when no last-success time is stored or more than
 * 24 hours have passed since it, while setDrMode and saveTimestamp write the flag and the time
 * back. setRasUrls must run before the ras getters, which otherwise return null, and setStreams
 * and release hold and then free an HTTP connection and its input stream.
 */
package jp.co.renriza.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 *
 * 災害復旧対応に向けたURL管理クラス<br>
 * <br>
 */
public class ServerUrlConfig {

    /**
     * 現在の頻度サーバアクセス<true:頻度モード、false:通常モード>
     */
    boolean drMode = false;

    /**
     * Web設定からダウンロードしたURL一覧
     */
    private Map<String, String> urls;

    /**
     * <iris_domain>設定時に生成されるras_urlとras_url_dr<br>
     * <iris_domain>２種類のURL<br>
     */
    private Map<String, String> rasUrls = new HashMap<String, String>();

    /**
     * コンストラクタ。取得した設定値を保存するだけ
     *
     * @param urls
     *            Web設定からダウンロードしたURL一覧
     */
    public ServerUrlConfig(final Map<String, String> urls) {
        // Only the exact string "1" turns the mode on; null or any other value leaves it off.
        drMode = "1".equals(TokenDataHelper.getDrFlg());
        if (drMode) {
            // The stored value is whole epoch seconds as a string, the form saveTimestamp writes.
            String drlasttime = TokenDataHelper.getDrLastAccessSuccessTime();

            // 前回アクセス時間が未設定の場合
            boolean pscReset = TextUtils.isEmpty(drlasttime);

            // 前回アクセス時点から24H以上間隔をあけた
            if (!pscReset) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                // Seconds are multiplied by 1000 to get milliseconds; a non-numeric stored value
                // makes Long.parseLong throw NumberFormatException out of the constructor.
                Date lastTimeDate = new Date(Long.parseLong(drlasttime) * 1000);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(lastTimeDate);
                // Moves the stored time forward by 24 hours; a reset happens only when the current
                // time is strictly later than that.
                calendar.add(Calendar.HOUR, 24);

                Date time = calendar.getTime();
                Date nowtime = new Date();

                pscReset = nowtime.after(time);

            }

            // 通常モードに戻す
            if (pscReset) {
                // Only the in-memory flag is reset here; the stored flag stays "1" until setDrMode
                // writes again.
                drMode = false;
            }

        }
        // The map is kept as given, and every URL getter reads it directly, so a null map makes
        // them throw NullPointerException.
        this.urls = urls;
    }

    /**
     * 頻度サーバを使う
     *
     * @param isDrMode
     *            true：頻度モード、false：通常モード
     */
    public void setDrMode(final boolean isDrMode) {
        this.drMode = isDrMode;
        // Writes "1" or "0", the value the constructor reads back on the next instance.
        TokenDataHelper.saveDrFlg(drMode ? "1" : "0");
    }

    /**
     * 現在の時刻は秒単位で頻度サーバが使う時刻として保存する
     */
    public void saveTimestamp() {
        // Epoch milliseconds do not depend on the time zone; after milliseconds are cleared,
        // dividing by 1000 gives whole seconds, so 1234000 ms is saved as "1234".
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        c.clear(Calendar.MILLISECOND);
        TokenDataHelper.saveDrLastAccessSuccessTime(c.getTimeInMillis() / 1000 + "");
    }

    /**
     * つなぎ込んだままのリソースを開放する。本メソッドが返すnullを変数にセットしておくと都合がよい
     *
     * @return null
     */
    public ServerUrlConfig release() {
        // Frees whatever setStreams stored but leaves the fields set, so a second call disconnects
        // and closes the same objects again.
        if (connection != null) {
            connection.disconnect();
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignore) {
                // ignore
            }
        }
        // Always returns null, so a caller can write config = config.release() to drop its
        // reference.
        return null;
    }

    /**
     * <iris_domain>に該当する設定値をセットする
     *
     * @param irisDomain
     *            irisドメイン
     */
    public void setRasUrls(final String irisDomain) {
        // Appends the domain to each base URL from the settings; a missing base is concatenated as
        // the text "null", so base "x/" and domain "d" give "x/d".
        rasUrls.put("ras_url", getConfigRasUrl() + irisDomain);
        rasUrls.put("ras_url_dr", getConfigRasUrlDr() + irisDomain);
    }

    /**
     * 接続と受信ストリームをサーバ設定クラスに保存しておく
     *
     * @param connection
     *            接続
     * @param inputStream
     *            受信したファイル内容
     */
    public void setStreams(final HttpURLConnection connection, final InputStream inputStream) {
        // Keeps references only; release later disconnects the connection and closes the stream.
        this.connection = connection;
        this.inputStream = inputStream;
    }

    /**
     * 接続
     */
    HttpURLConnection connection = null;

    /**
     * 受信ファイル内容
     */
    InputStream inputStream = null;

    /**
     * 頻度サーバ取得先URL
     *
     * @return 頻度サーバ取得先URL <br>
     */
    public String getDrFlgUrl() {
        // Returns null when the settings have no dr_flg_url entry.
        return urls.get("dr_flg_url");
    }

    /**
     * 通常のras設定URL設定から<br>
     * ras_urlに該当するURLのみを取得<br>
     *
     * @return 頻度サーバ以外のras設定URL <br>
     */
    public String getRasUrl() {
        // Returns null until setRasUrls has been called.
        return rasUrls.get("ras_url");
    }

    /**
     * 頻度サーバのras設定URL<br>
     *
     * @return 頻度サーバのras設定URL <br>
     */
    public String getRasUrlDr() {
        // Returns null until setRasUrls has been called.
        return rasUrls.get("ras_url_dr");
    }

    /**
     * 頻度フラグに従って<br>
     * ras設定URLを取得する
     *
     * @return 現在のras設定URL<br>
     */
    public String getCurrentRasUrl() {
        // Uses the in-memory flag, which the constructor may already have reset to normal mode.
        return drMode ? rasUrls.get("ras_url_dr") : rasUrls.get("ras_url");
    }

    /**
     * imgのURLを取得
     *
     * @return 通常サーバのimg設定URL <br>
     */
    public String getImgUrl() {
        // Read straight from the downloaded settings, with no domain suffix.
        return urls.get("img_url");
    }

    /**
     * DRサーバ設定値URL
     *
     * @return DRサーバ設定値URL
     */
    public String getImgUrlDr() {
        // Returns null when the settings have no img_url_dr entry.
        return urls.get("img_url_dr");
    }

    /**
     * 現在の設定値のURLを取得
     *
     * @return 現在の設定値のURL
     */
    public String getCurrentImgUrl() {
        // Chooses the _dr image URL in DR mode and the normal image URL otherwise.
        return drMode ? urls.get("img_url_dr") : urls.get("img_url");
    }

    /**
     * ras_url設定値のURL<br>
     * <br>
     *
     * @return ras_urlに該当するURL
     */
    public String getConfigRasUrl() {
        // This base is what setRasUrls combines with the domain.
        return urls.get("ras_url");
    }

    /**
     * ras_url_dr設定値URL
     *
     * @return ras_url_dr設定値URL
     */
    public String getConfigRasUrlDr() {
        // This base is what setRasUrls combines with the domain to form the _dr ras URL.
        return urls.get("ras_url_dr");
    }

    /**
     * 受信したファイルのストリームを取得する
     *
     * @return ファイルのストリーム
     */
    public InputStream getInputStream() {
        // Returns the stream passed to setStreams, or null if none was stored; release closes it
        // without clearing this reference.
        return inputStream;
    }

    /**
     * 頻度モードかどうかを判定する
     *
     * @return true：頻度モード、false：通常モード
     */
    public boolean isDrMode() {
        // Reports the in-memory flag, which can differ from the stored one after the constructor's
        // 24-hour reset.
        return drMode;
    }

}
