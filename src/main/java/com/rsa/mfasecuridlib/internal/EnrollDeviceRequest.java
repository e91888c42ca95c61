/*
 * Builds and sends a device enrollment command. The constructor targets the enrollment endpoint of
 * the given server and serializes the command to JSON. onUpdate hands both to a ServerRequest
 * whose response is read as an AuthPolicy.
 */
package com.rsa.mfasecuridlib.internal;

public class EnrollDeviceRequest extends BaseServerRequest
{
    public static final String TAG;

    public EnrollDeviceRequest( KeyManager2 keyStore, DataStore dataStore, ServerClient httpRequestManager, String serverId, TokenRecord serverFromDb, String propertyId, AuthRequest2 command, CommandCallback2 callback)
    {
        super(keyStore, dataStore, httpRequestManager, serverFromDb, propertyId, callback);
        serviceEndpoint = ServerUri.URI_ENROLLMENT_ENROLL;
        serverLabel = buildUrl(serverId, serviceEndpoint);
        com.google.gson.GsonBuilder jsonBuilder = new com.google.gson.GsonBuilder();
        // With HTML escaping off, characters such as <, > and = are written literally instead of
        // as Unicode escapes.
        jsonBuilder.disableHtmlEscaping();
        this.host = jsonBuilder.create().toJson( command);
    }

    @Override
    public void onUpdate() {
        SecurIdHelper.logInfo(TAG, "execute enroll device command");
        new ServerRequest(this.serverInfo.id, this.serverLabel, this.serverCode, this.host, this.dataStore, this.serviceProvider, this.dataManager,
                new ResponseHandler(this, AuthPolicy.class, this.listener)).onUpdate();
    }

    static {
        TAG = "com.rsa.mfasecuridlib.internal.n0";
    }
}
