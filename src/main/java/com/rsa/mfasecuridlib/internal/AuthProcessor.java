package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeResponse;
import com.rsa.mfasecuridlib.model.AuthChallengeType;
import com.rsa.mfasecuridlib.model.MfaStatus;

/**
 * Processes the approval of a server auth challenge for an enrolled identity.
 */
public class AuthProcessor {

  public static final String LOG_TAG = AuthProcessor.class.getName();

  public final AuthChallenge authChallenge;
  public final AuthChallengeResponse authChallengeResponse;
  public final UserRecord identity;
  public String authToken;
  public String refId;
  public final ServerClient callback;

  // channel and context are required for backend network command for approving auth challenge
  public final KeyManager2 context;
  public final DataStore channel;

  public int statusCode;


  /**
   * Constructor
   *
   * @param mContext  Context passed to the approval command
   * @param mChannel  Channel passed to the approval command
   * @param myIdentity Identity for approving auth challenge response
   * @param mAuthChallenge Auth challenge request object
   * @param authChallengeResponse Auth challenge response object
   * @param callback Server client passed to the approval command
   */
  public AuthProcessor(KeyManager2 mContext, DataStore mChannel, UserRecord myIdentity, AuthChallenge mAuthChallenge,
      AuthChallengeResponse authChallengeResponse,
      ServerClient callback) {

    context = mContext;
    channel = mChannel;
    identity = myIdentity;
    this.callback = callback;
    authChallenge = mAuthChallenge;
    this.authChallengeResponse = authChallengeResponse;
    statusCode = 0;
  }


  /**
   * Process auth challenge.
   * @return {@link MfaStatus}
   * @throws MfaException Exception thrown for errors
   */
  public MfaStatus process() throws MfaException {

    SecurIdHelper.logVerbose(LOG_TAG, "process", "start sync factor policies for authenticator");
    if (authChallenge == null || authChallengeResponse == null) {
        SecurIdHelper.logWarn(LOG_TAG, "process", "auth challenge or response is null");
        throw new MfaException(1302);
      } else if (!(authChallenge instanceof ParcelableAuthChallenge)) {
        SecurIdHelper.logWarn(LOG_TAG, "process", "invalid auth challenge");
        throw new MfaException(1302);
      }
      SecurIdHelper.logVerbose(LOG_TAG, "process", "end sync factor policies for authenticator");

    ParcelableAuthChallenge mAuthChallenge = (ParcelableAuthChallenge) authChallenge;
    SecurIdHelper.logVerbose(LOG_TAG, "processRealAuthChallenge", "start process regular challenge");
    if (mAuthChallenge.getRefId() == null
        || mAuthChallenge.challengeToken == null
        || mAuthChallenge.user == null
        || !mAuthChallenge.user.equals(identity)) {
      SecurIdHelper.logWarn(LOG_TAG, "processRealAuthChallenge", "auth challenge is invalid");
      throw new MfaException(1303);
    }
    authToken = mAuthChallenge.challengeToken;
    refId = mAuthChallenge.getRefId();

    BaseServerRequest authCmd;
    if (mAuthChallenge.getAuthChallengeType() == AuthChallengeType.UVRequired) {
      // user verification required
      SecurIdHelper.logVerbose(LOG_TAG, "processRealAuthChallenge", "uv required");
      authCmd = new BiometricFactorVerifier(
          context,channel, callback, identity, authToken, ApproveFactorCommand.toResultCode(
          authChallengeResponse), refId,
          new ResultCallback(this));
    } else {
      SecurIdHelper.logVerbose(LOG_TAG, "processRealAuthChallenge", "up required");
      authCmd = new ApproveFactorCommand(
          context,channel, callback, identity, authToken, ApproveFactorCommand.toResultCode(
          authChallengeResponse), refId,
          new ResultCallback(this),
          ServerUri.URI_VERIFICATION_APPROVE);
    }

    authCmd.onUpdate();
    SecurIdHelper.logVerbose(LOG_TAG, "processRealAuthChallenge", "end process regular challenge");

    return new MfaStatus(null, statusCode);

  }

}
