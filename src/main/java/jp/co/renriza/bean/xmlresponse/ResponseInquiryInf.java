/*
 * Carries the contact details for inquiries read from inquiryinf: a free-text inquiry string, a
 * mail address, a phone number and a website URL, all as plain strings. Every element is optional,
 * so any getter can return null when the server omits that field. No format checks are made here
 * on the address, number or URL.
 */
package jp.co.renriza.bean.xmlresponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 'inquiryinf'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "inquiryinf")
public class ResponseInquiryInf {
    @Element(name = "inquiry", required = false)
    private String inquiry;
    @Element(name = "mailaddress", required = false)
    private String mailAddress;
    @Element(name = "phonenumber", required = false)
    private String phoneNumber;
    @Element(name = "websiteurl", required = false)
    private String websiteUrl;

    public String getInquiry() {
        return inquiry;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setInquiry(String inquiry) {
        this.inquiry = inquiry;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

}
