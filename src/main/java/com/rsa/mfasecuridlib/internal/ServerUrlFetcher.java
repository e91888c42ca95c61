package com.rsa.mfasecuridlib.internal;

/**
 * Fetches the server configuration from a homing service URL.
 */
public class ServerUrlFetcher implements Command {
    /**
     * Receives the server configuration on success or an error code on failure.
     **/
    public final CommandCallback2<ServerConfig> callback;
    public VolleyRequestFactory homingRequest;
    public final ServerClient client;
    public static final String TAG = "com.rsa.mfasecuridlib.internal.f0";
    /**
     * optional listener that is notified instead of the callback when the request fails
     **/
    public Command fallbackCallback;

    public String serverUrl;

    /**
     * Creates an instance of ServerUrlFetcher for the given homing service URL.
     *
     * @param serverUrl the URL of the homing service
     * @param client client that sends the request
     * @param callback receives the ServerConfig on success or an error code on failure
     */
    public ServerUrlFetcher(String serverUrl, ServerClient client, CommandCallback2<ServerConfig> callback) {
        this.callback = callback;
        this.serverUrl = serverUrl;
        this.homingRequest = new VolleyRequestFactory(this.serverUrl);
        this.client = client;
    }

    /**
     * Requests the server configuration from the homing service and reports the result.
     */
    @Override
    public void onUpdate() {
        SecurIdHelper.logVerbose(TAG, "fetching server url from homing service: " + serverUrl);
        TokenRecord7 response = client.addToRequestQueue(homingRequest);
        SecurIdHelper.logVerbose(TAG, "response code: " + response.version);
        if (response.version == 0) {
            ServerConfig serverConfig = JsonUtil.fromJson(response.alias, ServerConfig.class);
            if (serverConfig != null
                    && serverConfig.getCompanyId() != null && !serverConfig.getCompanyId().isEmpty()
                    && serverConfig.getUrl() != null && !serverConfig.getUrl().isEmpty()) {
                if (this.callback != null) {
                    SecurIdHelper.logInfo(TAG, "get server url success");
                    this.callback.onSuccess(serverConfig);
                }
            } else {
                SecurIdHelper.logInfo(TAG, "get server url error");
                if (this.fallbackCallback != null) {
                    this.fallbackCallback.onUpdate();
                } else if (this.callback != null) {
                    this.callback.onError(4501);
                }
            }
        } else {
            SecurIdHelper.logInfo(TAG, "get server url error: " + response.version);
            if (this.fallbackCallback != null) {
                this.fallbackCallback.onUpdate();
            } else if (this.callback != null) {
                int errorCode = response.version == 4004
                        ? 4501
                        : response.version;
                this.callback.onError(errorCode);
            }
        }
    }
}
