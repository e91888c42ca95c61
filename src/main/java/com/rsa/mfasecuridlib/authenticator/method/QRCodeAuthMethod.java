package com.rsa.mfasecuridlib.authenticator.method;

import com.rsa.mfasecuridlib.callback.AuthChallengeResponseCallback;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeResponse;
import com.rsa.mfasecuridlib.model.MfaStatus;

import java.util.concurrent.Future;

/**
 * Authentication Method used for challenge-based authentication.
 */
public abstract class QRCodeAuthMethod extends AuthMethod {

    /**
     * Responds to an authentication challenge.
     *
     * @param authChallenge The authentication challenge for QR Codes
     * @param response      The authentication response
     * @return MfaStatus
     */
    public abstract Future<MfaStatus> respondToAuthChallenge(
            AuthChallenge authChallenge, AuthChallengeResponse response, AuthChallengeResponseCallback callback);
}
