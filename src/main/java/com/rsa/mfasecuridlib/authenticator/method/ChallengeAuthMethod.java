package com.rsa.mfasecuridlib.authenticator.method;

import com.rsa.mfasecuridlib.callback.AuthChallengeResponseCallback;
import com.rsa.mfasecuridlib.callback.AuthChallengesCallback;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeResponse;
import com.rsa.mfasecuridlib.model.MfaAuthChallengeStatus;
import com.rsa.mfasecuridlib.model.MfaStatus;

import java.util.concurrent.Future;

/**
 * Authentication Method used for challenge-based authentication.
 */
public abstract class ChallengeAuthMethod extends AuthMethod {

    /**
     * Gets the authentication challenges.
     *
     * @return MfaAuthChallengeStatus
     */
    public abstract Future<MfaAuthChallengeStatus> getAuthChallenges(AuthChallengesCallback callback);

    /**
     * Gets the authentication challenge.
     * This getAuthChallenge method will fetch the challenge by provided uuid.
     *
     * @param uuid The uuid for the authentication challenge
     */
    public abstract Future<MfaAuthChallengeStatus> getAuthChallenge(String uuid, AuthChallengesCallback callback);

    /**
     * Responds to an authentication challenge.
     *
     * @param authChallenge The authentication challenge
     * @param response      The authentication response
     * @return MfaStatus
     */
    public abstract Future<MfaStatus> respondToAuthChallenge(
            AuthChallenge authChallenge, AuthChallengeResponse response, AuthChallengeResponseCallback callback);
}
