package com.rsa.mfasecuridlib.internal;

/**
* Holds the stores and the last error used when saving policies
* received from the server.
*/
public class PolicySyncer {

  public static final String TAG = "com.rsa.mfasecuridlib.internal.u7";

  public final DefaultMfaAuthenticator client;
  public final DataStore policyStore;
  public final KeyManager2 tokenStore;
  public final ServerClient config;

  /**
   * Set to 0 after a successful save. Otherwise it holds the server error code or the error passed
   * to onError.
   */
  public int lastError;

  public PolicySyncer(KeyManager2 tokenStore, DataStore policyStore, DefaultMfaAuthenticator
          client, ServerClient config) {
    this.tokenStore = tokenStore;
    this.policyStore = policyStore;
    this.client = client;
    this.config = config;
  }
}
