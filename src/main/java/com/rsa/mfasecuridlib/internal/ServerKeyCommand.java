package com.rsa.mfasecuridlib.internal;

/**
 * Fetches the server's public key (a JWK in the reply's public_key) from host + "/publickey" and
 * hands it to the callback as a LabeledRecord: onSuccess with a key, onFailure when the server
 * reports an error or no key, onError with the transport status.
 */
public class ServerKeyCommand implements Command {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.h0";
    public static final ServerUri URI_SERVER_KEY = new ServerUri("/publickey");

    public final String uri;
    public final ServerClient client;
    public final CommandCallback2 callback;

    public ServerKeyCommand(String host, ServerClient client, CommandCallback2 callback) {
        this.uri = host + URI_SERVER_KEY.path;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onUpdate() {
        SecurIdHelper.logVerbose(TAG, "run get server key command");
        TokenRecord7 response = client.addToRequestQueue(
                new VolleyRequestFactory(VolleyRequestFactory.ResponseType.STRING, uri));
        SecurIdHelper.logVerbose(TAG, "response code: " + response.version);
        if (callback == null) {
            return;
        }
        if (response.version != 0) {
            callback.onError(response.version);
            return;
        }
        LabeledRecord record = JsonUtil.fromJson(response.alias, LabeledRecord.class);
        if (record == null) {
            callback.onError(4006);
        } else if (record.getErrorCode() == 0 && !SecurIdHelper.isNullOrEmpty(record.label)) {
            callback.onSuccess(record);
        } else {
            callback.onFailure(record);
        }
    }
}
