package jp.co.renriza.auth;

import java.util.List;

import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.CustomMessageInfo;

/**
 * ログイン時のレスポンス処理の結果を受け取るリスナー
 */
public interface LoginResultListener {
    /**
     * ログイン時のレスポンス処理の正常時に呼ばれるリスナー
     *
     * @param bfsInfo BFSレスポンス
     * @param biometricsLimitInfo 生体認証設定可否情報
     * @param customMessageInfoList カスタムメッセージ情報のリスト
     */
    void success(BiometricsServiceInfo bfsInfo
                , BiometricsLimitInfo biometricsLimitInfo
                , List<CustomMessageInfo> customMessageInfoList);

    /**
     * ログイン時のレスポンス処理の異常時に呼ばれるリスナー
     *
     * @param errMsg エラーメッセージ
     */
    void error(String errMsg);
}
