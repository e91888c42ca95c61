/*
 * Represents one stored QR-code authentication method. respondToAuthChallenge wraps the challenge
 * and response in an AuthProcessor and runs it on the given executor. It reports the resulting
 * status to an optional callback and through the returned Future. execute removes the method's row
 * from the DataStore's authMethodStore, using the id captured at construction. Two instances are
 * equal when their identifiers match, ignoring case.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.method.QRCodeAuthMethod;
import com.rsa.mfasecuridlib.callback.AuthChallengeResponseCallback;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeResponse;
import com.rsa.mfasecuridlib.model.MfaStatus;

import support.outline.common.util.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class QRCodeAuthMethodImpl extends QRCodeAuthMethod implements TaskCallback {
    public final KeyManager2 tokenStore;
    public final DataStore cryptoProvider;
    public final String identifier;
    public final ServerClient listener;
    public final int methodId;
    public final ExecutorService executor;
    public final UserRecord serviceContext;

    public static final String logTag = QRCodeAuthMethodImpl.class.getName();

    /**
     * connector and cryptoProvider are required (code 1400), and token.width must be positive (code
     * 1401). token itself is dereferenced without a check. pollingEngine, executor and context are
     * stored even when null.
     */
    public QRCodeAuthMethodImpl(EncodedParams token,
                         DataStore cryptoProvider,
                         KeyManager2 connector,
                         ServerClient pollingEngine,
                         ExecutorService executor,
                         UserRecord context) throws InvalidParameterException {
        super();

        String methodName = "constructor";
        if (null == connector || null == cryptoProvider) {
            throw StringUtils.a(logTag, methodName, "data is null", 1400);
        }

        // token.width (the row id) becomes methodId, which execute() later uses to find the stored method.
        int id = token.width;
        if (0 >= id) {
            throw StringUtils.a(logTag, methodName, "method id isn't correct", 1401);
        }

        this.methodId = id;
        this.cryptoProvider = cryptoProvider;
        this.identifier = token.name;
        this.tokenStore = connector;
        this.listener = pollingEngine;
        this.executor = executor;
        this.serviceContext = context;
    }

    @Override
    public Future<MfaStatus> respondToAuthChallenge(AuthChallenge receivedChallenge,
                                                    AuthChallengeResponse creditials,
                                                    AuthChallengeResponseCallback callback) {
        // A fresh AuthProcessor is built for each call from the stored collaborators; nothing runs
        // until submitAuthChallenge hands it to the executor.
        AuthProcessor task =
                new AuthProcessor(
                        this.tokenStore,
                        this.cryptoProvider,
                        this.serviceContext,
                        receivedChallenge,
                        creditials,
                        this.listener
                );

        return this.submitAuthChallenge(callback, task);
    }

    /**
     * Can also be called directly with a prepared AuthProcessor; it logs under the name
     * respondToAuthChallenge.
     */
    public Future submitAuthChallenge(final AuthChallengeResponseCallback callback, final AuthProcessor task) {
        String methodName = "respondToAuthChallenge";
        SecurIdHelper.logVerbose(logTag, methodName, "start");

        // The executor must be non-null by this point; the task's MfaStatus becomes the Future's
        // value.
        return this.executor.submit(() -> {
            MfaStatus status;

            try {
                // Only MfaException is turned into a status, built with null and the exception's
                // code. Any other exception ends the task, leaves the callback uncalled and comes
                // out of Future.get() as an ExecutionException.
                status = task.process();
            } catch (MfaException e) {
                SecurIdHelper.logErrorWithCause(logTag, StringUtils.b("MfaException ").append(e.getStatus()).toString(), e);
                status = new MfaStatus(null, e.getStatus());
            }

            // A null callback is allowed. Status 0 means success, and any other code goes to
            // onError; for example, a status of 5 calls onError(5).
            if (null != callback) {
                if (status.getStatus() == 0) {
                    SecurIdHelper.logVerbose(logTag, methodName, "success");
                    callback.onSuccess();
                } else {
                    SecurIdHelper.logVerbose(logTag, methodName, StringUtils.b("error ").append(status.getStatus()).toString());
                    callback.onError(status.getStatus());
                }
            }

            return status;
        });
    }

    /**
     * Executes deletion of Method.
     */
    @Override
    public void execute() {
        SecurIdHelper.logVerbose(logTag, "delete", "start");
        // The row is looked up by methodId, and the object found is passed straight to delete.
        EncodedParams method = this.cryptoProvider.authMethodStore.getById(this.methodId);
        this.cryptoProvider.authMethodStore.delete(method);
    }

    @Override
    public boolean equals(Object other) {
        if (null == other) {
            return false;
        } else if (other.getClass() != QRCodeAuthMethodImpl.class) {
            return false;
        } else {
            QRCodeAuthMethodImpl that = (QRCodeAuthMethodImpl) other;
            // If either identifier is null the result is false, even when an object is compared
            // with itself.
            return null != this.identifier && null != that.identifier ? this.identifier.equalsIgnoreCase(that.identifier) : false;
        }
    }

    @Override
    public int hashCode() {
        // For example, an identifier hash of 10 gives (10 + 527) * 17 = 9129. The identifier hash
        // ignores case so that it agrees with equals.
        int result = (null != this.identifier ? SecurIdHelper.caseFoldedHash(this.identifier) : 0) + 527;
        return result * 17;
    }
}
