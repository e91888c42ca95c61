package jp.co.renriza.bean;

import java.io.Serializable;
import java.util.List;

/**
 * インターフェース情報クラス。
 * インターフェース情報を保持する。
 */
public class InterfaceInfo implements Serializable {

    /** ヘッダ情報追加 */
    private String addHeader;
    /** エラー情報リスト */
    private List<InterfaceErrorInfo> errorInfoList;
    /** インターフェース入力項目情報リスト */
    private List<InterfaceInputItemInfo> inputItemInfoList;
    /** インターフェースコード */
    private String interfaceCode;
    /** インターフェース詳細情報 */
    private InterfaceDetailInfo interfaceDetailInfo;
    /** メソッド */
    private String method;
    /** Post情報 */
    private String postData;
    /** URL */
    private String url;

    /**
     * ヘッダ情報追加を取得する。
     * @return addHeader ヘッダ情報追加
     */
    public String getAddHeader() {
        // addHeader, method and postData are raw strings, and nothing in this class checks or
        // parses them.
        return addHeader;
    }

    /**
     * エラー情報リストを取得する。
     * @return errorInfoList エラー情報リスト
     */
    public List<InterfaceErrorInfo> getErrorInfoList() {
        // Returns the stored list itself, not a copy, and returns null until set, so callers
        // iterating it must check for null.
        return errorInfoList;
    }

    /**
     * インターフェース入力項目情報リストを取得する。
     * @return inputItemInfoList インターフェース入力項目情報リスト
     */
    public List<InterfaceInputItemInfo> getInputItemInfoList() {
        return inputItemInfoList;
    }

    /**
     * インターフェースコードを取得する。
     * @return interfaceCode インターフェースコード
     */
    public String getInterfaceCode() {
        return interfaceCode;
    }

    /**
     * インターフェース詳細情報を取得する。
     * @return interfaceDetailInfo インターフェース詳細情報
     */
    public InterfaceDetailInfo getInterfaceDetailInfo() {
        // Holds a single InterfaceDetailInfo, unlike the error and input item lists.
        return interfaceDetailInfo;
    }

    /**
     * メソッドを取得する。
     * @return method メソッド
     */
    public String getMethod() {
        return method;
    }

    /**
     * Post情報を取得する。
     * @return postData Post情報
     */
    public String getPostData() {
        return postData;
    }

    /**
     * URLを取得する。
     * @return url URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * ヘッダ情報追加を設定する。
     * @param addHeader ヘッダ情報追加
     */
    public void setAddHeader(String addHeader) {
        this.addHeader = addHeader;
    }

    /**
     * エラー情報リストを設定する。
     * @param errorInfoList エラー情報リスト
     */
    public void setErrorInfoList(List<InterfaceErrorInfo> errorInfoList) {
        this.errorInfoList = errorInfoList;
    }

    /**
     * インターフェース入力項目情報リストを設定する。
     * @param inputItemInfoList インターフェース入力項目情報リスト
     */
    public void setInputItemInfoList(List<InterfaceInputItemInfo> inputItemInfoList) {
        this.inputItemInfoList = inputItemInfoList;
    }

    /**
     * インターフェースコードを設定する。
     * @param interfaceCode インターフェースコード
     */
    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    /**
     * インターフェース詳細情報を設定する。
     * @param interfaceDetailInfo インターフェース詳細情報
     */
    public void setInterfaceDetailInfo(InterfaceDetailInfo interfaceDetailInfo) {
        this.interfaceDetailInfo = interfaceDetailInfo;
    }

    /**
     * メソッドを設定する。
     * @param method メソッド
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Post情報を設定する。
     * @param postData Post情報
     */
    public void setPostData(String postData) {
        this.postData = postData;
    }

    /**
     * URLを設定する。
     * @param url URL
     */
    public void setUrl(String url) {
        // Stores the URL string as given, without validation.
        this.url = url;
    }

}
