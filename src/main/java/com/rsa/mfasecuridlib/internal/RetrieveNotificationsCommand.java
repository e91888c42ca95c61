package com.rsa.mfasecuridlib.internal;

/**
 * Command for retrieving the pending notifications (auth challenges) of a user identity from the
 * server backend. With a reference id only that challenge is asked for. The reply is handled as a
 * NotificationsResponse.
 */
public class RetrieveNotificationsCommand extends BaseServerRequest {
  public static final String TAG = RetrieveNotificationsCommand.class.getName();

  /**
   * @param keyManager key manager for the field cipher
   * @param dataStore the data stores
   * @param serviceProvider server client for the request
   * @param entity identity whose notifications are retrieved
   * @param refId reference id of one challenge, or null for all of them
   * @param listener callback for the result
   */
  public RetrieveNotificationsCommand(KeyManager2 keyManager, DataStore dataStore, ServerClient serviceProvider,
      UserRecord entity, String refId, CommandCallback2 listener) {
    super(keyManager, dataStore, serviceProvider, entity, listener);
    serviceEndpoint = ServerUri.URI_RETRIEVE_NOTIFICATION;
    serverLabel = buildUrl(serviceEndpoint);
    ActivationRequest request = new ActivationRequest();
    request.setSdkId(resolveHost(entity));
    request.setUserId(entity.userId);
    request.setRefId(refId);
    com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
    builder.disableHtmlEscaping();
    host = builder.create().toJson(request);
  }

  @Override
  public void onUpdate() {
    SecurIdHelper.logInfo(TAG, "execute retrieve notifications command");
    new ServerRequest(serverInfo.id, serverLabel, serverCode, host, dataStore, serviceProvider, dataManager,
        new ResponseHandler(this, NotificationsResponse.class, listener)).onUpdate();
  }
}
