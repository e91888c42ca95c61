/*
 * Builds and sends the factor-policy request. The constructor sets the endpoint and its URL, then
 * serializes a ClientIdentity built from resolveHost and the user record's id into the JSON string
 * kept in host. onUpdate sends that JSON through a new ServerRequest, whose ResponseHandler reads
 * the reply as a DefaultRecord and reports to listener.
 */
package com.rsa.mfasecuridlib.internal;

public class UriFactorPolicyCommand extends BaseServerRequest {
    public static final String logTag = "com.rsa.mfasecuridlib.internal.o0";

    public UriFactorPolicyCommand(KeyManager2 keyStorage, DataStore dataStore,
                                  ServerClient serviceProvider,
                                  UserRecord userRecord,
                                  CommandCallback2 commandCallback) {
        super(keyStorage, dataStore, serviceProvider, userRecord, commandCallback);
        serviceEndpoint = ServerUri.URI_FACTOR_POLICY;
        serverLabel = buildUrl(ServerUri.URI_FACTOR_POLICY);
        ClientIdentity clientIdentity = new ClientIdentity();
        clientIdentity.setSdkId(resolveHost(userRecord));
        clientIdentity.setUserId(userRecord.userId);
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        builder.disableHtmlEscaping();
        host = builder.create().toJson(clientIdentity);
    }

    @Override
    public void onUpdate() {
        SecurIdHelper.logInfo(logTag, "execute factor policy command");
        // A new ServerRequest is created on each call and run at once, with this command as the
        // response handler's owner.
        new ServerRequest(serverInfo.id, serverLabel, serverCode, host, dataStore, serviceProvider, dataManager,
                new ResponseHandler(this, DefaultRecord.class, listener)).onUpdate();
    }
}
