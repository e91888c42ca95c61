package com.rsa.mfasecuridlib.internal;

/**
 * Command for updating the enrolled device of a user identity (factors, device data, push token)
 * on the server backend. The reply is handled as an AuthPolicy, whose factors are the ones the
 * server now holds.
 */
public class UpdateDeviceCommand extends BaseServerRequest {
  public static final String TAG = UpdateDeviceCommand.class.getName();

  /**
   * @param keyManager key manager for the field cipher
   * @param dataStore the data stores
   * @param serviceProvider server client for the request
   * @param entity identity whose device is updated
   * @param request the device update request; it is serialized here, once
   * @param listener callback for the result
   */
  public UpdateDeviceCommand(KeyManager2 keyManager, DataStore dataStore, ServerClient serviceProvider,
      UserRecord entity, EnrollmentRequest request, CommandCallback2 listener) {
    super(keyManager, dataStore, serviceProvider, entity, listener);
    serviceEndpoint = ServerUri.URI_ENROLLMENT_UPDATE;
    serverLabel = buildUrl(serviceEndpoint);
    com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
    builder.disableHtmlEscaping();
    host = builder.create().toJson(request);
  }

  @Override
  public void onUpdate() {
    SecurIdHelper.logInfo(TAG, "execute update device command");
    new ServerRequest(serverInfo.id, serverLabel, serverCode, host, dataStore, serviceProvider, dataManager,
        new ResponseHandler(this, AuthPolicy.class, listener)).onUpdate();
  }
}
