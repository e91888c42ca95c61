/*
 * Runs the server registration steps for one user account as a Command. onUpdate starts a homing
 * lookup for the account's tenant through a HomingFetcherChain, whose HomingCallback holds this
 * manager. deleteServer removes the stored server entity and the records kept under its id. The
 * public mutable fields registered and serverEntity start as false and null here. deleteServer
 * acts only once other code has set them.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import com.rsa.mfasecuridlib.model.UserAccount;

public class ServerManager implements Command {
  public static final String TAG = "com.rsa.mfasecuridlib.internal.b0";
  public final Context context;

  public final KeyManager2 settings;
  public final AuthMethods authMethods;
  public final DataStore database;
  public final ServerClient listener;
  public final String email;
  public final String tenant;
  public final String deviceId;
  public final String accountId;
  public final String pushToken;

  public boolean registered = false;
  public String serverUrl;
  public String sessionToken;
  public int requestCode = 4599;
  public AuthPolicy sessionState;
  public TokenRecord serverEntity;
  public int retryCount;

  public ServerManager(
      Context context,
      KeyManager2 settings,
      DataStore database,
      ServerClient listener,
      AuthMethods authMethods,
      UserAccount userAccount,
      String deviceId,
      String regId,
      String pushToken) {
    this.context = context;
    this.settings = settings;
    this.authMethods = authMethods;

    this.email = userAccount.getEmail();
    this.tenant = userAccount.getTenant();
    this.deviceId = deviceId;
    this.pushToken = pushToken;
    this.retryCount = 0;
    // The registration id passed in is kept as accountId.
    this.accountId = regId;

    this.database = database;
    this.listener = listener;
  }

  @Override
  public void onUpdate() {
    System.currentTimeMillis();

    // A new chain is built on each onUpdate. The callback wraps this instance, so lookup results
    // come back to this manager.
    HomingFetcherChain homingFetcherChain =
        new HomingFetcherChain(context, listener, tenant, new HomingCallback(this));

    homingFetcherChain.onUpdate();
  }

  public void deleteServer() {
    // Nothing is deleted unless registered is true and serverEntity is set. Otherwise the call
    // does nothing.
    if (this.registered && this.serverEntity != null) {
      SecurIdHelper.logVerbose(TAG, "deleteServer", "delete server entity");

      // Remove the server entity and the records stored under its id.
      int sid = this.serverEntity.id;
      // The entity's id is captured in sid before this delete. The two related stores are then
      // cleared by that id.
      this.database.serverStore.delete(this.serverEntity);
      this.database.transportCryptoKeyStore.deleteById(sid);
      this.database.syncTimeStore.deleteById(sid);
    }
  }
}
