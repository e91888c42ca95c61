package com.rsa.mfasecuridlib.internal;

/**
 * Command for un-enrolling a user identity from the server backend.
 */
public class UnenrollCommand extends BaseServerRequest {

  public final String logTag = UnenrollCommand.class.getName();
  /**
   * Constructor.
   *
   * @param context  Context passed to the base request
   * @param dataStore Channel for calling backend endpoint
   * @param serviceProvider  Server client for the request
   * @param entity Identity to un-enroll
   * @param listener Callback for the result
   */
  public UnenrollCommand(
      KeyManager2 context, DataStore dataStore,
      ServerClient serviceProvider,
      UserRecord entity,
      CommandCallback2 listener) {
    super(context, dataStore, serviceProvider, entity, listener);

    serviceEndpoint = ServerUri.URI_ENROLLMENT_UNENROLL;
    serverLabel = buildUrl(serviceEndpoint);
    SdkUserRequest request = new SdkUserRequest();
    request.setSdkId(resolveHost(entity));
    request.setUserId(entity.userId);
    com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
    builder.disableHtmlEscaping();
    host = builder.create().toJson(request);
  }

  @Override
  public void onUpdate() {

    SecurIdHelper.logInfo(logTag, "execute unenroll device command");

    ServerRequest serverRequest = new ServerRequest(
        serverInfo.id, serverLabel, serverCode, host, dataStore, serviceProvider, dataManager,
        new ResponseHandler(this, ErrorResponse.class, listener));
    serverRequest.onUpdate();
  }

}
