/*
 * Reads nested elements of a response bean by walking body, screeninf and s10, and joins an
 * error-code prefix to a server result code. Both public getters go through getS10, so a null at
 * any level gives null instead of throwing. Callers must treat null as meaning the element is
 * absent.
 */
package app.common.util;

import jp.co.renriza.bean.xmlresponse.ResponseAddServiceInfo;
import jp.co.renriza.bean.xmlresponse.ResponseAddServiceInfoBody;
import jp.co.renriza.bean.xmlresponse.ResponseAvailable;
import jp.co.renriza.bean.xmlresponse.ResponseS10;
import jp.co.renriza.bean.xmlresponse.ResponseScreenInf;
import jp.co.renriza.bean.xmlresponse.ResponseUnavailable;

/**
 * 生体認証情報取得応答(XML)の参照とエラーコード組み立てのユーティリティ。
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * 接頭辞とサーバの結果コードからエラーコードを組み立てる(例: "SA" + "A1" = "SAA1")。
     */
    public static String buildErrorCode(String prefix, String code) {
        return prefix + code;
    }

    /**
     * body/screeninf/s10/available を取得する。途中の要素が無い場合は null。
     */
    public static ResponseAvailable getAvailableResponse(ResponseAddServiceInfo response) {
        ResponseS10 s10 = getS10(response);
        return s10 == null ? null : s10.getAvailable();
    }

    /**
     * body/screeninf/s10/unavailable を取得する。途中の要素が無い場合は null。
     */
    public static ResponseUnavailable getUnavailableResponse(ResponseAddServiceInfo response) {
        ResponseS10 s10 = getS10(response);
        return s10 == null ? null : s10.getUnavailable();
    }

    /**
     * Each step checks the previous result before dereferencing it, so the first missing level
     * ends the walk.
     */
    private static ResponseS10 getS10(ResponseAddServiceInfo response) {
        ResponseAddServiceInfoBody body = response == null ? null : response.getBody();
        ResponseScreenInf screenInf = body == null ? null : body.getScreenInf();
        // Example: a response whose body has no screeninf stops at the middle step, and both
        // public getters then return null.
        return screenInf == null ? null : screenInf.getS10();
    }
}
