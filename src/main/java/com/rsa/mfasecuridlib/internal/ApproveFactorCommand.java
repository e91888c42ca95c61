package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.model.AuthChallengeResponse;

/**
 * Command to perform Approve Factor operation.
 */
public class ApproveFactorCommand extends BaseServerRequest {

    /**
     * serverLabel and host are both filled in by the constructor, and onUpdate sends them as the
     * URL and the body.
     */
    public static final String TAG3 = "com.rsa.mfasecuridlib.internal.j0";

    /**
     * Constructs a new <code>ApproveFactorCommand</code> object with provided parameters.
     *
     * @param keyManager     the key manager
     * @param dataManager    the data manager
     * @param serviceHandler a ServerClient for server communication
     * @param device         the referenced user record
     * @param token          the token sent to the server
     * @param response       the verification result status
     * @param refId          the request id
     * @param callback       the callback to respond to
     * @param serverUri      the server URI
     */
    public ApproveFactorCommand(KeyManager2 keyManager,
                                DataStore dataManager,
                                ServerClient serviceHandler, UserRecord device,
                                String token, String response, String refId,
                                CommandCallback2 callback, ServerUri serverUri) {
        super(keyManager, dataManager, serviceHandler, device, callback);
        this.serviceEndpoint = serverUri;
        // serverLabel holds the URL built from serverUri. host holds the serialized request, not a
        // host name.
        serverLabel = buildUrl(serviceEndpoint);
        ActivationRequest authenticationRequest = new ActivationRequest();
        authenticationRequest.setSdkId(resolveHost(device));
        authenticationRequest.setRefId(refId);
        authenticationRequest.setToken(token);
        authenticationRequest.setStatus(response);
        authenticationRequest.setUserId(device.userId);
        com.google.gson.GsonBuilder gson = new com.google.gson.GsonBuilder();
        gson.disableHtmlEscaping();
        // The body is serialized only once, here. Every onUpdate call therefore sends the same
        // token, status and refId.
        host = gson.create().toJson(authenticationRequest);
    }

    @Override
    public void onUpdate() {
        SecurIdHelper.logInfo(TAG3, "execute approve factor verification command");
            // A new ServerRequest is built on every call from the current field values. Replies go
            // to listener through a ResponseHandler given ErrorResponse as its response class.
            int attempts = serverInfo.id;
            String httpUri = this.serverLabel;
            String user = this.serverCode;
            String httpBody = this.host;
            DataStore storeName = this.dataStore;
            ServerClient host = this.serviceProvider;
            FieldCipher deviceId = this.dataManager;
            Class<ErrorResponse> responseClass = ErrorResponse.class;
            CommandCallback2 listener = this.listener;
            ResponseHandler serverListener = new ResponseHandler(this, responseClass, listener);
            ServerRequest serverRequest = new ServerRequest(attempts, httpUri, user, httpBody, storeName, host, deviceId,
                    serverListener);
            serverRequest.onUpdate();
    }

    /**
     * Maps {@link AuthChallengeResponse} to server level status codes.
     *
     * @param response the {@link AuthChallengeResponse} to map
     * @return Simplified status string expected by server method
     */
    public static String toResultCode(AuthChallengeResponse response) {
        String str = "FAIL";
        // The mapping goes by ordinal, so it depends on the declaration order of
        // AuthChallengeResponse, and reordering its constants changes the result. Ordinal 0 gives
        // SUCCESS, 2 gives CANCEL and any other value gives FAIL. A null response throws
        // NullPointerException.
        switch (response.ordinal()) {
            case 0:
                str = "SUCCESS";
                break;
            case 2:
                str = "CANCEL";
                break;
            default:
                break;
        }
        return str;
    }

}
