/*
 * Builds and sends the request that changes the biometric login setting for the selected token,
 * then resets the stored biometric data when the request succeeds. enableBiometricsLogin looks up
 * the interface entry with code "03" through findInterfaceInfo. It fills the placeholders in that
 * entry's URL and post data with the Shift-JIS URL-encoded login ID, the OTP and an encrypted
 * "otp,loginid" value, and hands the result to BiometricsLoginChangeTask. A failure before the
 * task is created is reported once through UseSettingsCallback.error with one generic message and
 * ends the method. The task's own outcomes come back through a wrapping callback.
 */
package jp.co.renriza.auth;

import android.content.res.Resources;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.renriza.R;
import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.BiometricsUseInfo;
import jp.co.renriza.bean.InterfaceInfo;
import jp.co.renriza.biometrics.BiometricsLoginChangeTask;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.CipherUtils;
import jp.co.renriza.utils.TokenDataHelper;

public class BiometricLoginHelper {
    /**
     * 選択中のトークンのBFS情報から、指定されたインターフェースコードのインターフェース情報を取得する
     *
     * @return 該当するインターフェース情報。BFS情報がない場合や該当がない場合はnull
     */
    public static InterfaceInfo findInterfaceInfo(BaseActivity self, String interfaceCode) {
        // Reads the BFS info of the token currently selected in the application object, so a
        // selected token must exist when this is called.
        BiometricsServiceInfo bfsInfo = self.getAppObj().getSelectedTokenInfo().getBiometricsServiceInfo();
        if (bfsInfo == null) {
            return null;
        }

        InterfaceInfo retainedIf = null;
        // Scans the entries in list order and keeps the first whose code equals the requested one,
        // so later duplicates are ignored. interfaceCode is the receiver of equals and must not be
        // null; an entry with a null code simply does not match.
        for (InterfaceInfo interfaceInfo : bfsInfo.getInterfaceInfo()) {
            if (interfaceCode.equals(interfaceInfo.getInterfaceCode())) {
                retainedIf = interfaceInfo;
                break;
            }
        }
        if (retainedIf == null) {
            return null;
        }
        return retainedIf;
    }

    /**
     * 生体情報認証ログインの利用設定処理の結果を受け取るリスナー
     */
    public interface BiometricLoginUseSettingsListener {
        /**
         * 生体情報認証ログインの利用設定処理成功時に呼ばれるリスナー
         *
         * @param loginId 設定したログインID
         * @param loginMethod 設定した認証手段の種類
         */
        void biometricsLoginUseSettingsSuccess(String loginId, String loginMethod);

        /**
         * 生体情報認証ログインの利用設定処理失敗時に呼び出すリスナー
         * @param errMsg エラーメッセージ
         */
        void biometricsLoginUseSettingsErrorMessage(String errMsg);

        /**
         * 生体情報認証ログインの利用設定処理失敗時に呼び出すリスナー
         * @param errMsg エラーメッセージ
         * @param errMessageList エラーメッセージのリスト
         */
        void biometricsLoginUseSettingsErrorDialogMessage(String errMsg, ArrayList<String> errMessageList);
    }

    /**
     * マーカーインターフェース
     */
    public interface BiometricLoginMarker {
    }

    /**
     * 生体認証ログイン設定の変更リクエストを実行する。
     * 成功時は生体認証情報を初期化して保存する
     */
    public static void enableBiometricsLogin(final BaseActivity self,
                                                      final UseSettingsCallback useSettingsCallback,
                                                      String otp ) {
        final Resources res = self.getResources();

        // Without an entry for this code there is no URL to call, so the caller gets the generic
        // error and no request is made.
        InterfaceInfo selectedInterfaceInfo = findInterfaceInfo(self, "03");
        if (selectedInterfaceInfo == null) {
            useSettingsCallback.error(res.getString(R.string.SEH_ET6_A999));

            return;
        }

        String postUrl = selectedInterfaceInfo.getUrl();
        String postParam = selectedInterfaceInfo.getPostData();
        // The login ID comes from the stored biometric use info of the selected token. A missing
        // info or use info ends the method with the same generic error.
        BiometricsInfo bioInfo = self.getAppObj().getSelectedTokenInfo().getBiometricsInfo();
        if (bioInfo == null) {
            useSettingsCallback.error(res.getString(R.string.SEH_ET6_A999));

            return;
        }
        BiometricsUseInfo biometricsUseInfo = bioInfo.getBiometricsUseInfo();
        if (biometricsUseInfo == null) {
            useSettingsCallback.error(res.getString(R.string.SEH_ET6_A999));

            return;
        }
        // Placeholders are replaced in the order {loginid}, {otp}, then {param}. URLEncoder
        // escapes braces, so an inserted value can never form a later placeholder. For example, a
        // login ID "a b" is inserted as "a+b" in both the URL and the post data.
        try {
            // Shift-JISでURLエンコードする
            // {loginid}の箇所に値をセット
            postUrl = postUrl.replace("{loginid}", URLEncoder.encode(biometricsUseInfo.getLoginId(), "Shift-JIS"));
            // Post data is optional: when it is null or empty it is left as is. The URL gets no
            // such check and so must be present.
            if (!TextUtils.isEmpty(postParam)) {
                postParam = postParam.replace("{loginid}", URLEncoder.encode(biometricsUseInfo.getLoginId(), "Shift-JIS"));
            }

            // {otp}の箇所に値をセット
            postUrl = postUrl.replace("{otp}", URLEncoder.encode(otp, "Shift-JIS"));
            if (!TextUtils.isEmpty(postParam)) {
                postParam = postParam.replace("{otp}", URLEncoder.encode(otp, "Shift-JIS"));
            }

            // {param}：otp,loginid を暗号化してURLエンコードした値

            // otp,loginid
            String param = otp + ",";
            // For OTP "123456" and login ID "user" the plain text is "123456,user". Its UTF-8
            // bytes are encrypted, and the encrypted string is URL-encoded before insertion.
            param += biometricsUseInfo.getLoginId();

            // 暗号化
            param = CipherUtils.encryptBioLoginData(param.getBytes("UTF-8"));

            // URLエンコード
            param = URLEncoder.encode(param, "Shift-JIS");

            postUrl = postUrl.replace("{param}", param);
            if (!TextUtils.isEmpty(postParam)) {
                postParam = postParam.replace("{param}", param);
            }
        } catch (UnsupportedEncodingException e) {
            // 想定外のエラーメッセージを表示
            useSettingsCallback.error(res.getString(R.string.SEH_ET6_A999));

            // An encoding failure here, like an encryption failure (OtpException) below, reports
            // the generic error and stops before any request object is built.
            return;
        } catch (OtpException e) {
            // 想定外のエラーメッセージを表示
            useSettingsCallback.error(res.getString(R.string.SEH_ET6_A999));

            return;
        }

        // 生体認証ログイン設定の変更リクエスト実行
        BiometricsLoginChangeTask biometricsLoginChangeTask = new BiometricsLoginChangeTask(
                self,
                selectedInterfaceInfo,
                postUrl,
                postParam,
                new UseSettingsCallback() {
                    // The wrapper passes the error and dialog outcomes through unchanged, while
                    // success first clears the local biometric state.
                    @Override
                    public void error(String errMsg) {
                        useSettingsCallback.error(errMsg);
                    }

                    @Override
                    public void success(String errMsg) {
                        // On success a new BiometricsInfo is saved with an empty code list and an
                        // empty login ID and login method, replacing what was stored. If the save
                        // throws OtpException, the caller receives the generic error instead of
                        // success, and success is not reported as well.
                        try {
                            // 生体認証情報を初期化して保存
                            BiometricsInfo newBioInfo = new BiometricsInfo();
                            // The token ID is read from the selection at the moment success
                            // arrives, not from when the request was built.
                            newBioInfo.setTokenInfoId(self.getAppObj().getSelectedTokenInfo().getId());
                            // 生体認証コードリストは空
                            newBioInfo.setBiometricsCodeList(new ArrayList<>());
                            BiometricsUseInfo newBiometricsUseInfo = new BiometricsUseInfo();
                            newBiometricsUseInfo.setLoginId("");
                            newBiometricsUseInfo.setSelectLoginMethod("");
                            newBioInfo.setBiometricsUseInfo(newBiometricsUseInfo);
                            TokenDataHelper.saveBiometricsInfo(newBioInfo);
                        } catch (OtpException e) {
                            useSettingsCallback.error(res.getString(R.string.SEH_ET6_A999));

                            return;
                        }

                        // Forwarded only after the save has finished, so the caller already sees
                        // the cleared data when it handles success.
                        useSettingsCallback.success(errMsg);
                    }

                    @Override
                    public void errorDialogMessage(String errMsg) {
                        useSettingsCallback.errorDialogMessage(errMsg);
                    }
                }
        );
        // 実行
        biometricsLoginChangeTask.start();
    }

    /**
     * 生体認証ログイン設定処理のコールバックを保持するインターフェース
     */
    public interface UseSettingsCallback {
        /**
         * 生体認証ログイン設定処理成功時に呼ばれるコールバック
         *
         * @param errMsg 表示するメッセージ
         */
        void success(String errMsg);

        /**
         * 生体認証ログイン設定処理失敗時に呼び出すコールバック
         *
         * @param errMsg 表示するエラーメッセージ
         */
        void error(String errMsg);

        /**
         * 生体認証ログイン設定処理失敗時に呼び出すコールバック
         *
         * @param errMsg 表示するエラーメッセージ
         */
        void errorDialogMessage(String errMsg);
    }
}
