package com.rsa.mfasecuridlib.callback;

import com.rsa.mfasecuridlib.model.AuthChallenge;

import java.util.List;

/**Callback for an asynchronous operation that retrieves authentication challenges.
 */
public interface AuthChallengesCallback {
    /** Called on successful completion of the operation.
     *
     * @param authenticationChallenges The list of AuthChallenge objects retrieved
     */
    void onSuccess(List<AuthChallenge> authenticationChallenges);

    /**  Invoked when an error occurs during the operation.
     *
     * @param errorCode The error type
     */
    void onError(int errorCode);
}
