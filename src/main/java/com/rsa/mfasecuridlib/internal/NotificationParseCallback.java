/*
 * Turns the result of a notifications request into push challenges on the shared
 * AuthenticatorPolicySync session. On success it resets session.challengeCount to 0. It then
 * appends one ParcelableAuthChallenge per non-null AuthRequest to session.challenges, each tied to
 * the user id stored for the executor's tenant and the executor's email. On failure or error it
 * stores the error code in challengeCount instead and adds nothing.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.model.AuthChallengeConfirmationMethodType;
import com.rsa.mfasecuridlib.model.AuthChallengeType;
import com.rsa.mfasecuridlib.model.UserAccount;

public class NotificationParseCallback implements CommandCallback2 {
    public final AuthenticatorPolicySync session;

    public NotificationParseCallback(AuthenticatorPolicySync session) {
        this.session = session;
    }

    @Override
    public void onSuccess(ErrorResponse response) {
        // The cast expects a NotificationsResponse; any other ErrorResponse subtype would throw
        // ClassCastException here.
        NotificationsResponse notificationResponse = (NotificationsResponse) response;
        SecurIdHelper.logVerbose(AuthenticatorPolicySync.TAG, "onSuccess", "Success");
        session.challengeCount = 0;
        SecurIdHelper.logVerbose(AuthenticatorPolicySync.TAG, "parse", "start parse notification response");
        // The tenant's payload is fetched once and shared by every challenge built in the loop.
        NotificationPayload payload = this.session.tokenStore.tenantStore.findTokenById(this.session.executor.tenantId);
        if (notificationResponse != null && notificationResponse.getNotifications() != null) {
            for (AuthRequest authRequest : notificationResponse.getNotifications()) {
                if (authRequest == null) {
                    continue;
                }
                SecurIdHelper.logVerbose(AuthenticatorPolicySync.TAG, "parse", "parse notification");
                // The factor is matched case-insensitively: "biometric" gives UVRequired, while
                // "PIN" or a null factor gives UPRequired.
                AuthChallengeType type = AuthChallengeType.UPRequired;
                if ("BIOMETRIC".equalsIgnoreCase(authRequest.factor)) {
                    type = AuthChallengeType.UVRequired;
                }

                ParcelableAuthChallenge challenge = new ParcelableAuthChallenge(authRequest.refId, new UserAccount(payload.userId, this.session.executor.email), authRequest.appName, type, authRequest.confirmCode, AuthChallengeConfirmationMethodType.approveConfirmationMethod(authRequest.confirmMethod, authRequest.confirmCode), authRequest.confirmCodes, authRequest.token, this.session.executor, ParcelableAuthChallenge.Origin.PUSH);

                // Challenges are only appended here, never cleared, so repeated successes
                // accumulate entries.
                this.session.challenges.add(challenge);
            }
        }
        SecurIdHelper.logVerbose(AuthenticatorPolicySync.TAG, "parse", "end parse notification response");
    }

    @Override
    public void onFailure(ErrorResponse response) {
        NotificationsResponse failureResponse = (NotificationsResponse) response;
        SecurIdHelper.logVerbose(AuthenticatorPolicySync.TAG, "onFailure", "Failed");
        this.session.challengeCount = failureResponse.getErrorCode();
    }

    @Override
    public void onError(int v) {
        SecurIdHelper.logError(AuthenticatorPolicySync.TAG, "onError", "error: " + v);
        this.session.challengeCount = v;
    }
}
