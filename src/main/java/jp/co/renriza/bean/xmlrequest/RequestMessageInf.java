/*
 * Serializes a message ID and message text, both given at construction, into a <messageinf>
 * element. The ID is sent as escaped text and the message only as its SecurityUtils.md5Hex value.
 * Encoding and algorithm failures are rethrown as OtpException.
 */
package jp.co.renriza.bean.xmlrequest;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import jp.co.renriza.common.OtpException;

import app.security.util.SecurityUtils;

/**
 * メッセージモデルJavaBean
 */
public class RequestMessageInf
{

    /**
     * メッセージID
     */
    private String messageId;

    /**
     * メッセージ
     */
    private String message;

    /**
     * コンストラクタ
     */
    public RequestMessageInf(String messageId , String message)
    {
        this.messageId = messageId;
        this.message = message;
    }

    /**
     * 送信用XML
     * @throws OtpException
     */
    public String toXml() throws OtpException
    {
        StringBuilder rtnXml = new StringBuilder("<messageinf>");
        rtnXml.append("<messageid>");
        // & is replaced before < and >; otherwise the & inside the newly inserted &lt; would be
        // escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c". A null ID gives an empty
        // element.
        rtnXml.append((messageId == null ? "" : messageId).replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</messageid>");

        String messageHash;
        try
        {
            // The two checked exceptions are wrapped so callers handle a single OtpException. A
            // null message throws NullPointerException, which is not caught here.
            messageHash = SecurityUtils.md5Hex(message.getBytes("UTF-8"));
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new OtpException(e);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new OtpException(e);
        }

        rtnXml.append("<messagehash>");
        rtnXml.append((messageHash == null ? "" : messageHash).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
        rtnXml.append("</messagehash>");

        rtnXml.append("</messageinf>");

        return rtnXml.toString();
    }

}
