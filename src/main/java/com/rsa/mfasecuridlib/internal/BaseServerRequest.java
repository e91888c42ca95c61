/*
 * Base for server commands: holds the stores, the client and a FieldCipher built from the key
 * manager, and resolves which server record and tenant code a request uses. Subclasses supply
 * onUpdate and may override handleResponse, using the helpers here for the target URL, the
 * enrollment body and the device host. serverLabel, serviceEndpoint and host are not set by either
 * constructor.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

import shared.util.text.helper.StringUtils;

public abstract class BaseServerRequest implements Command {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.m0";
    public final FieldCipher dataManager;
    public TokenRecord serverInfo;
    public CommandCallback2 listener;
    public final DataStore dataStore;
    public final String serverCode;
    public final ServerClient serviceProvider;
    public String serverLabel;
    public ServerUri serviceEndpoint;
    public String host;

    public BaseServerRequest(KeyManager2 keyManager, DataStore dataStore, ServerClient serviceProvider, TokenRecord serverInfo, String serverCode, CommandCallback2 listener) {
        this.dataStore = dataStore;
        this.serviceProvider = serviceProvider;
        this.dataManager = new FieldCipher(keyManager);
        this.serverInfo = serverInfo;
        this.serverCode = serverCode;
        this.listener = listener;
    }

    /**
     * serverInfo and serverCode are looked up by record.tenantId (the server row carries its tenant's
     * id). serverCode is null when there is no tenant entry for that id.
     */
    public BaseServerRequest(KeyManager2 keyManager, DataStore dataStore, ServerClient serviceProvider, UserRecord record, CommandCallback2 listener) {
        this.dataStore = dataStore;
        this.serviceProvider = serviceProvider;
        this.dataManager = new FieldCipher(keyManager);
        // dataStore is assigned above because both lookups read it; calling them before that
        // assignment would fail on a null store.
        this.serverInfo = getServerInfo(record);
        this.serverCode = getServerLabel(record);
        this.listener = listener;
    }

    /**
     * Fills the body from the request's token name, the platform and SDK versions, the default
     * locale tag and the app version, with a fixed "prod" environment, the package name as bundle
     * id and deviceId as app id.
     */
    public static EnrollRequestBody buildMetadata(String deviceId, RequestParams enrollData, Context ctx) {
        EnrollRequestBody rb = new EnrollRequestBody();
        rb.setName(enrollData.token);
        rb.setOsType(SecurIdHelper.getAndroidVersion());
        rb.setSdkVersion(MfaClient.getVersion().toString());
        rb.setLocale(Locale.getDefault().toLanguageTag());
        rb.setAppVersion(SecurIdHelper.getAppVersion(ctx));
        rb.setEnvironment("prod");
        rb.setBundleId(ctx.getPackageName());
        rb.setAppId(deviceId);
        return rb;
    }

    /**
     * Chains two lookups: the user's tenantId finds the server record, whose expiry value is then
     * used as the device record's id; that record is decrypted in place before its deviceKey is
     * returned.
     */
    public String resolveHost(UserRecord user) {
        TokenRecord sInfo = this.dataStore.serverStore.findByPosition(user.tenantId);
        RequestParams di = this.dataStore.deviceStore.getById(sInfo.expiry);
        this.dataManager.decryptFields(di);
        return di.deviceKey;
    }

    public String buildUrl(ServerUri endpoint) {
        // No separator is added before endpoint.path, so the path must carry its own leading slash
        // if one is needed.
        String url = "https://" + this.serverInfo.name + ":443" + endpoint.path;
        SecurIdHelper.logVerbose(TAG, "get url: " + url);
        return url;
    }

    public String buildUrl(String host, ServerUri endpoint) {
        // An empty host is only logged and the URL is still built; unlike the other overload, no
        // scheme is prefixed, so host must already contain it.
        if (TextUtils.isEmpty(host)) {
            SecurIdHelper.logError(TAG, "the provided server url is invalid: " + host);
        }
        String url = StringUtils.concatWith(host, ":443").append(endpoint.path).toString();
        SecurIdHelper.logVerbose(TAG, "get url: " + url);
        return url;
    }

    @Override
    public abstract void onUpdate();

    // no-op by default; subclasses may handle the response
    public <T extends ErrorResponse> void handleResponse(T response) {
    }

    public final TokenRecord getServerInfo(UserRecord record) {
        return this.dataStore.serverStore.findByPosition(record.tenantId);
    }

    public final String getServerLabel(UserRecord record) {
        NotificationPayload payload = this.dataStore.tenantStore.findTokenById(record.tenantId);
        return payload != null ? payload.requestId : null;
    }
}
