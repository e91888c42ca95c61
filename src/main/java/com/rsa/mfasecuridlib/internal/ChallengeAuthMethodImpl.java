/*
 * Wraps one stored authentication method record and runs its challenge operations asynchronously
 * on the given executor. Each public operation builds a worker from the same config, data store,
 * token loader and server client: AuthenticatorPolicySync to fetch challenges, AuthProcessor to
 * answer one. It then submits a task that runs the worker and reports the result to the optional
 * callback. A zero status goes to onSuccess and any other status to onError. The Future returns
 * that same status object, so a caller can use either the callback or the Future.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.method.ChallengeAuthMethod;
import com.rsa.mfasecuridlib.callback.AuthChallengeResponseCallback;
import com.rsa.mfasecuridlib.callback.AuthChallengesCallback;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeResponse;
import com.rsa.mfasecuridlib.model.MfaAuthChallengeStatus;
import com.rsa.mfasecuridlib.model.MfaStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ChallengeAuthMethodImpl extends ChallengeAuthMethod implements TaskCallback {

    public static final String TAG = ChallengeAuthMethodImpl.class.getName();
    public final String methodName;
    public final int methodId;
    public final UserRecord tokenLoader;
    public final KeyManager2 config;
    public final ExecutorService executor;
    public final ServerClient authHandler;
    public final DataStore database;

    /**
     * Rejects a null settings or data store with 1300, and a record whose width field is zero or
     * negative with 1301, since width becomes methodId. The remaining arguments are stored as
     * given.
     */
    public ChallengeAuthMethodImpl(EncodedParams dbMethod, DataStore dataStore, KeyManager2 settings,
                                   ServerClient sdk, ExecutorService executor, UserRecord tokenLoader) throws InvalidParameterException {
        super();
        if (settings == null || dataStore == null) {
            SecurIdHelper.logWarn(TAG, "constructor", "data is null");
            throw new InvalidParameterException(1300);
        }
        if (dbMethod.width <= 0) {
            SecurIdHelper.logWarn(TAG, "constructor", "method id isn't correct");
            throw new InvalidParameterException(1301);
        }
        methodId = dbMethod.width;
        methodName = dbMethod.name;
        database = dataStore;
        config = settings;
        authHandler = sdk;
        this.executor = executor;
        this.tokenLoader = tokenLoader;
    }

    /**
     * Only methodName feeds the hash, just as only the name feeds equals; methodId never
     * contributes.
     */
    @Override
    public int hashCode() {
        // With a null name this gives (0 + 527) * 17 = 8959.
        return ((methodName != null ? SecurIdHelper.caseFoldedHash(methodName) : 0) + 527) * 17;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison rather than instanceof, so an instance of a subclass never equals
        // an instance of this class.
        if (obj.getClass() != ChallengeAuthMethodImpl.class) {
            return false;
        }
        final ChallengeAuthMethodImpl other = (ChallengeAuthMethodImpl) obj;
        // Equality depends only on the name, ignoring case; methodId is not compared. An instance
        // with a null name is equal only to itself.
        return ((this.methodName == null || other.methodName == null) ? false : this.methodName.equalsIgnoreCase(other.methodName));
    }

    /**
     * Runs as the TaskCallback action and removes this method's own record from the auth method
     * store, looked up by methodId and passed as a one-element array.
     */
    @Override
    public void execute() {
        SecurIdHelper.logVerbose(TAG, "delete", "start");
        EncodedParams dbMethod = database.authMethodStore.getById(methodId);
        database.authMethodStore.delete(new EncodedParams[]{dbMethod});
    }

    /**
     * Turns an MfaException from the processor into a status with no payload that carries the
     * exception's code. The callback and the Future then receive a status instead of that
     * exception. Being public, it also accepts an AuthProcessor built elsewhere.
     */
    public Future<MfaStatus> submitResponse(final AuthChallengeResponseCallback callback, final AuthProcessor processor)
    {
        SecurIdHelper.logVerbose(TAG, "respondToAuthChallenge", "start");
        return executor.submit(() -> {
            MfaStatus result;

            try {
                result = processor.process();
            } catch (MfaException e) {
                SecurIdHelper.logErrorWithCause(TAG, "MfaException " + e.getStatus(), e);
                result = new MfaStatus(null, e.getStatus());
            }

            // The callback is optional; with null, the caller learns the outcome only from the
            // Future.
            if (callback != null) {
                switch (result.getStatus()) {
                    case 0:
                        SecurIdHelper.logVerbose(TAG, "respondToAuthChallenge", "success");
                        callback.onSuccess();
                        break;
                    default:
                        SecurIdHelper.logVerbose(TAG, "respondToAuthChallenge", "error " + result.getStatus());
                        callback.onError(result.getStatus());
                        break;
                }
            }

            return result;
        });
    }

    /**
     * Builds a policy sync bound to the given nonce on the calling thread and delegates to
     * submitChallengeQuery, which does the length check inside the task.
     */
    @Override
    public Future<MfaAuthChallengeStatus> getAuthChallenge(String serverNonce, final AuthChallengesCallback callback)
    {
        return submitChallengeQuery(serverNonce, callback, new AuthenticatorPolicySync(config, database, tokenLoader, authHandler, serverNonce));
    }

    /**
     * Takes the worker as a parameter, so a caller can supply its own AuthenticatorPolicySync.
     */
    public Future<MfaAuthChallengeStatus> submitChallengeQuery(final String serverNonce, final AuthChallengesCallback callback,
                                                                final AuthenticatorPolicySync policySync)
    {
        SecurIdHelper.logVerbose(TAG, "getAuthChallenge", "start");

        return executor.submit(() -> {
            MfaAuthChallengeStatus result;

            // A nonce longer than 256 characters is refused with 1304 without calling
            // syncPolicies. A null nonce, or one of 256 characters exactly, goes on to the sync.
            if (null != serverNonce && serverNonce.length() > 256) {
                result = new MfaAuthChallengeStatus(null, 1304);
            } else {
                result = policySync.syncPolicies();
            }

            if (callback != null) {
                switch (result.getStatus()) {
                    case 0:
                        SecurIdHelper.logVerbose(TAG, "getAuthChallenge", "success");
                        callback.onSuccess(result.getAuthChallengeList());
                        break;
                    default:
                        SecurIdHelper.logVerbose(TAG, "getAuthChallenge", "error " + result.getStatus());
                        callback.onError(result.getStatus());
                        break;
                }
            }

            return result;
        });
    }

    /**
     * Same flow as getAuthChallenge, but with a null nonce, so submitChallengesQuery applies no
     * length check.
     */
    @Override
    public Future<MfaAuthChallengeStatus> getAuthChallenges(AuthChallengesCallback callback)
    {
        return submitChallengesQuery(callback, new AuthenticatorPolicySync(config, database, tokenLoader, authHandler, null));
    }

    public Future<MfaAuthChallengeStatus> submitChallengesQuery(final AuthChallengesCallback callback, final AuthenticatorPolicySync policySync)
    {
        SecurIdHelper.logVerbose(TAG, "getAuthChallenges", "start");

        return executor.submit(() -> {
            MfaAuthChallengeStatus result = policySync.syncPolicies();

            if (callback != null) {
                switch (result.getStatus()) {
                    case 0:
                        SecurIdHelper.logVerbose(TAG, "getAuthChallenges", "success");
                        callback.onSuccess(result.getAuthChallengeList());
                        break;
                    default:
                        SecurIdHelper.logVerbose(TAG, "getAuthChallenges", "error " + result.getStatus());
                        callback.onError(result.getStatus());
                        break;
                }
            }

            return result;
        });
    }

    /**
     * Wraps the challenge and response in an AuthProcessor and hands it to submitResponse, which
     * reports through both the callback and the Future.
     */
    @Override
    public Future<MfaStatus> respondToAuthChallenge(AuthChallenge challenge, AuthChallengeResponse response, AuthChallengeResponseCallback callback)
    {
        return submitResponse(callback, new AuthProcessor(config, database, tokenLoader, challenge, response, authHandler));

    }
}
