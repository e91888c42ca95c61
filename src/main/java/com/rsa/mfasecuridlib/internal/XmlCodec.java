package com.rsa.mfasecuridlib.internal;

import android.util.Base64;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State of one CT-KIP exchange (client nonce, the server's key and nonce, the token key and the
 * token parameters the server sent) and the small XML helpers used to build and read its
 * messages.
 */
public class XmlCodec {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.x8";

    /** Encrypts the client nonce to the server key; an RsaBlockEncryptor. */
    public Marker2 encryptor;

    /** 0 before the first round, 1 once the ClientHello is sent. */
    public int state;
    public int dspCode;
    public int actionCode;

    public byte[] clientNonce;
    public byte[] serverNonce;
    public BigInteger modulus;
    public BigInteger exponent;
    public byte[] modulusBytes;
    public byte[] exponentBytes;
    public byte[] serverMac;
    public byte[] tokenKey;
    public byte[] tokenId;
    public byte[] keyId;
    public String keyExpiryDate;
    public int otpLength = 8;
    public int otpTimeInterval = 60;
    public int otpModeValue;
    public String nickname;
    public String serial;
    public String deviceCompliance;

    public XmlCodec(Marker2 encryptor) {
        this.encryptor = encryptor;
        this.clientNonce = new byte[16];
        SecureRandomHolder.getInstance().fillRandomBytes(this.clientNonce);
    }

    public void requireInitialized() {
        if (state == 0) {
            SecurIdHelper.logWarn(TAG, "requireInitialized", "no exchange started");
            throw new IllegalStateException("no CT-KIP exchange started");
        }
    }

    /** The text of the first element with this (prefixed) name, or null. */
    public String findElementValue(String tagName, String xml) {
        if (xml == null) {
            return null;
        }
        Matcher m = elementPattern(tagName).matcher(xml);
        return m.find() ? m.group(2) : null;
    }

    /** The text of the index-th (from 1) element with this name; throws when there is none. */
    public String getElementValue(String xml, String tagName, int index) {
        Matcher m = elementPattern(tagName).matcher(xml);
        for (int i = 0; i < index; i++) {
            if (!m.find()) {
                throw new IllegalArgumentException("no element " + tagName);
            }
        }
        return m.group(2);
    }

    /** The value of an attribute of the first element that has it, or "". */
    public String getAttribute(String name, String xml) {
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** The name, with its namespace prefix, of the first element with this local name. */
    public String getTagName(String localName, String xml) {
        Matcher m = Pattern.compile("<((?:[\\w.-]+:)?" + Pattern.quote(localName) + ")[\\s/>]").matcher(xml);
        return m.find() ? m.group(1) : localName;
    }

    public String buildElement(String tagName, String attributes, String value) {
        StringBuilder sb = new StringBuilder("<").append(tagName);
        if (attributes != null && attributes.trim().length() > 0) {
            sb.append(' ').append(attributes.trim());
        }
        return sb.append('>').append(value).append("</").append(tagName).append('>').toString();
    }

    public String buildBase64Element(String tagName, String attributes, byte[] value) {
        return buildElement(tagName, attributes, Base64.encodeToString(value, Base64.NO_WRAP));
    }

    public String buildBinaryElement(String tagName, String attributes, byte[] value) {
        return buildBase64Element(tagName, attributes, value);
    }

    private static Pattern elementPattern(String tagName) {
        String name = tagName.indexOf(':') >= 0 ? Pattern.quote(tagName) : "(?:[\\w.-]+:)?" + Pattern.quote(tagName);
        return Pattern.compile("<(" + name + ")(?:\\s[^>]*)?>(.*?)</\\1>", Pattern.DOTALL);
    }
}
