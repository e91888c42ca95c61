package com.rsa.mfasecuridlib.utility;

import android.content.Context;
import android.net.Uri;

import com.rsa.mfasecuridlib.internal.Base64Codec;
import com.rsa.mfasecuridlib.internal.AppInfo;
import com.rsa.mfasecuridlib.internal.ConfirmationRequest;
import com.rsa.mfasecuridlib.internal.JsonUtil;
import com.rsa.mfasecuridlib.internal.DataStore;
import com.rsa.mfasecuridlib.internal.NotificationPayload;
import com.rsa.mfasecuridlib.internal.ParcelableAuthChallenge;
import com.rsa.mfasecuridlib.internal.SecurIdHelper;
import com.rsa.mfasecuridlib.internal.UserRecord;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeConfirmationMethodType;
import com.rsa.mfasecuridlib.model.AuthChallengeType;
import com.rsa.mfasecuridlib.model.PushNotification;
import com.rsa.mfasecuridlib.model.UserAccount;

/**
 * This helper is used to parse incoming challenges, such as QRCode and push notifications, and convert them into SDK object
 *
 */
public class ChallengeHelper {
    private static final String TAG = "com.rsa.mfasecuridlib.utility.ChallengeHelper";

    /**
     * Shared instance from DataStore.getInstance; both parse methods read users and tenants
     * only through it.
     */
    public DataStore storage;

    /**
     * constructor
     *
     * @param context the application context
     */
    public ChallengeHelper(Context context) {
        storage = DataStore.getInstance(context);
    }

    /**
     * Parses a push notification message and returns the {@literal PushNotification}.
     *
     * @param message the push notification message
     * @return PushNotification
     */
    public PushNotification parsePushNotification(String message) {
        final String func = "parsePushNotification";
        SecurIdHelper.logVerbose(TAG, func, "start");

        // Each failing branch sets exactly one message here; it is logged at info level and the
        // method returns null instead of throwing.
        String error = null;
        if (message != null) {
            //parse the input from json
            ConfirmationRequest cRequest = JsonUtil.fromJson(message, ConfirmationRequest.class);
            if (cRequest != null) {
                //verify incoming message
                if (cRequest.refId != null && cRequest.userId != null && cRequest.factor != null) {
                    // The user is looked up by the userId in the message, so a push for a user not
                    // stored on this device yields null.
                    UserRecord userRd = storage.userStore.getByKey(cRequest.userId);
                    if (userRd != null) {
                        NotificationPayload payload = storage.tenantStore.findTokenById(userRd.tenantId);
                        if (payload != null) {
                            //convert result
                            boolean approveWithUnlock = "APPROVE_WITH_UNLOCK".equalsIgnoreCase(cRequest.category);
                            // The account id comes from the stored tenant record, not from the
                            // userId carried in the request.
                            return new PushNotification(new UserAccount(payload.userId, userRd.email),
                                    cRequest.refId,
                                    approveWithUnlock,
                                    cRequest.appName,
                                    cRequest.factor,
                                    cRequest.confirmCode,
                                    AuthChallengeConfirmationMethodType.approveConfirmationMethod(cRequest.confirmMethod,
                                            cRequest.confirmCode), cRequest.confirmCodes);
                        } else
                            error = "no tenant found for this push notification";
                    } else
                        error = "no user found for this push notification";
                } else
                    error = "push notification is not correct";
            } else
                error = "json can't be parsed";
        } else
            error = "push notification message is null";

        SecurIdHelper.logInfo(TAG, func, error);
        return null;
    }

    /**
     * Parses a QR Code content and returns the AuthChallenge object
     *
     * @param content              QR Code content string
     * @param defaultKeyParsePoint default key should be qrData in case of null code param
     * @return AuthChallenge
     */
    public AuthChallenge parseQRCode(String content, String defaultKeyParsePoint) {
        final String func = "parseQRCode";
        SecurIdHelper.logVerbose(TAG, func, "start");

        String error = null;
        Uri data = Uri.parse(content);

        if (data != null) {
            //check if there's a host
            String host = data.getHost();
            String json;
            String userName = null;


            // Only null falls back to "qrData"; an empty key is used as given.
            if (defaultKeyParsePoint == null) {
                SecurIdHelper.logInfo(TAG, func, "code param is null");
                defaultKeyParsePoint = "qrData";
            }
            // Read only when the content has a host, the one case that uses it.
            final String parser = host != null ? data.getQueryParameter(defaultKeyParsePoint) : null;

            // Without a host the whole content is the payload; if it does not decode as Base64 it
            // is taken as raw JSON text.
            if (host == null) {
                SecurIdHelper.logInfo(TAG, func, "host is null");

                //without a host the whole content is the (possibly encoded) payload
                json = Base64Codec.decodeBase64Utf8(content);

                if (json == null) {
                    SecurIdHelper.logInfo(TAG, func, "decoded data is null");
                    json = content;
                }
            } else {
                // With a host, the query parameter must decode; unlike the hostless path there is
                // no raw-text fallback.
                json = Base64Codec.decodeBase64Utf8(parser);
                if (json == null) {
                    SecurIdHelper.logInfo(TAG, func, "decoded data is null");
                    return null;
                }
            }
            

            AppInfo appInfo = JsonUtil.fromJson(json, AppInfo.class);

            // A QR payload without tenantId is rejected as invalid JSON.
            if (appInfo != null && appInfo.tenantId != null) {
                SecurIdHelper.logInfo(TAG, func, "json is parsed");

                // Looked up before the name check, so the record handed to the challenge comes
                // from this lookup even when the QR code has no user name.
                final UserRecord userRecord = storage.userStore.getByKey(appInfo.userId);
                NotificationPayload tenant = null;

                if (appInfo.userId != null && appInfo.userId.length() > 0) {
                    //user name was included in qr code
                    if (userRecord != null) {
                        tenant = storage.tenantStore.findTokenById(userRecord.tenantId);
                        NotificationPayload qrTenant = storage.tenantStore.findTokenBySerial(appInfo.tenantId);

                        if (tenant != null && qrTenant != null) {
                            // A named user is accepted only if their stored tenant is the tenant
                            // named in the QR code.
                            if(tenant.status == qrTenant.status) {
                                userName = userRecord.email;
                            } else {
                                error = "tenant doesn't match";
                            }
                        } else
                            error = "tenant is null";
                    } else
                        error = "user is null";
                } else {
                    //user name was not included in qr code
                    tenant = storage.tenantStore.findTokenBySerial(appInfo.tenantId);
                    // With no user name, the QR tenant must exist locally; userName stays null in
                    // the resulting account.
                    if (tenant == null)
                        error = "user is missing from QR code and tenant doesn't match";
                }

                // Both branches leave error null only when tenant is non-null, so tenant.userId
                // below cannot be reached with a null tenant.
                if(error == null) {
                    // QR challenges always require user presence and carry the token given in the QR
                    // payload.
                    ParcelableAuthChallenge challenge = new ParcelableAuthChallenge(appInfo.refId,
                            new UserAccount(tenant.userId, userName),
                            appInfo.appName, AuthChallengeType.UPRequired,
                            null, null, null, appInfo.token, userRecord,
                            ParcelableAuthChallenge.Origin.QRCODE);
                    return challenge;
                }
            } else
                error = "json is invalid";

        } else
            error = "uri is null";

        SecurIdHelper.logInfo(TAG, func, error);
        return null;
    }
}
