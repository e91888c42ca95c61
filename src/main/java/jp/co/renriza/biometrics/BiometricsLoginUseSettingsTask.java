/*
 * Sends the biometric login use-settings request in the background and reports to a
 * BiometricLoginUseSettingsListener, passing on a login ID taken from a successful response.
 * doInBackground checks the reply against the interface definition with code "01" in this order:
 * connection, HTTP status, prioritized error patterns, success condition. It then extracts the
 * login ID into the loginId field, which onFinished reads together with the returned Throwable. A
 * null result means success, an OtpException becomes a dialog message, and any other Throwable
 * becomes the generic resource message.
 */
package jp.co.renriza.biometrics;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.renriza.R;
import jp.co.renriza.bean.InterfaceErrorInfo;
import jp.co.renriza.bean.InterfaceInfo;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.auth.BiometricLoginHelper;
import jp.co.renriza.auth.BiometricLoginHelper.BiometricLoginUseSettingsListener;
import jp.co.renriza.utils.TokenDataHelper;

public class BiometricsLoginUseSettingsTask extends NetworkRequest {

    /** アクティビティ */
    private final BaseActivity activity3;
    /** IF情報 */
    private final InterfaceInfo interfaceInfo;
    /** ユーザID */
    private final String userId;
    /** パスワード */
    private final String password;
    /** リスナ */
    private final BiometricLoginUseSettingsListener listener;
    /** ログインID */
    private String loginId;

    public BiometricsLoginUseSettingsTask(BaseActivity activity3, BiometricLoginUseSettingsListener listener,
            InterfaceInfo interfaceInfo, String userId, String password) {
        super(activity3);
        this.activity3 = activity3;
        this.listener = listener;
        this.interfaceInfo = interfaceInfo;
        this.userId = userId;
        this.password = password;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        Integer responseCode = null;

        try {
            connection = TokenDataHelper.openInterfaceConnection(activity3, interfaceInfo, userId, password);
            inputStream = connection.getInputStream();
            responseCode = connection.getResponseCode();
        } catch (OtpException e) {
            // An OtpException from opening the connection keeps its message for the dialog branch,
            // while the IOException returned below goes to the generic branch.
            return e;
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            return e;
        }

        // 生体情報ログインIF 生体情報ログイン利用設定 の IF情報を取得
        InterfaceInfo interfaceInfo = BiometricLoginHelper.findInterfaceInfo(activity3, "01");

        // The local interfaceInfo from the code "01" lookup hides the field from here on; when it
        // is absent, a bare Exception triggers the generic error message.
        if (interfaceInfo == null) {
            // システムエラー
            closeQuietly(inputStream, connection);
            return new Exception();
        }
        if (inputStream == null) {
            //レスポンス取得失敗: 接続エラー応答メッセージ
            closeQuietly(inputStream, connection);
            return new OtpException(interfaceInfo.getInterfaceDetailInfo().getConnectionErrorMessage());
        }
        // responseCode is unboxed and compared with 200; any other status, such as 404, gets the
        // connection error message before the body is read.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            //HTTPステータスエラー: 接続エラー応答メッセージ
            closeQuietly(inputStream, connection);
            return new OtpException(interfaceInfo.getInterfaceDetailInfo().getConnectionErrorMessage());
        }

        // エラーパターン
        List<InterfaceErrorInfo> errorPatterns = interfaceInfo.getErrorInfoList();
        if (errorPatterns == null) {
            errorPatterns = new ArrayList<InterfaceErrorInfo>(0);
        }

        String resultData;
        try {
            resultData = TokenDataHelper.readStreamAsString(inputStream);
        } catch (IOException e1) {
            //inputStreamが読み取れなかった場合: 接続エラー応答メッセージ
            closeQuietly(inputStream, connection);
            return new OtpException(interfaceInfo.getInterfaceDetailInfo().getConnectionErrorMessage());
        }

        // priorityでソート
        List<InterfaceErrorInfo> sortedErrorPatterns = new ArrayList<InterfaceErrorInfo>(errorPatterns.size());
        Map<Integer, InterfaceErrorInfo> priorityMap = new HashMap<Integer, InterfaceErrorInfo>();
        for (InterfaceErrorInfo errorPattern : errorPatterns) {
            // Patterns with the same priority overwrite each other, keeping the later one, and the
            // sorted keys test the lowest number first; priorities 3, 1, 3 are tried as 1, then
            // the second 3.
            priorityMap.put(errorPattern.getPriority(), errorPattern);
        }
        Integer[] keySet = priorityMap.keySet().toArray(new Integer[0]);
        Arrays.sort(keySet);
        for (Integer key : keySet) {
            sortedErrorPatterns.add(priorityMap.get(key));
        }

        // 条件にマッチするエラーパターンを探す。
        for (InterfaceErrorInfo errorPattern : sortedErrorPatterns) {
            // The whole response must match a pattern, and the first hit in priority order ends
            // the task with that pattern's message.
            if (resultData.matches(errorPattern.getCondition())) {
                closeQuietly(inputStream, connection);
                return new OtpException(errorPattern.getMessage());
            }
        }

        // 条件にマッチする応答が存在しない場合は
        try {
            // Passing the success condition only lets processing go on to the login ID step; a
            // mismatch, or a null or malformed regex, returns the unknown message.
            if (!resultData.matches(interfaceInfo.getInterfaceDetailInfo().getSuccessCondition())) {
                closeQuietly(inputStream, connection);
                // 未知の応答応答メッセージ
                return new OtpException(interfaceInfo.getInterfaceDetailInfo().getUnknownMessage());
            }
        } catch (Exception e) {
            closeQuietly(inputStream, connection);
            // 未知の応答応答メッセージ
            return new OtpException(interfaceInfo.getInterfaceDetailInfo().getUnknownMessage());
        }

        // ログインIDを抜き出す。
        try {
            // find searches anywhere in the response, and group 1 of the first hit becomes the
            // login ID; for example, pattern id=(\w+) on the body ok id=abc123 yields abc123.
            Pattern pattern = Pattern.compile(interfaceInfo.getInterfaceDetailInfo().getLoginIdCondition());
            Matcher matcher = pattern.matcher(resultData);
            if (matcher.find()) {
                loginId = matcher.group(1);
            }
        } catch (Exception e) {
            // A null or malformed pattern, or one that matches but has no capturing group, throws
            // here and leaves loginId null.
            loginId = null;
        } finally {
            // The stream and connection are released here whether or not extraction worked, so the
            // returns below need no cleanup.
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            connection.disconnect();
        }

        // もし抜き出せなかったら、未知の応答
        if (TextUtils.isEmpty(loginId)) {
            // No match or an empty group leaves loginId null or empty, and that is reported as an
            // unknown response.
            return new OtpException(interfaceInfo.getInterfaceDetailInfo().getUnknownMessage());
        }

        // 成功応答
        return null;
    }

    @Override
    protected void onFinished(Throwable e) {
        super.onFinished(e);
        if (e == null) {
            // loginId was set by doInBackground, and the success message comes from the
            // constructor's interfaceInfo, not the code "01" lookup.
            listener.biometricsLoginUseSettingsSuccess(interfaceInfo.getInterfaceDetailInfo().getSuccessMessage(), loginId);
        } else if (e instanceof OtpException) {
            OtpException otpException = (OtpException) e;
            listener.biometricsLoginUseSettingsErrorDialogMessage(otpException.getMessage(), null);
        } else {
            listener.biometricsLoginUseSettingsErrorMessage(activity3.getResources().getString(R.string.SEH_ET6_A999));
        }
    }
}
