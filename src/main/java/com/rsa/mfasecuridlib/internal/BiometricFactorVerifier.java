/*
 * Builds a JSON request in the constructor from the session id, token, status, user id and SDK id,
 * then sends it to the biometric verification URL when onUpdate runs.
 */
package com.rsa.mfasecuridlib.internal;

/**
 * Request that sends result of end user authentication using biometric method
 *
 */
public class BiometricFactorVerifier extends BaseServerRequest {
    public static final String logTag = BiometricFactorVerifier.class.getName();

    public BiometricFactorVerifier(KeyManager2 tokenStore, DataStore cryptoContext, ServerClient serviceConnector, UserRecord serviceContext, String token, String status, String sessionId, CommandCallback2 listener) {
        super(tokenStore, cryptoContext, serviceConnector, serviceContext, listener);
        this.serviceEndpoint = ServerUri.URI_VERIFICATION_BIOMETRIC;
        this.serverLabel = this.buildUrl(this.serviceEndpoint);
        ActivationRequest request = new ActivationRequest();
        request.setSdkId(this.resolveHost(serviceContext));
        request.setRefId(sessionId);
        request.setToken(token);
        request.setStatus(status);
        request.setUserId(serviceContext.userId);
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        builder.disableHtmlEscaping();
        this.host = builder.create().toJson(request);
    }

    /**
     * Executes send authentication result.
     */
    @Override
    public void onUpdate() {
        SecurIdHelper.logInfo(logTag, "execute biometric factor verification command");
        // Replies are handled by a ResponseHandler built from this request, ErrorResponse.class
        // and the listener given to the constructor.
        ServerRequest requestExecutor = new ServerRequest(this.serverInfo.id, this.serverLabel, this.serverCode, this.host, this.dataStore, this.serviceProvider, this.dataManager, new ResponseHandler(this, ErrorResponse.class, this.listener));
        requestExecutor.onUpdate();
    }
}
