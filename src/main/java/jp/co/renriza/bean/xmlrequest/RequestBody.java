/*
 * Gathers the request's service, inquiry, screen, biometrics and custom-message sections and
 * serializes them into one <body> element in a fixed order. The order is service, inquiry,
 * biometrics if present, screen, then custom message if present. Each section supplies its own XML
 * through its toXml().
 */
package jp.co.renriza.bean.xmlrequest;

import jp.co.renriza.common.OtpException;

/**
 * リクエストボディJavaBean
 */
public class RequestBody
{
    /**
     * リクエストサービス情報
     */
    private RequestServiceInf serviceInf;
    /**
     * リクエスト問い合わせ情報
     */
    private RequestInquiryInf inquiryInf;
    /**
     * リクエスト画面情報
     */
    private RequestScreenInf screenInf;
    /**
     * リクエストバイオメトリクス情報
     */
    private RequestBiometricsInf biometricsInf;

    /**
     * リクエストカスタムメッセージ情報
     */
    private RequestCustomMessageInf customMessageInf;

    /**
     * リクエストバイオメトリクス情報を取得します。
     * @return リクエストバイオメトリクス情報
     */
    public RequestBiometricsInf getBiometricsInf()
    {
        return biometricsInf;
    }

    /**
     * リクエストカスタムメッセージ情報を取得します。
     * @return リクエストカスタムメッセージ情報
     */
    public RequestCustomMessageInf getCustomMessageInf()
    {
        return customMessageInf;
    }

    /**
     * リクエスト問い合わせ情報を取得します。
     * @return リクエスト問い合わせ情報
     */
    public RequestInquiryInf getInquiryInf()
    {
        return inquiryInf;
    }

    /**
     * リクエスト画面情報を取得します。
     * @return リクエスト画面情報
     */
    public RequestScreenInf getScreenInf()
    {
        return screenInf;
    }

    /**
     * リクエストサービス情報を取得します。
     * @return リクエストサービス情報
     */
    public RequestServiceInf getServiceInf()
    {
        return serviceInf;
    }

    /**
     * リクエストバイオメトリクス情報をセットします。
     * @param biometricsInf リクエストバイオメトリクス情報
     */
    public void setBiometricsInf(RequestBiometricsInf biometricsInf)
    {
        this.biometricsInf = biometricsInf;
    }

    /**
     * リクエストカスタムメッセージ情報をセットします。
     * @param customMessageInf リクエストカスタムメッセージ情報
     */
    public void setCustomMessageInf(RequestCustomMessageInf customMessageInf)
    {
        this.customMessageInf = customMessageInf;
    }

    /**
     * リクエスト問い合わせ情報をセットします。
     * @param inquiryInf リクエスト問い合わせ情報
     */
    public void setInquiryInf(RequestInquiryInf inquiryInf)
    {
        this.inquiryInf = inquiryInf;
    }

    /**
     * リクエスト画面情報をセットします。
     * @param screenInf リクエスト画面情報
     */
    public void setScreenInf(RequestScreenInf screenInf)
    {
        this.screenInf = screenInf;
    }

    /**
     * リクエストサービス情報をセットします。
     * @param serviceInf リクエストサービス情報
     */
    public void setServiceInf(RequestServiceInf serviceInf)
    {
        this.serviceInf = serviceInf;
    }

    /**
     * 送信用XML
     */
    public String toXml() throws OtpException
    {
        // Service, inquiry and screen info are dereferenced without a null check, so all three
        // must be set before toXml(); a missing one throws NullPointerException.
        StringBuilder rtnXml = new StringBuilder("<body>");
        rtnXml.append(getServiceInf().toXml());
        rtnXml.append(getInquiryInf().toXml());
        // Biometrics and custom message info are optional: when null their elements are left out
        // entirely. Biometrics is placed between inquiry and screen, and custom message after
        // screen, so moving these appends changes the element order of the sent XML.
        if(getBiometricsInf() != null){
            rtnXml.append(getBiometricsInf().toXml());
        }
        rtnXml.append(getScreenInf().toXml());
        if(getCustomMessageInf()!=null){
            rtnXml.append(getCustomMessageInf().toXml());
        }
        rtnXml.append("</body>");

        return rtnXml.toString();
    }
}
