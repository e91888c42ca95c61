/*
 * Runs the client side of a two-round provisioning exchange and reads PIN settings from the
 * provisioning payload. processIncomingPacket takes one server packet and stores its
 * ProvisioningData and AuthData. It then branches on the decoded Response: a ServerHello produces
 * a ClientNonce reply wrapped in a ClientRequest, and a ServerFinished derives the token key,
 * checks the server MAC and returns null. getPinHandling decodes the stored provisioning data,
 * passes it to the activation store and writes nickname, serial, compliance and an action code
 * into the shared XmlCodec. Nonces, RSA key, token key and dspCode all live on that XmlCodec, and
 * the finished step fails unless the server nonce and modulus from a hello are present.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.CtkipException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.math.BigInteger;

public class CtkipSession {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.y8";

    public String pendingRequest = null;

    public String pendingResponse = null;

    public String lastStatus = null;

    /**
     * Base64 text of the last packet's ProvisioningData element, or null when it was absent;
     * getPinHandling decodes it and the ClientRequest sends it back.
     */
    public String provisioningData = null;

    /**
     * AuthData from the last packet, echoed in the next ClientRequest, or null when absent.
     */
    public String authData = null;

    /**
     * Serves both as the XML parser and as the holder of protocol and device state that both
     * methods read and write.
     */
    public XmlCodec xmlCodec;

    public CtkipSession(XmlCodec xmlCodec) {
        this.xmlCodec = xmlCodec;
    }

    /**
     * Returns -2 when the provisioning data is empty, otherwise an action code chosen from the
     * PinType and AddPIN elements; the same value is stored as xmlCodec.actionCode.
     */
    public int getPinHandling(ActivationStore activationStore) throws CtkipException {
        int i;
        SecurIdHelper.logVerbose(TAG, "getPinHandling", "start");
        if (this.provisioningData.length() == 0) {
            i = -2;
        } else {
            byte[] decodeBase64 = Base64Codec.decodeBase64(this.provisioningData);
            String str = new String(decodeBase64);
            // Replace the leading declaration with one that names the UTF-8 encoding
            if (str.indexOf("encoding") < 0) {
                byte[] bytes = SecurIdHelper.stringToUtf8Bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                int length = 0;
                // Byte 62 is '>'. When the data opens with a declaration, everything up to and
                // including the first one is dropped. The UTF-8 declaration is put in front.
                for (int i3 = 0; str.startsWith("<?xml") && i3 < decodeBase64.length; i3++) {
                    if (decodeBase64[i3] == 62) {
                        length = i3 + 1;
                        break;
                    }
                }
                byte[] bArr = new byte[((bytes.length + decodeBase64.length) - length)];
                System.arraycopy(bytes, 0, bArr, 0, bytes.length);
                System.arraycopy(decodeBase64, length, bArr, bytes.length, decodeBase64.length - length);
                decodeBase64 = bArr;
            }
            // Only the rewritten bytes reach the activation store, while the element lookups below
            // still parse the original string; load failures are ignored so parsing continues.
            if (activationStore != null) {
                try {
                    activationStore.loadXml(decodeBase64);
                } catch (Exception unused) {
                }
            }
            // PinType becomes 1 or 0 from its first character; a missing, empty or other-valued
            // element, or a lookup that throws, leaves -1.
            int i2 = -1;
            try {
                String elementValue = this.xmlCodec.getElementValue(str, "PinType", 1);
                if (elementValue.length() != 0) {
                    if (elementValue.charAt(0) == '1') {
                        i2 = 1;
                        this.xmlCodec.requireInitialized();
                    } else if (elementValue.charAt(0) == '0') {
                        i2 = 0;
                        this.xmlCodec.requireInitialized();
                    }
                }
            } catch (Exception unused2) {
            }
            // AddPIN is read the same way into i4.
            int i4 = -1;
            try {
                String elementValue2 = this.xmlCodec.getElementValue(str, "AddPIN", 1);
                if (elementValue2.length() != 0) {
                    if (elementValue2.charAt(0) == '1') {
                        i4 = 1;
                        this.xmlCodec.requireInitialized();
                    } else if (elementValue2.charAt(0) == '0') {
                        i4 = 0;
                        this.xmlCodec.requireInitialized();
                    }
                }
            } catch (Exception unused3) {
            }
            try {
                XmlCodec configuration5 = this.xmlCodec;
                String str2;
                // A stored Nickname setting takes precedence when an activation store is given;
                // otherwise the trimmed XML value is used, with null becoming an empty string.
                if (activationStore != null) {
                    str2 = activationStore.readSettingOrDefault("Nickname", 0);
                } else {
                    String elementValue3 = this.xmlCodec.getElementValue(str, "Nickname", 1);
                    str2 = (elementValue3 == null || elementValue3.trim() == "") ? "" : elementValue3.trim();
                }
                configuration5.requireInitialized();
                configuration5.nickname = str2;
            } catch (Exception unused4) {
            }
            try {
                String elementValue4 = this.xmlCodec.getElementValue(str, "DeviceSerialNumber", 1);
                XmlCodec xmlCodec = this.xmlCodec;
                String serial = (elementValue4 == null || elementValue4.trim() == "") ? "" : elementValue4.trim();
                xmlCodec.requireInitialized();
                xmlCodec.serial = serial;
            } catch (Exception unused5) {
            }
            try {
                String elementValue5 = this.xmlCodec.getElementValue(str, "DeviceCompliance", 1);
                XmlCodec configuration6 = this.xmlCodec;
                // A missing or blank DeviceCompliance defaults to "0".
                String str3 = (elementValue5 == null || elementValue5.trim().isEmpty()) ? "0" : elementValue5.trim();
                configuration6.requireInitialized();
                configuration6.deviceCompliance = str3;
            } catch (Exception unused6) {
            }
            // With PinType 1 the result is 32; with PinType 0 it is 31 when AddPIN is 0 and 33
            // otherwise; with no PinType it is 31, 33 or 32 for AddPIN 0, 1 or absent. For
            // example, no PinType and AddPIN 1 gives 33.
            if (i2 == -1) {
                if (i4 == -1) {
                    i = 32;
                } else if (i4 == 0) {
                    i = 31;
                } else if (i4 == 1) {
                    i = 33;
                } else {
                    i = -2;
                }
            } else if (i2 == 0) {
                if (i4 == -1) {
                    i = 33;
                } else if (i4 == 0) {
                    i = 31;
                } else if (i4 == 1) {
                    i = 33;
                } else {
                    i = -2;
                }
            } else if (i2 == 1) {
                i = 32;
            } else {
                i = -2;
            }
        }
        XmlCodec configuration8 = this.xmlCodec;
        configuration8.requireInitialized();
        configuration8.actionCode = i;
        SecurIdHelper.logVerbose(TAG, "getPinHandling", "end " + i);
        return i;
    }

    /**
     * Returns the next ClientRequest XML after a ServerHello, or null after a verified
     * ServerFinished; fails with 2318 when there is no decodable Response, 2314 on a status other
     * than Continue or Success, and 2312 when the Response is neither message.
     */
    public String processIncomingPacket(String str) throws CtkipException, EncryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "processIncomingPacket", "start");
        // These are stored before the Response is checked, so even a rejected packet replaces the
        // previous ProvisioningData and AuthData.
        this.provisioningData = this.xmlCodec.findElementValue("ProvisioningData", str);
        this.authData = this.xmlCodec.findElementValue("AuthData", str);
        String findElementValue = this.xmlCodec.findElementValue("Response", str);
        String result = null;
        byte[] bArr = null;
        if (findElementValue != null) {
            bArr = Base64Codec.decodeBase64(findElementValue);
        }
        if (bArr == null) {
            throw new CtkipException(2318);
        }
        String str2 = new String(bArr);
        XmlCodec configuration = this.xmlCodec;
        String tag = XmlCodec.TAG;
        SecurIdHelper.logVerbose(tag, "processIncomingPacket", "start");
        String request;
        // The message type is chosen by substring search, and ServerHello is tested first.
        if (str2.indexOf("ServerHello") >= 0) {
            SecurIdHelper.logVerbose(tag, "processIncomingPacket", "send hello message");
            String attribute = configuration.getAttribute("Status", str2);
            // Only a status of exactly "Continue" or "Success" is accepted.
            if (!"Continue".equals(attribute) && !"Success".equals(attribute)) {
                SecurIdHelper.logWarn(tag, "processIncomingPacket", "incorrect status code string");
                throw new CtkipException(2314);
            }
            String version = configuration.getAttribute("Version", str2);
            String sessionId = configuration.getAttribute("SessionID", str2);
            String findElementValue2 = configuration.findElementValue("ds:Exponent", str2);
            configuration.exponentBytes = findElementValue2 != null ? Base64Codec.decodeBase64(findElementValue2) : null;
            String findElementValue3 = configuration.findElementValue("ds:Modulus", str2);
            configuration.modulusBytes = findElementValue3 != null ? Base64Codec.decodeBase64(findElementValue3) : null;
            // Signum 1 keeps both numbers non-negative whatever the top bit of the first byte, so
            // a modulus starting with 0x80 stays positive.
            configuration.modulus = new BigInteger(1, configuration.modulusBytes);
            configuration.exponent = new BigInteger(1, configuration.exponentBytes);
            String findElementValue4 = configuration.findElementValue("Nonce", str2);
            configuration.serverNonce = findElementValue4 != null ? Base64Codec.decodeBase64(findElementValue4) : null;
            new String("");
            String extensions;
            // The Extensions content is required and is sent back unchanged inside the reply; a
            // lookup failure becomes 2313.
            try {
                extensions = configuration.getElementValue(str2, "Extensions", 1);
            } catch (Exception e) {
                SecurIdHelper.logErrorWithCause(tag, "processIncomingPacket", e);
                throw new CtkipException(2313);
            }
            byte[] encryptedNonce;
            // The client nonce already held on the codec is passed to the encryptor's random
            // source through setSeed, then encrypted under the server's modulus and exponent;
            // parameter errors surface as EncryptFailException 2317.
            try {
                RsaBlockEncryptor encryptor = (RsaBlockEncryptor) configuration.encryptor;
                byte[] clientNonce = configuration.clientNonce;
                if (clientNonce != null && clientNonce.length != 0) {
                    encryptor.randomProvider.random.setSeed(clientNonce);
                }
                encryptedNonce = ((RsaBlockEncryptor) configuration.encryptor).encryptBlock(configuration.clientNonce, configuration.modulus, configuration.exponent);
            } catch (InvalidParameterException e2) {
                SecurIdHelper.logErrorWithCause(tag, "InvalidParameterException", e2);
                throw new EncryptFailException(2317);
            }
            // The reply carries the server's Version and SessionID back verbatim, together with
            // the encrypted nonce and the extensions.
            request = "<ClientNonce xmlns=\"http://schemas.example/otps/schemas/2005/11/ct-kip#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\""
                    + version + "\" SessionID=\"" + sessionId + "\">"
                    + configuration.buildBase64Element("EncryptedNonce", "xmlns=\"\"", encryptedNonce)
                    + configuration.buildElement("Extensions",
                    "xmlns=\"\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
                    extensions)
                    + "</ClientNonce>";
            // dspCode is 2 after a hello, 0 after a verified finish and -2 after the failures in
            // the branches below.
            configuration.dspCode = 2;
        } else if (str2.indexOf("ServerFinished") >= 0) {
            SecurIdHelper.logVerbose(tag, "processIncomingPacket", "send finish message");
            String attribute2 = configuration.getAttribute("Status", str2);
            if (!"Continue".equals(attribute2) && !"Success".equals(attribute2)) {
                SecurIdHelper.logWarn(tag, "processIncomingPacket", "status code string is incorrect");
                throw new CtkipException(2314);
            }
            String findElementValue5 = configuration.findElementValue("Mac", str2);
            configuration.serverMac = findElementValue5 != null ? Base64Codec.decodeBase64(findElementValue5) : null;
            String findElementValue6 = configuration.findElementValue("TokenID", str2);
            configuration.tokenId = findElementValue6 != null ? Base64Codec.decodeBase64(findElementValue6) : null;
            String findElementValue7 = configuration.findElementValue("KeyID", str2);
            configuration.keyId = findElementValue7 != null ? Base64Codec.decodeBase64(findElementValue7) : null;
            configuration.keyExpiryDate = configuration.findElementValue("KeyExpiryDate", str2);
            configuration.findElementValue("ServiceID", str2);
            configuration.findElementValue("UserID", str2);
            configuration.findElementValue(configuration.getTagName("OTPFormat", str2), str2);
            String findElementValue8 = configuration.findElementValue(configuration.getTagName("OTPLength", str2), str2);
            if (findElementValue8 != null) {
                // OTPLength is optional; when it is absent, the previous otpLength stays.
                configuration.otpLength = Integer.parseInt(findElementValue8);
            }
            String findElementValue9 = configuration.findElementValue(configuration.getTagName("OTPMode", str2), str2);
            // OTPMode is mandatory, and a missing one fails with 2313.
            if (findElementValue9 == null) {
                SecurIdHelper.logWarn(tag, "processIncomingPacket", "OTPMode is missing");
                throw new CtkipException(2313);
            }
            int indexOf = findElementValue9.indexOf("TimeInterval");
            if (indexOf != -1) {
                // Skips the 12 letters of TimeInterval plus =" to reach the number, so for
                // TimeInterval="60" the text up to the next quote is 60; without TimeInterval,
                // otpModeValue is set to 1 and otpTimeInterval keeps its old value.
                int i = indexOf + 12 + 2;
                int indexOf2 = findElementValue9.indexOf("\"", i);
                configuration.otpTimeInterval = Integer.parseInt(findElementValue9.substring(i, indexOf2));
            } else {
                configuration.otpModeValue = 1;
            }
            String findElementValue10 = configuration.findElementValue("Mac", str2);
            configuration.serverMac = findElementValue10 != null ? Base64Codec.decodeBase64(findElementValue10) : null;
            // Derive the token key from the modulus and server nonce, then check the server MAC with it
            byte[] clientNonce = configuration.clientNonce;
            byte[] serverNonce = configuration.serverNonce;
            byte[] bArr3 = configuration.modulusBytes;
            // Any missing input fails the same way as a wrong MAC: code 2311, dspCode -2 and the
            // token key cleared.
            if (clientNonce == null || serverNonce == null || bArr3 == null) {
                configuration.dspCode = -2;
                configuration.tokenKey = null;
                SecurIdHelper.logWarn(XmlCodec.TAG, "processIncomingPacket", "mac is not matching");
                throw new CtkipException(2311);
            }
            // The message is the modulus bytes, the 14-byte label "Key generation", then the
            // server nonce, so a 128-byte modulus and a 16-byte nonce give 158 bytes; a CMAC keyed
            // with the client nonce over it becomes the token key.
            byte[] bArr5 = new byte[(bArr3.length + 14 + serverNonce.length)];
            System.arraycopy(bArr3, 0, bArr5, 0, bArr3.length);
            byte[] keyLabel = "Key generation".getBytes();
            System.arraycopy(keyLabel, 0, bArr5, bArr3.length, keyLabel.length);
            System.arraycopy(serverNonce, 0, bArr5, bArr3.length + 14, serverNonce.length);
            byte[] calculateCmac = configuration.tokenKey = CmacCalculator.calculateCmac(clientNonce, bArr5);
            byte[] bArr6 = configuration.clientNonce;
            // The expected server MAC is a CMAC keyed with the new token key over the 17-byte
            // label "MAC 2 Computation" followed by the client nonce.
            byte[] bArr7 = new byte[(bArr6.length + 17)];
            System.arraycopy("MAC 2 Computation".getBytes(), 0, bArr7, 0, 17);
            System.arraycopy(bArr6, 0, bArr7, 17, bArr6.length);
            byte[] calculateCmac2 = CmacCalculator.calculateCmac(calculateCmac, bArr7);
            byte[] serverMac = configuration.serverMac;
            // Only the first 16 bytes are compared, and both values must have at least that many.
            boolean z = serverMac != null && serverMac.length >= 16
                    && calculateCmac2 != null && calculateCmac2.length >= 16;
            if (z) {
                // Differences are OR-accumulated over all 16 bytes instead of stopping at the
                // first mismatch.
                int diff = 0;
                for (int i2 = 0; i2 < 16; i2++) {
                    diff |= calculateCmac2[i2] ^ serverMac[i2];
                }
                z = diff == 0;
            }
            if (!z) {
                configuration.dspCode = -2;
                configuration.tokenKey = null;
                SecurIdHelper.logWarn(XmlCodec.TAG, "processIncomingPacket", "mac is not matching");
                throw new CtkipException(2311);
            }
            configuration.dspCode = 0;
            // Nothing is left to send after a verified finish, so the method returns null.
            request = null;
        } else {
            configuration.dspCode = -2;
            throw new CtkipException(2312);
        }
        // Wraps the inner message with the stored AuthData and ProvisioningData, using empty
        // elements when either was absent, plus a Request element built by buildBase64Element from
        // the request bytes.
        if (request != null) {
            StringBuilder sb3 = new StringBuilder("<ClientRequest xmlns=\"http://ctkipservice.example\">");
            if (this.authData != null) {
                sb3.append(this.xmlCodec.buildElement("AuthData", "", this.authData));
            } else {
                sb3.append(this.xmlCodec.buildElement("AuthData", "", ""));
            }
            if (this.provisioningData != null) {
                sb3.append(this.xmlCodec.buildElement("ProvisioningData", "", this.provisioningData));
            } else {
                sb3.append(this.xmlCodec.buildElement("ProvisioningData", "", ""));
            }
            sb3.append(this.xmlCodec.buildBase64Element("Request", "", request.getBytes()));
            sb3.append("</ClientRequest>");
            result = sb3.toString();
        }
        return result;
    }
}
