package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.MfaAuthChallengeStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Object responsible for retrieving all challenges resulting from factor policy
 * updates for a given authenticator.
 * 
 */
public class AuthenticatorPolicySync {

    public final KeyManager2 settings;
    public final DataStore tokenStore;
    public final UserRecord executor;
    public final ServerClient policyCallback;
    /**
     * Created once per instance and never replaced. syncPolicies does not clear it itself, so
     * content left by an earlier call stays in it.
     */
    public final List<AuthChallenge> challenges;
    public final String authenticatorId;
    /**
     * Not final: reset at the start of every sync and then read when the status is built.
     */
    public int challengeCount;

    public static final String TAG = "com.rsa.mfasecuridlib.internal.i7";

    /**
     * Constructs a new AuthenticatorPolicySync object for the given authenticator ID to start a new policy sync flow.
     * 
     * @param settings
     *            - the user-specified configuration settings
     * @param tokenStore
     *            - the token data access object for the token store
     * @param executor
     *            - the default command executor in which to perform all tasks relevant to this flow
     * @param policyCallback
     *            - callback for assistance in communication with the server
     * @param authenticatorId
     *            - ID of the authenticator used for this operation
     */
    public AuthenticatorPolicySync(KeyManager2 settings, DataStore tokenStore, UserRecord executor, ServerClient policyCallback, String authenticatorId) {
        this.settings = settings;
        this.tokenStore = tokenStore;
        this.executor = executor;
        this.policyCallback = policyCallback;
        this.challenges = new ArrayList<AuthChallenge>();
        this.authenticatorId = authenticatorId;
    }

    /**
     * Retrieves all the necessary information to trigger a factor policy update for the authenticator with an ID
     * specified during object instantiation.
     * 
     * @return An instance of {@link MfaAuthChallengeStatus} containing all the necessary information to assist in the
     *         factor policy update flow.
     */
    public MfaAuthChallengeStatus syncPolicies() {
        // Log entries for this method are tagged "process".
        String methodName = "process";
        SecurIdHelper.logVerbose(TAG, methodName, "start sync factor policies for authenticator");

        challengeCount = 0; // reset before the sync runs

        // Runs the retrieval in place. The callback gets this object, and the status below is
        // built only after onUpdate returns.
        new RetrieveNotificationsCommand(settings, tokenStore, this.policyCallback, executor, this.authenticatorId, new NotificationParseCallback(this)).onUpdate();

        SecurIdHelper.logVerbose(TAG, methodName, "end sync factor policies for authenticator");
        // Passes the list held by this object together with the count as it stands after the run.
        return new MfaAuthChallengeStatus(challenges, challengeCount);
    }
}
