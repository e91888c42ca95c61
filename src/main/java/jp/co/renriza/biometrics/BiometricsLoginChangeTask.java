/*
 * Sends one request to the biometric login change interface in the background and reports the
 * outcome through a UseSettingsCallback. doInBackground checks the reply against the interface
 * definition with code "03", in this order: connection, HTTP status, prioritized error patterns,
 * then the success condition. onFinished turns the returned Throwable into one callback call: null
 * means success, an OtpException becomes a dialog message, and anything else becomes the generic
 * resource message.
 */
package jp.co.renriza.biometrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renriza.R;
import jp.co.renriza.bean.InterfaceErrorInfo;
import jp.co.renriza.bean.InterfaceInfo;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.auth.BiometricLoginHelper;
import jp.co.renriza.auth.BiometricLoginHelper.UseSettingsCallback;
import jp.co.renriza.utils.TokenDataHelper;

public class BiometricsLoginChangeTask extends NetworkRequest {

    private final BaseActivity activity4;
    private final InterfaceInfo interfaceInfo;
    private final String userId;
    private final String password;
    private final UseSettingsCallback callback;

    public BiometricsLoginChangeTask(BaseActivity activity4, InterfaceInfo interfaceInfo, String userId, String password,
            UseSettingsCallback callback) {
        super(activity4);
        this.activity4 = activity4;
        this.interfaceInfo = interfaceInfo;
        this.userId = userId;
        this.password = password;
        this.callback = callback;
    }

    /**
     * Failures are returned rather than thrown and null signals success, so onFinished can choose
     * the callback from the result alone.
     */
    @Override
    protected Throwable doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        Integer responseCode = null;

        try {
            connection = TokenDataHelper.openInterfaceConnection(activity4, interfaceInfo, userId, password);
            inputStream = connection.getInputStream();
            responseCode = connection.getResponseCode();
        } catch (OtpException e) {
            // An OtpException raised while opening keeps its own message and reaches the dialog
            // branch of onFinished.
            return e;
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            // Any other IOException is returned unchanged, so onFinished reports it with the
            // generic resource message instead of a dialog.
            return e;
        }

        // IF情報を取得
        InterfaceInfo interfaceInfo = BiometricLoginHelper.findInterfaceInfo(activity4, "03");

        // The local interfaceInfo, looked up by code "03", hides the field from here on; if it is
        // absent, a bare Exception is returned, and onFinished treats that as the generic error.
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
        // responseCode is unboxed and compared with 200, so a reply such as 500 gets the
        // configured connection error message without the body being read.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            //HTTPステータスエラー: 接続エラー応答メッセージ
            closeQuietly(inputStream, connection);
            return new OtpException(interfaceInfo.getInterfaceDetailInfo().getConnectionErrorMessage());
        }

        // エラーパターン
        List<InterfaceErrorInfo> errorPatterns = interfaceInfo.getErrorInfoList();
        // A null error list becomes empty, so the matching loop is skipped and only the success
        // condition decides.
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
            // put overwrites, so patterns that share a priority collapse to the later one, and the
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
            // String.matches needs the whole response to fit the pattern, and the first hit in
            // priority order decides the message.
            if (resultData.matches(errorPattern.getCondition())) {
                closeQuietly(inputStream, connection);
                return new OtpException(errorPattern.getMessage());
            }
        }

        // 条件にマッチする応答が存在しない場合は
        try {
            // A response that no error pattern caught succeeds only if it fully matches the
            // success condition; a null or malformed regex throws and also ends in the unknown
            // message.
            if (resultData.matches(interfaceInfo.getInterfaceDetailInfo().getSuccessCondition())) {
                // 成功応答
                return null;
            } else {
                // 未知の応答応答メッセージ
                return new OtpException(interfaceInfo.getInterfaceDetailInfo().getUnknownMessage());
            }
        } catch (Exception e) {
            // 未知の応答応答メッセージ
            return new OtpException(interfaceInfo.getInterfaceDetailInfo().getUnknownMessage());
        } finally {
            // This finally runs after either return above, so the stream and connection are
            // released whatever the outcome; a failing close is ignored.
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            connection.disconnect();
        }

    }

    @Override
    protected void onFinished(Throwable e) {
        super.onFinished(e);
        if (e == null) {
            // The success message comes from the constructor's interfaceInfo, not from the code
            // "03" lookup done in doInBackground.
            callback.success(interfaceInfo.getInterfaceDetailInfo().getSuccessMessage());
        } else if (e instanceof OtpException) {
            OtpException otpException = (OtpException) e;
            callback.errorDialogMessage(otpException.getMessage());
        } else {
            callback.error(activity4.getResources().getString(R.string.SEH_ET6_A999));
        }
    }
}
