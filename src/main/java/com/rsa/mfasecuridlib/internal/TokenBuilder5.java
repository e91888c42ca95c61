/*
 * Provisions a token over CTKIP. buildToken validates its inputs, builds XML fragments describing
 * the device and its binding id, and has a SoapTokenClient run the exchange. It then reads the
 * negotiated settings and key from that client's codec into a TokenMetadataHolder, hands the key
 * bytes to a SecretHolder and wipes them, and has the token listener check the holder. Encryption,
 * decryption and date-parsing failures are rethrown as library exceptions with fixed codes.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CtkipException;
import com.rsa.mfasecuridlib.exception.CtkipInvalidActivationCodeLengthException;
import com.rsa.mfasecuridlib.exception.CtkipInvalidUrlLengthException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

// this builds a token
public class TokenBuilder5 {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.w8";


    public final boolean isEncrypted;
    public Marker2 settings;
    public ActivationStore activationStore;
    public SecureVolleyClient deviceStore;
    public MfaMarker cryptoProvider;
    public DataMarker deviceBinding;
    public Marker tokenListener;

    public TokenBuilder5(Marker2 settings, ActivationStore activationStore,
            SecureVolleyClient deviceStore, MfaMarker cryptoProvider,
            DataMarker deviceBinding, Marker tokenListener,
            boolean isEncrypted) throws InvalidParameterException {
        // Only these four collaborators are required; settings and activationStore may be null and
        // are passed to SoapTokenClient as given.
        if (null == deviceStore
                || null == cryptoProvider
                || null == deviceBinding
                || null == tokenListener) {
            // Code 2340 covers any of the four checks without saying which one failed.
            throw new InvalidParameterException(2340);
        }
        this.settings = settings;
        this.activationStore = activationStore;
        this.deviceStore = deviceStore;
        this.cryptoProvider = cryptoProvider;
        this.deviceBinding = deviceBinding;
        this.tokenListener = tokenListener;
        this.isEncrypted = isEncrypted;
    }

    /**
     * Builds token using CTKIP protocol.
     *
     * @param url              : URL of CTKIP server
     * @param activationCode   : activation code
     * @return TokenMetadataHolder : token metadata
     * @throws CtkipException         : Exception thrown when failed to try CTKIP.
     * @throws ExpiredTokenException  : Exception thrown when the token has already expired.
     * @throws InvalidDeviceBindingException  : Exception thrown when Device Binder is invalid.
     * @throws InvalidParameterException      : Exception thrown when passed invalid parameter.
     * @throws TokenImportFailureException    : Exception thrown when failed to import the token.
     * @throws UnsupportedTokenFormatException: Exception thrown when the token is not supported.
     */
    public TokenMetadataHolder buildToken(String url, String activationCode)
            throws CtkipException, ExpiredTokenException,
            InvalidDeviceBindingException, InvalidParameterException,
            TokenImportFailureException, UnsupportedTokenFormatException {
        SecurIdHelper.logVerbose(TAG, "buildToken", "start");
        // A null activation code or URL throws NullPointerException here rather than a library
        // exception. An empty activation code is reported before an empty URL.
        if (activationCode.length() == 0) {
            SecurIdHelper.logInfo(TAG, "buildToken", "activation code length is 0");
            throw new CtkipInvalidActivationCodeLengthException(2341);
        }
        if (url.length() == 0) {
            SecurIdHelper.logInfo(TAG, "buildToken", "url length is 0");
            throw new CtkipInvalidUrlLengthException(2342);
        }
        String strDeviceSpecs = "";
        String strOpaqueData = "";

        // The device specs are a fixed XML fragment: version 1.2, a constant manufacturer, and
        // Android as the form factor.
        if (null != deviceBinding) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<Version>").append("1.2").append("</").append("Version").append(">");
            stringBuilder.append("<Manufacturer>Sample Vendor Ltd.</Manufacturer>");
            stringBuilder.append("<").append("FormFactor").append(">").append("Android").append("</").append("FormFactor").append(">");
            strDeviceSpecs = stringBuilder.toString();
        } else
        {
            strDeviceSpecs = "<Version></Version><Manufacturer>Sample Vendor Ltd.</Manufacturer><FormFactor></FormFactor>";
        }

        if (null != deviceBinding) {
            StringBuilder stringBuilder;
            // The cast means deviceBinding must be a DeviceIdGenerator; any other DataMarker fails
            // with ClassCastException before the request is sent.
            DeviceIdGenerator deviceIdGenerator = (DeviceIdGenerator)deviceBinding;

            String deviceId = deviceIdGenerator.getDeviceId();
            stringBuilder = new StringBuilder();
            stringBuilder.append("<Extensions>");
            stringBuilder.append("<Extension>");
            stringBuilder.append("<DeviceBindingId>").append(deviceId).append("</").append("DeviceBindingId").append(">");
            stringBuilder.append("</Extension>");

            stringBuilder.append("<Extension>");
            stringBuilder.append("<DeviceClassId>").append("YOUR_DEVICE_CLASS_ID").append("</").append("DeviceClassId").append(">");
            stringBuilder.append("</Extension>");

            stringBuilder.append("</Extensions>");
            strOpaqueData = stringBuilder.toString();
        }

        // A new client is created on every call, so nothing from one import carries over to the
        // next.
        SoapTokenClient soapTokenClient = new SoapTokenClient(deviceStore, this.settings, this.activationStore, this.isEncrypted);
        try {
            // ask SoapTokenClient to import the token.
            soapTokenClient.startNewTokenRequest(url, escapeXml(activationCode), strDeviceSpecs, strOpaqueData);

            // The nickname is read before readResponse, and every field below is read after it.
            // Each read first calls requireInitialized on the codec.
            XmlCodec soapMessageCodec = soapTokenClient.soapClient;
            soapMessageCodec.requireInitialized();
            String tokenName = soapMessageCodec.nickname;
            tokenName = (tokenName != null) ? tokenName : "";
            String userName = soapTokenClient.readResponse();

            soapMessageCodec = soapTokenClient.soapClient;
            soapMessageCodec.requireInitialized();
            int digits = soapMessageCodec.otpLength;

            soapMessageCodec = soapTokenClient.soapClient;
            soapMessageCodec.requireInitialized();
            int interval = soapMessageCodec.otpTimeInterval;

            soapMessageCodec = soapTokenClient.soapClient;
            soapMessageCodec.requireInitialized();
            int offline = soapMessageCodec.otpModeValue;

            soapMessageCodec = soapTokenClient.soapClient;
            soapMessageCodec.requireInitialized();
            int lifetimeHours = soapMessageCodec.actionCode;

            soapMessageCodec = soapTokenClient.soapClient;
            soapMessageCodec.requireInitialized();
            String persistedSession = soapMessageCodec.serial;

            soapMessageCodec = soapTokenClient.soapClient;
            soapMessageCodec.requireInitialized();
            int version = 0;
            // Only the exact string "1" sets version to 1; null, empty or any other value leaves
            // it at 0.
            if ("1".equals(soapMessageCodec.deviceCompliance)) {
                SecurIdHelper.logInfo(TAG, "buildToken", "device compliance is required");
                version = 1;
            } else {
                SecurIdHelper.logInfo(TAG, "buildToken", "device compliance is not required");
                version = 0;
            }

            // A missing serial is stored as an empty string rather than null.
            persistedSession = (persistedSession == null) ? "" : persistedSession;

            soapMessageCodec = soapTokenClient.soapClient;
            soapMessageCodec.requireInitialized();
            String tokenId = soapMessageCodec.keyExpiryDate;

            long expDate = 0L;
            // Only the first ten characters, the yyyy-MM-dd part, are parsed, giving midnight GMT.
            // A null value or one shorter than ten characters leaves expDate at 0. Text that does
            // not parse raises ParseException, which is rethrown below as code 2344.
            if (tokenId != null && tokenId.length() >= 10) {
                tokenId = tokenId.substring(0, 10);
                TimeZone timezone = TimeZone.getTimeZone("GMT-0");
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                dateFormat.setTimeZone(timezone);
                expDate = dateFormat.parse(tokenId).getTime();
            }

            // The key bytes go to the SecretHolder first and are wiped afterwards, so this order
            // must stay; wiping first would hand the holder already-wiped bytes. The two casts
            // require cryptoProvider to be both a CryptoProvider and an AesGcmCipher.
            byte[] clientRandom = soapTokenClient.soapClient.tokenKey;
            SecretHolder secret = new SecretHolder((CryptoProvider) this.cryptoProvider);
            secret.setSecret(clientRandom);

            ((AesGcmCipher)this.cryptoProvider).secureWipe(clientRandom);
            // A name longer than 32 characters is cut to its first 32; shorter names, including
            // the empty default, pass unchanged.
            if (tokenName.length() > 32) {
                tokenName = tokenName.substring(0, 32);
            }
            TokenMetadataHolder tokenMetadataHolder;

            // The arguments after persistedSession are constants for a newly imported token,
            // except version, which carries the device compliance flag.
            tokenMetadataHolder = new TokenMetadataHolder(
                    secret,
                    tokenName,
                    userName,
                    0L,
                    expDate,
                    digits,
                    interval,
                    offline,
                    lifetimeHours,
                    persistedSession,
                    1,
                    0,
                    0,
                    0L,
                    version,
                    0
            );

            ((TokenValidator)this.tokenListener).validateToken(tokenMetadataHolder);
            // validateToken above requires tokenListener to be a TokenValidator, and any exception
            // it throws propagates unchanged. Reaching this line means the holder was accepted.
            SecurIdHelper.logVerbose(TAG, "buildToken", "end");
            return tokenMetadataHolder;
        } catch (EncryptFailException ee) {
            SecurIdHelper.logErrorWithCause(TAG, "EncryptFailException", ee);
            throw new TokenImportFailureException(2343);
        } catch (ParseException pe) {
            SecurIdHelper.logErrorWithCause(TAG, "ParseException", pe);
            throw new CtkipException(2344);
        } catch (DecryptFailException de) {
            SecurIdHelper.logErrorWithCause(TAG, "DecryptFailException", de);
            throw new TokenImportFailureException(2345);
        }
    }

    /**
     * Unescapes the XML entities, then escapes all the <, >, ", ', & characters.
     *
     * @param dataString: data to process
     * @return String: processed string
     */
    public final String escapeXml(String dataString) {
        // Unescaping first keeps escaped input from being escaped twice. "x &amp; y" stays "x
        // &amp; y", while "a<b" becomes "a&lt;b". & is escaped first so the entities added
        // afterwards stay intact. The patterns hold no regex metacharacters, so replaceAll matches
        // them literally.
        return dataString.replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&quot;", "\"")
                .replaceAll("&apos;", "'")
                .replaceAll("&amp;", "&")
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
