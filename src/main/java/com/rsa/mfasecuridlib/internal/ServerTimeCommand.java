/*
 * Fetches the server's current time over HTTP and stores the clock offset for one server record.
 * The constructor appends the server-time path to a base URL. onUpdate sends the request through
 * ServerClient, reports failure statuses to the listener, parses the UTC reply, and inserts or
 * updates a SyncEntry in dataStore.syncTimeStore. The listener must be null or a
 * ServerTimeErrorHandler, because it is cast to that type.
 */
package com.rsa.mfasecuridlib.internal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ServerTimeCommand implements Command {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.e0";
    public final ServerClient client;
    public final DataStore dataStore;
    public final Marker3 listener;
    public final int recordId;
    public final String uri;

    public ServerTimeCommand(int i, String str, ServerClient httpClient, DataStore patchDb, Marker3 listener) {
        this.recordId = i;
        this.uri = buildUri(str, ServerUri.URI_GET_SERVER_TIME);
        this.listener = listener;
        this.dataStore = patchDb;
        this.client = httpClient;
    }

    /**
     * Joins base and path by plain concatenation, adding no separator between them.
     */
    public final String buildUri(String str, ServerUri uriGetServerTime) {
        return new StringBuilder(str).append(uriGetServerTime.path).toString();
    }

    @Override
    public void onUpdate() {
        SecurIdHelper.logVerbose(TAG, "run get server time command");
        client.addStrictSslEndpoint(ServerUri.URI_GET_SERVER_TIME);
        TokenRecord7 response = this.client.addToRequestQueue(new VolleyRequestFactory(VolleyRequestFactory.ResponseType.STRING, this.uri));
        SecurIdHelper.logVerbose(TAG, new StringBuilder("response code: ").append(response.version).toString());
        // A nonzero version is a failure status. Status 4006 becomes error 4007 on the owner's
        // callback, and every other status goes to onServerTimeError. In both cases nothing is
        // stored and no next command is posted.
        if (response.version != 0) {
            if (4006 == response.version) {
                if (listener != null) {
                    ServerTimeErrorHandler errorHandler = (ServerTimeErrorHandler) listener;
                    SecurIdHelper.logError(TAG,
                            new StringBuilder("server time failure: ").append(response.version).append(":").append((String) null)
                            .toString());
                    ErrorListener callback = errorHandler.owner.callback;
                    if (callback != null) {
                        callback.onError(4007);
                    }
                }
                return;
            } else if (listener != null) {
                ServerTimeErrorHandler errorHandler = (ServerTimeErrorHandler) listener;
                errorHandler.onServerTimeError(response.version);
                return;
            } else {
                return;
            }
        }
        String str = response.alias;
        SecurIdHelper.logVerbose(TAG, "response: " + str);
        // A successful reply with no body is reported as status 4006, and the method stops without
        // posting the next command.
        if (str == null) {
            ServerTimeErrorHandler errorHandler = (ServerTimeErrorHandler) listener;
            if (errorHandler != null) {
                errorHandler.onServerTimeError(4006);
                return;
            }
            return;
        }
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // The reply must include milliseconds and the Z suffix. Any parse failure leaves parse
        // null, which skips storing but still posts the next command.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        simpleDateFormat.setTimeZone(timeZone);
        Date parse;
        try {
            parse = simpleDateFormat.parse(str);
        } catch (Exception e) {
            parse = null;
        }
        if (parse != null) {
            // recordId must exist in serverStore, because byId.id is read without a null check.
            TokenRecord byId = dataStore.serverStore.findById(recordId);
            SyncEntry byRecordId = dataStore.syncTimeStore.getById(byId.id);
            Date currentUtcDate = DateUtils.getUtcDate();
            TimeZone instance = TimeZone.getTimeZone("UTC");
            // The stored local timestamp has second precision, unlike the parsed server reply.
            DateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            simpleDateFormat2.setTimeZone(instance);
            String format = simpleDateFormat2.format(currentUtcDate);
            // Server offset, corrected by half of the request round trip
            long time = (parse.getTime() - currentUtcDate.getTime()) + (response.expiry / 2L);
            // For example, a server 10,000 ms ahead of local time with a 400 ms round trip gives
            // 10,000 + 200 = 10,200. A new entry is always inserted. An existing entry is
            // refreshed only when the round trip is under 5000 ms, so a slow reply never replaces
            // the stored offset.
            if (byRecordId == null) {
                byRecordId = new SyncEntry();
                byRecordId.expiresAt = time;
                byRecordId.wrappedKey = format;
                byRecordId.issuer = str;
                // retries is set to the server record id, the same value passed to getById above.
                byRecordId.retries = byId.id;
                dataStore.syncTimeStore.insert(byRecordId);
            } else if (response.expiry < 5000L) {
                byRecordId.expiresAt = time;
                byRecordId.wrappedKey = format;
                byRecordId.issuer = str;
                dataStore.syncTimeStore.update(byRecordId);
            } else {
                SecurIdHelper.logVerbose(TAG, new StringBuilder("do not update synctime ").append(response.expiry).toString());
            }
        }
        // The next command is posted after a stored, skipped or unparsable reply, but not after a
        // failure status or an empty body.
        ServerTimeErrorHandler errorHandler = (ServerTimeErrorHandler) listener;
        if (errorHandler != null) {
            errorHandler.owner.postCommand(errorHandler.id);
        }
    }
}
