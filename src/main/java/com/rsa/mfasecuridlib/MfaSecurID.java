/*
 * Manages authenticators on the device behind one process-wide instance, which owns a client
 * object (manager) and a single-threaded executor. Add, delete and update calls are queued on that
 * executor and run one at a time in the order they were submitted. Each of them hands off to a
 * private Sync method. That method validates the request, dispatches on the concrete request or
 * authenticator type and builds an MfaStatus holding an integer code. It then calls the callback
 * on the worker thread and returns the status through the Future. The lookup methods skip the
 * executor and read the manager's stores on the caller's thread. reset wipes every store while the
 * executor is held idle, then swaps in a fresh manager.
 */
package com.rsa.mfasecuridlib;

import android.content.Context;

import com.rsa.mfasecuridlib.authenticator.Authenticator;
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;
import com.rsa.mfasecuridlib.authenticator.request.AddAuthMethodsRequest;
import com.rsa.mfasecuridlib.authenticator.request.AddAuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.AddMfaAuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.RemoveAuthMethodsRequest;
import com.rsa.mfasecuridlib.authenticator.request.UpdateAuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.UpdateFriendlyNameRequest;
import com.rsa.mfasecuridlib.authenticator.request.UpdatePushTokenRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.ChallengeAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.QRCodeAuthMethodSpecification;
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback;
import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.DuplicateTokenException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.internal.ServerResponsePayload;
import com.rsa.mfasecuridlib.internal.FriendlyNameUpdater;
import com.rsa.mfasecuridlib.internal.MfaClient;
import com.rsa.mfasecuridlib.internal.DataStore;
import com.rsa.mfasecuridlib.internal.SecurIdHelper;
import com.rsa.mfasecuridlib.internal.CryptoProviders;
import com.rsa.mfasecuridlib.internal.LocalAuthenticator;
import com.rsa.mfasecuridlib.internal.DefaultMfaAuthenticator;
import com.rsa.mfasecuridlib.internal.ServerRecord;
import com.rsa.mfasecuridlib.internal.UnenrollCallback;
import com.rsa.mfasecuridlib.internal.TaskCallback;
import com.rsa.mfasecuridlib.internal.SecureKeyStore;
import com.rsa.mfasecuridlib.internal.TokenSessionContext;
import com.rsa.mfasecuridlib.internal.NotificationPayload;
import com.rsa.mfasecuridlib.internal.AuthenticatorEnrollment;
import com.rsa.mfasecuridlib.internal.UserRecord;
import com.rsa.mfasecuridlib.internal.KeyedOtpAuthSpecification;
import com.rsa.mfasecuridlib.internal.CtfImporter;
import com.rsa.mfasecuridlib.internal.CtkipOtpAuthSpecification;
import com.rsa.mfasecuridlib.internal.CtkipAuthenticatorCreator;
import com.rsa.mfasecuridlib.internal.FidoAuthMethodSpecification;
import com.rsa.mfasecuridlib.internal.SdtidTokenImporter;
import com.rsa.mfasecuridlib.internal.TokenImportRequest;
import com.rsa.mfasecuridlib.internal.TokenRepository3;
import com.rsa.mfasecuridlib.internal.UnenrollCommand;
import com.rsa.mfasecuridlib.internal.DualDatabaseStore;
import com.rsa.mfasecuridlib.internal.DualDatabaseRepository2;
import com.rsa.mfasecuridlib.internal.AuthenticatorRepository;
import com.rsa.mfasecuridlib.internal.TokenRecord;
import com.rsa.mfasecuridlib.internal.SecureVolleyClient;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.UserAccount;
import com.rsa.mfasecuridlib.model.Version;
import com.rsa.mfasecuridlib.utility.IAnalytics;
import com.rsa.mfasecuridlib.utility.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * To obtain a MfaSecurID instance, use the {@link #getInstance(Context)} method.
 * This class provides methods for adding and deleting authenticators
 * and for getting a list of current authenticators.
 * <p>
 * The add, delete and update methods in this class run in a background thread
 * and do not affect current execution of the code.
 */
public final class MfaSecurID {

    /**
     * Log tag for this class's own start, end, success and error messages; the Sync bodies log
     * most of their steps under MfaClient.TAG instead.
     */
    private static final String TAG = "com.rsa.mfasecuridlib.MfaSecurID";

    /**
     * Created by the first getInstance call and kept for the rest of the process; reset reads it
     * to find the executor to hold, and never sets it back to null.
     */
    public static MfaSecurID instance;
    /**
     * Kept so the manager can be rebuilt, both in initManager and when reset creates a fresh
     * MfaClient.
     */
    public final Context context;
    /**
     * Replaced by reset, and the queued tasks read this field only when they run, so a task
     * released after a reset works against the new client.
     */
    public MfaClient manager;
    /**
     * Has a single worker, so queued add, delete and update tasks never overlap and complete in
     * submission order; reset depends on this when it blocks the queue with one waiting task.
     */
    public final ExecutorService executor;
    /**
     * The thread that runs the executor's tasks.
     */
    private volatile Thread executorThread;
    
    /**
     * Sets the logger implementation.
     */
    public static void setLogger(ILogger logger) {
        // Static, so the logger applies to every instance and to all SecurIdHelper logging in the
        // process.
        SecurIdHelper.logger = logger;
    }

    /**
     * Sets the analytics implementation.
     */
    public static void setAnalytics(IAnalytics analytics) {
        SecurIdHelper.logVerbose(TAG, "setAnalytics", "start");
        SecurIdHelper.analytics = analytics;
    }

    /**
     * The order matters: the crypto providers are initialised first, then the executor, then the
     * manager, and reportVersion comes last because its task reads manager and needs the executor
     * to exist. If any step throws, the constructor fails, getInstance leaves instance null and
     * the next getInstance call tries again.
     */
    public MfaSecurID(Context context) throws CryptoException, DecryptFailException, EncryptFailException {
        this.context = context;
        CryptoProviders.initFips(context);
        // The custom factory delegates to the default factory but records each thread it creates,
        // so executorThread names the worker thread that reset compares against the calling
        // thread.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            executorThread = thread;
            return thread;
        });
        initManager();
        reportVersion();
    }

    /**
     * Called only from the constructor; reset builds its replacement MfaClient directly rather
     * than through this method.
     */
    public final void initManager() throws DecryptFailException, EncryptFailException {
        manager = new MfaClient(context);
    }

    /**
     * Queued on the executor rather than run inline, so the version string reaches
     * manager.updateAuthenticatorInfo before any add, delete or update submitted afterwards; the
     * Future is not kept, so nothing waits on it.
     */
    public final void reportVersion() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                manager.updateAuthenticatorInfo(getVersion().toString());
            }
        });
    }
    
    /**
     * Returns an instance of this MfaSecurID object.
     *
     * @param context The context of the application.
     *
     * @return A MfaSecurID instance.
     *
     * @throws CryptoException The underlying crypto provider encountered an error during initialization.
     */
    public static synchronized MfaSecurID getInstance(Context context) throws CryptoException, DecryptFailException,
		        EncryptFailException {
        // The check runs under the class lock, so concurrent first callers still create only one
        // instance; later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new MfaSecurID(context);
        }
        return instance;
    }

    /**
     * Resets the system using the provided context.
     * All previous data is removed.
     *
     * @param context The context of the application.
     */
    public static void reset(Context context) {
        // Every store is wiped through DataStore.getInstance using the context passed in here. If
        // no instance exists yet, the getInstance call further down creates one after the wipe and
        // then immediately replaces its manager.
        SecurIdHelper.logVerbose(TAG, "reset", "start");
        // The executor is held idle until the wipe and the manager swap are done, so no add,
        // delete or update task runs against the stores or the manager meanwhile.
        final CountDownLatch done = new CountDownLatch(1);
        // The field is read once into a local, so the checks and the submitted holding task refer
        // to the same instance.
        MfaSecurID current = instance;
        // When reset runs on the executor's own worker, for example from inside a task or a
        // callback, the holding task is skipped. That worker would otherwise wait on itself
        // forever, and since it is busy running the caller, no other queued task can run during
        // the wipe anyway.
        if (current != null && Thread.currentThread() != current.executorThread) {
            final CountDownLatch started = new CountDownLatch(1);
            // The holding task signals that it has started and then blocks on done. Because the
            // executor has one thread, every task queued after it waits until done reaches zero.
            // It returns null so the lambda is a Callable, which may throw the checked
            // InterruptedException from await.
            current.executor.submit(() -> {
                started.countDown();
                done.await();
                return null;
            });
            try {
                // Waiting until the holding task starts means every task queued before it has
                // already finished, so the wipe never overlaps a running add, delete or update.
                started.await();
            } catch (InterruptedException e) {
                // On interruption the holding task is released so the executor is not blocked
                // forever, the interrupt flag is restored, and reset returns without clearing
                // anything.
                done.countDown();
                Thread.currentThread().interrupt();
                SecurIdHelper.logWarn(TAG, "reset", "interrupted");
                return;
            }
        }
        // The class lock is taken only once the executor is held, so a task or callback that
        // calls getInstance meanwhile cannot deadlock against the wait above.
        synchronized (MfaSecurID.class) {
            try {
                AuthenticatorRepository userStore = DataStore.getInstance(context).userStore;
                // Locking on the store object excludes any other code that synchronizes on the
                // same store for the length of the clear.
                synchronized (userStore) {
                    userStore.clear();
                }
                DualDatabaseRepository2 tenantStore = DataStore.getInstance(context).tenantStore;
                synchronized (tenantStore) {
                    tenantStore.deleteAllTokens();
                }
                TokenRepository3 serverStore = DataStore.getInstance(context).serverStore;
                synchronized (serverStore) {
                    serverStore.deleteAll();
                }
                DataStore.getInstance(context).deviceStore.clear();
                DualDatabaseStore syncTimeStore = DataStore.getInstance(context).syncTimeStore;
                synchronized (syncTimeStore) {
                    syncTimeStore.clear();
                }
                DataStore.getInstance(context).transportCryptoKeyStore.deleteAll();
                DataStore.getInstance(context).tokenStore.clear();
                DataStore.getInstance(context).authMethodStore.clear();
                DataStore.getInstance(context).authenticatorStore.deleteAll();
                DataStore.getInstance(context).cryptoKeyStore.clearTokens();
                DataStore.getInstance(context).settingsStore.clear();
                DataStore.getInstance(context).enrolledDeviceStore.deleteAll();
                DataStore.getInstance(context).authenticatorStore.deleteAll();
                try {
                    MfaSecurID      securID;
                    // This thread already holds the class lock, and Java monitors are reentrant,
                    // so getInstance does not block here.
                    securID = getInstance(context);
                    // Tasks released after done is counted down read this new manager, because
                    // they use the field when they run.
                    securID.manager = new MfaClient(securID.context);
                    SecureKeyStore mKeyStore = new SecureKeyStore(context, DataStore.getInstance(context));
                    mKeyStore.deactivate();
                    SecurIdHelper.logVerbose(TAG, "reset", "end");
                } catch (MfaException e) {
                    SecurIdHelper.logErrorWithCause(TAG, "reset", e);
                }
            } finally {
                // Runs whether the wipe succeeds or an unchecked exception escapes, so a held
                // executor always resumes. When no holding task was submitted, counting down a
                // latch that nobody waits on has no effect.
                done.countDown();
            }
        }
    }
    
    /**
     * <p>
     * Adds a token or MFA authenticator on the device.
     * </p>
     *
     * <p>
     * The method has a callback that has status info and refers to the authenticator on the device.
     * This method runs in a background thread and does not affect current execution of the code.
     * </p>
     *
     * @param request the request to add an authenticator.
     * @param callback the results of the add request.
     *
     * @return A future holding the status and the added authenticator.
     */
    public Future<MfaStatus> addAuthenticator(final AddAuthenticatorRequest request, final AuthenticatorCallback callback) {
        SecurIdHelper.logVerbose(TAG, "addAuthenticator", "start");
        // The request is processed on the worker thread, and the callback is also invoked there
        // before the returned Future completes.
        return executor.submit(() -> addAuthenticatorSync(request, callback));
    }

    /**
     * Checks run in a fixed order. A null request or a missing or empty specification list gives
     * 1000, and a friendly name longer than 256 characters gives 1002. The request is then
     * classified as a token import or an MFA enrollment, and anything that fits neither gives
     * 1001. Code 0 means success and code 1 means a duplicate CTKIP import.
     */
    private MfaStatus addAuthenticatorSync(AddAuthenticatorRequest request, AuthenticatorCallback callback) {
        MfaStatus status = null;
        Authenticator authenticator;
        SecurIdHelper.logVerbose(MfaClient.TAG, "addAuthenticator", "start");
        if (request == null || request.getAuthMethodSpecifications() == null
                || request.getAuthMethodSpecifications().size() == 0) {
            SecurIdHelper.logWarn(MfaClient.TAG, "addAuthenticator", "request is null");
            status = new MfaStatus(null, 1000);
        } else if (request.getFriendlyName() != null && request.getFriendlyName().length() > 256) {
            SecurIdHelper.logWarn(MfaClient.TAG, "addAuthenticator", "friendly name is too long");
            status = new MfaStatus(null, 1002);
        } else {
            SecurIdHelper.logVerbose(MfaClient.TAG, "isTokenAuthenticatorRequest", "start");
            // The request's runtime class decides which path is possible: an
            // AddMfaAuthenticatorRequest is never treated as a token import, even when it carries
            // token specifications.
            boolean isMfaRequest = request instanceof AddMfaAuthenticatorRequest;
            boolean isTokenRequest = false;
            if (!isMfaRequest) {
                // Null entries fail every instanceof test and are skipped here, and the loop stops
                // at the first of the three token specification kinds.
                for (AuthMethodSpecification specification : request.getAuthMethodSpecifications()) {
                    if (specification instanceof KeyedOtpAuthSpecification
                            || specification instanceof CtkipOtpAuthSpecification
                            || specification instanceof TokenImportRequest) {
                        isTokenRequest = true;
                        break;
                    }
                }
            }
            if (isTokenRequest) {
                boolean hasNullSpecification = false;
                for (AuthMethodSpecification specification : request.getAuthMethodSpecifications()) {
                    if (specification == null) {
                        hasNullSpecification = true;
                        break;
                    }
                }
                // A token request must hold exactly one specification. For example, a KeyedOtp
                // specification paired with any second entry, null or not, gives size 2 and status
                // 1003.
                if (request.getAuthMethodSpecifications().size() > 1 || hasNullSpecification) {
                    status = new MfaStatus(null, 1003);
                } else {
                    try {
                        authenticator = null;
                        // Each branch handles the single specification and breaks. The
                        // classification above guarantees it is one of the three token kinds, so
                        // exactly one branch runs.
                        for(AuthMethodSpecification specification : request.getAuthMethodSpecifications()) {
                            if (specification instanceof KeyedOtpAuthSpecification) {
                                SecurIdHelper.logInfo(MfaClient.TAG, "addTokenAuhtenitcator",
                                        "CtfOtpAuthMethodSpecification");
                                KeyedOtpAuthSpecification specification1 = (KeyedOtpAuthSpecification) specification;
                                // All three importers are built on the manager's crypto provider,
                                // authenticator store and storage, so a reset that swaps the
                                // manager also changes what later imports use.
                                CtfImporter importer = new CtfImporter(manager.cryptoProvider, manager.authenticatorStore, manager.storage);
                                authenticator = importer.importCtfToken(specification1, request.getFriendlyName());
                                break;

                            } else if (specification instanceof CtkipOtpAuthSpecification) {
                                SecurIdHelper.logInfo(MfaClient.TAG, "addTokenAuhtenitcator",
                                        "CtkipOtpAuthMethodSpecification");
                                CtkipOtpAuthSpecification specification1 = (CtkipOtpAuthSpecification) specification;
                                SecureVolleyClient volleyClient;
                                // The shared client is created on the first CTKIP import and
                                // reused after that; holding the class lock makes the null check
                                // and the assignment one step for any code that locks the same
                                // class.
                                synchronized (SecureVolleyClient.class) {
                                    if (SecureVolleyClient.instance == null) {
                                        SecureVolleyClient.instance = new SecureVolleyClient(manager.context);
                                    }
                                    volleyClient = SecureVolleyClient.instance;
                                }
                                CtkipAuthenticatorCreator importer =
                                        new CtkipAuthenticatorCreator(manager.cryptoProvider, manager.authenticatorStore, manager.storage, volleyClient);
                                authenticator = importer.importCtkipToken(specification1, request.getFriendlyName());
                                // When the importer flags a duplicate, status 1 is returned with
                                // the authenticator it produced. The callback below counts 1 as
                                // success, so onSuccess fires rather than onError.
                                if (importer.duplicateFound) {
                                    //we have duplicated
                                    status = new MfaStatus(authenticator, 1);
                                    break;
                                }
                                break;

                            } else if (specification instanceof TokenImportRequest) {
                                SecurIdHelper.logInfo(MfaClient.TAG, "addTokenAuhtenitcator",
                                        "SdtidOtpAuthMethodSpecification");
                                TokenImportRequest request1 = (TokenImportRequest) specification;
                                SdtidTokenImporter mImporter = new SdtidTokenImporter(manager.cryptoProvider, manager.authenticatorStore, manager.storage);
                                authenticator = mImporter.importToken(request1, request.getFriendlyName());
                                break;
                            }
                        }
                        // status is still null unless the duplicate branch set it, so every other
                        // successful import ends with code 0.
                        if (status == null) { //if this is not an duplicated token case
                            status = new MfaStatus(authenticator, 0);
                        }
                    } catch (MfaException e) {
                        SecurIdHelper.logErrorWithCause(MfaClient.TAG, "MfaException "+e.getStatus(), e);
                        // For a duplicate, the existing authenticator is looked up through the
                        // manager and paired with the exception's own code. The callback treats
                        // that code as success only if it is 0 or 1. If the lookup itself fails,
                        // the lookup's code is returned with no authenticator.
                        if (e instanceof DuplicateTokenException) {
                            Authenticator authenticator2 = null;
                            try {
                                authenticator2 = manager.findDuplicateAuthenticator((DuplicateTokenException) e);
                                status = new MfaStatus(authenticator2, e.getStatus());
                            } catch (MfaException e1) {
                                SecurIdHelper.logErrorWithCause(MfaClient.TAG, "MfaException "+e.getStatus(), e);
                                status = new MfaStatus(null, e1.getStatus());
                            }
                        } else {
                            status = new MfaStatus(null, e.getStatus());
                        }

                    }
                }
            } else {
                SecurIdHelper.logVerbose(MfaClient.TAG, "isMfaAuthenticatorRequest", "start");
                boolean isMfaAuthenticatorRequest = false;
                // A request counts as an MFA enrollment only if it is an
                // AddMfaAuthenticatorRequest holding at least one Otp, QRCode, Challenge or Fido
                // specification. For example, a plain AddAuthenticatorRequest with only an Otp
                // specification falls through to 1001.
                if (isMfaRequest) {
                    for (AuthMethodSpecification specification : request.getAuthMethodSpecifications()) {
                        if (specification instanceof OtpAuthMethodSpecification
                                || specification instanceof QRCodeAuthMethodSpecification
                                || specification instanceof ChallengeAuthMethodSpecification
                                || specification instanceof FidoAuthMethodSpecification) {
                            isMfaAuthenticatorRequest = true;
                            break;
                        }
                    }
                }
                if (isMfaAuthenticatorRequest) {
                    boolean validMfaRequest = false;
                    AddMfaAuthenticatorRequest mfaRequest = (AddMfaAuthenticatorRequest) request;
                    // A registration code, a user account, and that account's email and tenant are
                    // all required; if any is null, validMfaRequest stays false and the result is
                    // 1004.
                    if (mfaRequest.getRegistrationCode() != null && mfaRequest.getUserAccount() != null
                            && mfaRequest.getUserAccount().getEmail() != null
                            && mfaRequest.getUserAccount().getTenant() != null) {
                        // token specifications and empty entries are not allowed in an MFA request
                        boolean specificationsValid = true;
                        // One null entry or token specification invalidates the whole request. For
                        // example, an MFA request holding Otp plus KeyedOtp gives 1004, while one
                        // holding KeyedOtp alone never got this far and gave 1001.
                        for (AuthMethodSpecification specification : request.getAuthMethodSpecifications()) {
                            if (specification == null || specification instanceof KeyedOtpAuthSpecification
                                    || specification instanceof CtkipOtpAuthSpecification
                                    || specification instanceof TokenImportRequest) {
                                specificationsValid = false;
                                break;
                            }
                        }
                        // Each MFA kind may appear at most once, so two Otp specifications make
                        // the count 2 and give 1004.
                        validMfaRequest = specificationsValid
                                && manager.countAddSpecifications(OtpAuthMethodSpecification.class, request) <= 1
                                && manager.countAddSpecifications(QRCodeAuthMethodSpecification.class, request) <= 1
                                && manager.countAddSpecifications(ChallengeAuthMethodSpecification.class, request) <= 1
                                && manager.countAddSpecifications(FidoAuthMethodSpecification.class, request) <= 1;
                    }
                    if (!validMfaRequest) {
                        status = new MfaStatus(null, 1004);
                    } else if (manager.storage.userStore.count() >= 10) {
                        status = new MfaStatus(null, 1005);
                    } else {
                        AddMfaAuthenticatorRequest request1 = (AddMfaAuthenticatorRequest) request;
                        // The enrollment takes the manager's context, stores, service instance,
                        // executor and auth method store, so it works against whichever manager is
                        // current when the task runs.
                        AuthenticatorEnrollment mEnrollment = new AuthenticatorEnrollment(manager.context, manager.authenticatorStore, manager.storage, manager.getServiceInstance(manager.context), manager.executor, manager.authMethodStore);
                        try {
                            authenticator = mEnrollment.enroll(request1);
                            // Protection is applied before status 0 is set, so an MfaException
                            // thrown here is reported the same way as an enroll failure.
                            manager.applyProtection((DefaultMfaAuthenticator) authenticator);
                            status = new MfaStatus(authenticator, 0);
                        } catch (MfaException e) {
                            SecurIdHelper.logErrorWithCause(MfaClient.TAG, "MfaException "+e.getStatus(), e);
                            if (e instanceof DuplicateTokenException) {
                                Authenticator authenticator2;
                                authenticator2 = null;
                                try {
                                    authenticator2 = manager.findDuplicateAuthenticator((DuplicateTokenException) e);
                                    status = new MfaStatus(authenticator2, e.getStatus());
                                } catch (MfaException e1) {
                                    SecurIdHelper.logErrorWithCause(MfaClient.TAG, "MfaException "+e.getStatus(), e);
                                    status = new MfaStatus(null, e1.getStatus());
                                }
                            } else {
                                status = new MfaStatus(null, e.getStatus());
                            }
                        }
                    }

                }else{
                    // Reached when the request matched neither the token path nor the MFA path,
                    // for example a non-MFA request whose specifications are all MFA kinds.
                    status = new MfaStatus(null, 1001);
                }
            }
        }
        // Every path above assigns status, so it is never null here. Codes 0 and 1 go to onSuccess
        // with the authenticator, and any other code goes to onError.
        if (callback != null) {
            if (status.getStatus() == 0 ||
                    status.getStatus() == 1) {
                SecurIdHelper.logVerbose(TAG, "addAuthenticator", "success");
                callback.onSuccess(status.getAuthenticator());
            } else {
                SecurIdHelper.logVerbose(TAG, "addAuthenticator", "error " + status.getStatus());
                callback.onError(status.getStatus());
            }
        }
        SecurIdHelper.logVerbose(TAG, "addAuthenticator", "end");
        return status;
    }

    /**
     * <p>
     * Deletes an authenticator from the device.
     * </p>
     *
     * <p>
     * The completion status of deleting the authenticator is notified via callback to the provided callback method.
     * This method runs in a background thread and does not affect current execution of the code.
     * </p>
     *
     * @param authenticator the information of the authenticator that should be deleted.
     * @param callback the results of the deleteAuthenticator request.
     */
    public Future<MfaStatus> deleteAuthenticator(final Authenticator authenticator, final AuthenticatorCallback callback) {
        SecurIdHelper.logVerbose(TAG, "deleteAuthenticator", "start");
        // Like add, this runs on the worker thread, so a delete queued after an add always sees
        // that add's result.
        return executor.submit(()-> deleteAuthenticatorSync(authenticator, callback));
    }

    /**
     * A null authenticator gives 1050 and any type other than the two handled here gives 1051. MFA
     * authenticators are first unenrolled with the server and then wiped locally;
     * LocalAuthenticators are wiped locally only.
     */
    private MfaStatus deleteAuthenticatorSync(Authenticator authenticator, AuthenticatorCallback callback) {
        MfaStatus status = null;
        SecurIdHelper.logVerbose(MfaClient.TAG, "deleteAuthenticator", "start");
        if (authenticator == null) {
            SecurIdHelper.logInfo(MfaClient.TAG, "deleteAuthenticator",
                    "authenticator is null");
            status = new MfaStatus(authenticator, 1050);
        } else if (authenticator instanceof DefaultMfaAuthenticator) {
            SecurIdHelper.logVerbose(MfaClient.TAG, "deleteAuthenticator",
                    "start delete mfa authenticator");
            TokenSessionContext session = new TokenSessionContext(manager.context, manager.authenticatorStore,
                    manager.storage, (DefaultMfaAuthenticator) authenticator, manager.getServiceInstance(manager.context));
            SecurIdHelper.logVerbose(TokenSessionContext.TAG, "process", "start delete authenticator");
            UserRecord sessionUser = session.tokenGenerator.getUserEntity();
            // The field is zeroed before the unenroll command runs, and the code reads it right
            // after onUpdate returns, treating it as the unenroll result code.
            session.retryCount = 0;
            new UnenrollCommand(session.repository, session.keyStore, session.policy, sessionUser,
                    new UnenrollCallback(session)).onUpdate();
            int result = session.retryCount;
            // on these server errors the local data is kept
            boolean keepLocalData = result == 4006 || result == 4003 || result == 4002 || result == 4005
                    || result == 4007 || result == 4001;
            if (!keepLocalData) {
                DefaultMfaAuthenticator mfaAuthenticator = session.tokenGenerator;
                SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "delete", "start delete");
                UserRecord user = mfaAuthenticator.getUserEntity();
                // Each auth method that implements TaskCallback has execute run; the others are
                // only dropped from the list once cleanup finishes.
                for (AuthMethod method : mfaAuthenticator.authMethods) {
                    if (method instanceof TaskCallback) {
                        SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "delete", " delete real authMethod");
                        ((TaskCallback) method).execute();
                    }
                }
                // Every enrolled-device entry returned for the user's id is deleted, one call per
                // entry.
                for (ServerResponsePayload device : mfaAuthenticator.store.enrolledDeviceStore.findByStatus(user.id)) {
                    mfaAuthenticator.store.enrolledDeviceStore.delete(new ServerResponsePayload[]{device});
                }
                // The tenant is fetched before the user is deleted, and the user is removed before
                // the check below, so that check runs against the store without this user.
                NotificationPayload tenant = mfaAuthenticator.store.tenantStore.findTokenById(user.tenantId);
                mfaAuthenticator.store.userStore.delete(new UserRecord[]{user});
                if (tenant != null) {
                    // Tenant data is removed only when getSettingById on the tenant's status
                    // returns 0; otherwise the tenant and server records stay.
                    if (mfaAuthenticator.store.userStore.getSettingById(tenant.status) == 0) {
                        SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "delete", "delete tenant info");
                        // The server record is found before the tenant is deleted. Its id is then
                        // used to remove the matching transport key and sync time entries.
                        TokenRecord server = mfaAuthenticator.store.serverStore.findByPosition(tenant.status);
                        mfaAuthenticator.store.tenantStore.deleteTokens(new NotificationPayload[]{tenant});
                        if (server != null) {
                            SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "delete", "delete server info");
                            mfaAuthenticator.store.serverStore.delete(server);
                            mfaAuthenticator.store.transportCryptoKeyStore.deleteById(server.id);
                            mfaAuthenticator.store.syncTimeStore.deleteById(server.id);
                        }
                    }
                }
                // The pin policy and option entries are keyed by the record's priority, so they
                // are removed only when the authenticator record is found.
                ServerRecord record = mfaAuthenticator.store.authenticatorStore.getById(mfaAuthenticator.authenticatorId);
                if (record != null) {
                    SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "delete", " delete authenticator " + record.priority);
                    mfaAuthenticator.store.pinPolicyStore.delete(record.priority);
                    mfaAuthenticator.store.authenticatorStore.delete(record);
                    mfaAuthenticator.store.optionStore.deleteById(record.priority);
                }
                mfaAuthenticator.authMethods.clear();
                // Zeroing the field makes the returned status 0 after a local wipe, whatever the
                // server returned.
                session.retryCount = 0;
            }
            SecurIdHelper.logVerbose(TokenSessionContext.TAG, "process", "end delete authenticator");
            // Carries the session's authenticator with either one of the kept server codes or 0.
            status = new MfaStatus(session.tokenGenerator,session.retryCount);
        } else if (authenticator instanceof LocalAuthenticator) {
            SecurIdHelper.logVerbose(MfaClient.TAG, "deleteAuthenticator",
                    "start delete authenticator");
            // No server call is made on this path, so it returns 0 unless an exception escapes.
            LocalAuthenticator authenticator1 = (LocalAuthenticator) authenticator;
            SecurIdHelper.logVerbose(LocalAuthenticator.TAG, "delete", "start");
            for (AuthMethod method : authenticator1.authMethods) {
                if (method instanceof TaskCallback) {
                    ((TaskCallback) method).execute();
                }
            }
            // When the record is missing, the auth methods are still executed and the list is
            // still cleared.
            ServerRecord record = authenticator1.store.authenticatorStore.getById(authenticator1.authenticatorId);
            if (record != null) {
                authenticator1.store.authenticatorStore.delete(record);
            }
            authenticator1.authMethods.clear();
            status = new MfaStatus(authenticator, 0);
        } else {
            status = new MfaStatus(authenticator, 1051);
        }
        if (callback != null) {
            // Unlike add, only code 0 counts as success here; every other code, including the kept
            // server codes, goes to onError.
            if (status.getStatus() == 0) {
                SecurIdHelper.logVerbose(TAG, "deleteAuthenticator", "success");
                callback.onSuccess(status.getAuthenticator());
            } else {
                SecurIdHelper.logVerbose(TAG, "deleteAuthenticator", "error " + status.getStatus());
                callback.onError(status.getStatus());
            }
        }
        SecurIdHelper.logVerbose(TAG, "deleteAuthenticator", "end");
        return status;

    }

    /**
     * <p>
     * Updates an authenticator on the device.
     * </p>
     *
     * <p>
     * The completion status of updating the authenticator is notified via callback to the provided callback method.
     * This method runs in a background thread and does not affect current execution of the code.
     * </p>
     *
     * @param authenticator the authenticator that needs to be updated.
     * @param request the request of updating token information.
     * @param callback the results of the update request.
     */
    public Future<MfaStatus> updateAuthenticator(final Authenticator authenticator, final UpdateAuthenticatorRequest request, final AuthenticatorCallback callback) {
        SecurIdHelper.logVerbose(TAG, "updateAuthenticator", "start");
        // Queued like add and delete, so an update never overlaps them and runs after anything
        // submitted before it.
        return executor.submit(() -> updateAuthenticatorSync(authenticator, request, callback));
    }

    /**
     * Null inputs give 1030, and types other than the two authenticator kinds give 1031. MFA
     * requests that fail validation give 1036 for removals and 1033 for everything else. Valid MFA
     * requests are passed to manager.updateMfaAuthenticator together with the SDK version.
     */
    private MfaStatus updateAuthenticatorSync(Authenticator authenticator, UpdateAuthenticatorRequest request,
                                         AuthenticatorCallback callback) {
        MfaStatus status;
        // The version is read before dispatch and passed to the manager, which receives it with
        // each MFA update.
        String version = getVersion().toString();
        SecurIdHelper.logVerbose(MfaClient.TAG, "updateAuthenticator", "start");
        if (authenticator != null && request != null) {
            if (authenticator instanceof DefaultMfaAuthenticator) {
                DefaultMfaAuthenticator mfaAuthenticator = (DefaultMfaAuthenticator) authenticator;
                boolean valid = false;
                // A removal must be non-empty, every listed method must be non-null and present in
                // the authenticator's list, and the list size must differ from the number of
                // methods it holds. For example, removing both methods from an authenticator that
                // has two gives 1036.
                if (request instanceof RemoveAuthMethodsRequest) {
                    RemoveAuthMethodsRequest removeRequest = (RemoveAuthMethodsRequest) request;
                    if (removeRequest.getAuthMethodList() != null && removeRequest.getAuthMethodList().size() != 0) {
                        boolean allKnown = true;
                        for (AuthMethod method : removeRequest.getAuthMethodList()) {
                            if (method == null || !mfaAuthenticator.authMethods.contains(method)) {
                                allKnown = false;
                                break;
                            }
                        }
                        // removing every method of the authenticator is not allowed
                        valid = allKnown
                                && removeRequest.getAuthMethodList().size() != mfaAuthenticator.authMethods.size();
                    }
                    if (!valid) {
                        status = new MfaStatus(null, 1036);
                    } else {
                        status = manager.updateMfaAuthenticator(mfaAuthenticator, request, version);
                    }
                } else {
                    // Friendly-name and push-token requests are accepted without inspecting their
                    // specifications.
                    if (request instanceof UpdateFriendlyNameRequest || request instanceof UpdatePushTokenRequest) {
                        valid = true;
                    } else if (request.getAuthMethodSpecifications() != null
                            && request.getAuthMethodSpecifications().size() != 0) {
                        boolean hasNullSpecification = false;
                        for (AuthMethodSpecification specification : request.getAuthMethodSpecifications()) {
                            if (specification == null) {
                                hasNullSpecification = true;
                                break;
                            }
                        }
                        // Only an AddAuthMethodsRequest with no null entries and at most one
                        // specification of each MFA kind passes. Any other request type, or an
                        // empty list, gives 1033.
                        valid = !hasNullSpecification
                                && request instanceof AddAuthMethodsRequest
                                && request.getAuthMethodSpecifications() != null
                                && request.getAuthMethodSpecifications().size() >= 0
                                && manager.countUpdateSpecifications(OtpAuthMethodSpecification.class, request) <= 1
                                && manager.countUpdateSpecifications(QRCodeAuthMethodSpecification.class, request) <= 1
                                && manager.countUpdateSpecifications(ChallengeAuthMethodSpecification.class, request) <= 1
                                && manager.countUpdateSpecifications(FidoAuthMethodSpecification.class, request) <= 1;
                    }
                    if (!valid) {
                        status = new MfaStatus(null, 1033);
                    } else {
                        status = manager.updateMfaAuthenticator(mfaAuthenticator, request, version);
                    }
                }
            } else if (authenticator instanceof LocalAuthenticator) {
                SecurIdHelper.logInfo(MfaClient.TAG, "updateAuthenticator", "update token authenticator ");
                // A LocalAuthenticator supports only friendly-name updates. The new name is
                // applied through the wrapped authenticator, and an MfaException's code becomes
                // the status; any other request gives 1031.
                if (request instanceof UpdateFriendlyNameRequest) {
                    FriendlyNameUpdater updater = new FriendlyNameUpdater((LocalAuthenticator) authenticator);
                    UpdateFriendlyNameRequest request1 = (UpdateFriendlyNameRequest) request;
                    SecurIdHelper.logVerbose(FriendlyNameUpdater.TAG, "process",
                            "start request for UpdateFriendlyNameRequest");
                    String friendlyName = request1.getFriendlyName();
                    try {
                        updater.authenticator.updateFriendlyName(friendlyName);
                        SecurIdHelper.logVerbose(FriendlyNameUpdater.TAG, "process",
                                "end request for UpdateFriendlyNameRequest");
                        status = new MfaStatus(updater.authenticator, 0);
                    } catch (MfaException e) {
                        SecurIdHelper.logErrorWithCause(FriendlyNameUpdater.TAG, "process",
                                "MfaException " + e.getStatus(), e);
                        status = new MfaStatus(updater.authenticator, e.getStatus());
                    }
                } else {
                    status = new MfaStatus(authenticator, 1031);
                }
            } else {
                SecurIdHelper.logInfo(MfaClient.TAG, "updateAuthenticator", "invalid request - no matches found");
                // Authenticator types other than DefaultMfaAuthenticator and LocalAuthenticator
                // are rejected with the same code as an unsupported LocalAuthenticator request.
                status = new MfaStatus(authenticator, 1031);
            }
        } else {
            SecurIdHelper.logWarn(MfaClient.TAG, "updateAuthenticator", "authenticator or request is null");
            status = new MfaStatus(authenticator, 1030);
        }
        // Only code 0 calls onSuccess; these two log calls pass a single message with no method
        // name, unlike the other Sync methods.
        if (callback != null) {
            if (status.getStatus() == 0) {
                SecurIdHelper.logVerbose(TAG, "success");
                callback.onSuccess(status.getAuthenticator());
            } else {
                SecurIdHelper.logVerbose(TAG, "error " + status.getStatus());
                callback.onError(status.getStatus());
            }
        }
        SecurIdHelper.logVerbose(TAG, "updateAuthenticator", "end");
        return status;
    }

    /**
     * Returns information about an authenticator on the device.
     *
     * @param account the user account and tenant info you want to fetch by.
     *
     * @return If there is no matched authenticator or retrieving an authenticator failed, this value is null; otherwise, it is an instance of {@link MfaAuthenticator}.
     *
     * @throws InvalidParameterException The parameter is invalid.
     * @throws DecryptFailException The underlying crypto provider encountered an error decrypting stored credentials.
     */
    public MfaAuthenticator getAuthenticator(UserAccount account) throws CryptoInitializationException, DecryptFailException,
            EncryptFailException, InvalidParameterException, TokenNotFoundException {
        // Runs on the caller's thread, not the executor. A null account, tenant or email returns
        // null without a lookup. Each call builds a new DefaultMfaAuthenticator from the stored
        // record rather than returning a cached one.
        SecurIdHelper.logVerbose(TAG, "getAuthenticator", "by user account start");
        DefaultMfaAuthenticator authenticator = null;
        if (account != null && account.getTenant() != null && account.getEmail() != null) {
            UserRecord user = manager.storage.userStore.findFirstByPair(account.getEmail(), account.getTenant());
            if (user == null) {
                SecurIdHelper.logInfo(MfaClient.TAG, "getAuthenticator", "no user found");
            } else {
                ServerRecord record = manager.storage.authenticatorStore.getById(user.authenticatorId);
                if (record == null) {
                    SecurIdHelper.logInfo(MfaClient.TAG, "getAuthenticator", "no authenticator found");
                } else if (record.version == 2) {
                    authenticator = new DefaultMfaAuthenticator(record, manager.storage, manager.authenticatorStore,
                            manager.getServiceInstance(manager.context), manager.executor, manager.authMethodStore);
                }
            }
        }
        return authenticator;
    }

    /**
     * Returns a list of all authenticators on the device.
     *
     * @return A list of current authenticators on the device.
     */
    public List<Authenticator> getAuthenticators() throws CryptoInitializationException, DecryptFailException, EncryptFailException , InvalidParameterException, TokenNotFoundException {
        SecurIdHelper.logVerbose(TAG, "getAuthenticators", "start");
        // Runs on the caller's thread, so it can read the stores while a queued add or delete is
        // still in progress on the worker.
        return manager.getAuthenticators();
    }

    /**
     * Returns a list of all authenticators of the specified type on the device.
     *
     * @param authenticatorType The class of authenticator you want to fetch.
     *
     * @return A list of current authenticators of the specified type on the device.
     *
     * @throws InvalidParameterException The parameter is invalid.
     * @throws DecryptFailException The underlying crypto provider encountered an error decrypting stored credentials.
     */
    public <T extends Authenticator> List<T> getAuthenticators(Class<T> authenticatorType) throws
            CryptoInitializationException, DecryptFailException,EncryptFailException, InvalidParameterException, TokenNotFoundException {
        // Only two types produce results. MfaAuthenticator.class returns the
        // DefaultMfaAuthenticators, and Authenticator.class returns only the LocalAuthenticators,
        // not the MFA ones. Any other class, such as DefaultMfaAuthenticator.class, yields an
        // empty list.
        SecurIdHelper.logVerbose(TAG, "getAuthenticators", "by type start");
        List<Authenticator> authenticators = manager.getAuthenticators();
        List<T> result = new ArrayList<T>();
        for (Authenticator authenticator : authenticators) {
            if (authenticatorType.isInstance(authenticator)) {
                if (authenticatorType.equals(MfaAuthenticator.class)) {
                    if (authenticator instanceof DefaultMfaAuthenticator) {
                        // The unchecked cast holds because isInstance has already confirmed the
                        // object is of the requested type.
                        result.add((T) authenticator);
                    }
                } else if (authenticatorType.equals(Authenticator.class)){
                    if (authenticator instanceof LocalAuthenticator) {
                        result.add((T) authenticator);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a list of all authenticators for a specific tenant on the device.
     *
     * @param tenantName The tenant name you want to fetch.
     *
     * @return A list of current authenticators for the tenant on the device.
     */
    public List<MfaAuthenticator> getAuthenticatorsForTenant(String tenantName) throws CryptoInitializationException,
            DecryptFailException, EncryptFailException ,InvalidParameterException, TokenNotFoundException {
        SecurIdHelper.logVerbose(TAG, "getAuthenticatorsForTenant", "start");
        ArrayList<MfaAuthenticator> authenticators = new ArrayList<>();
        if (tenantName == null) {
            SecurIdHelper.logInfo(MfaClient.TAG, "getAuthenticatorsForTenant", "tenant is null");
        } else {
            // The store is queried with the tenant name as both bounds of the range, and each
            // matching user is mapped to its authenticator record.
            List<UserRecord> users = manager.storage.userStore
                    .getAllByRange(tenantName, tenantName);
            if (users != null) {
                for (UserRecord user : users) {
                    ServerRecord record = manager.storage.authenticatorStore.getById(user.authenticatorId);
                    // Users with no authenticator record, or with a record whose version is not 2,
                    // are skipped rather than reported.
                    if (record != null && record.version == 2) {
                        authenticators.add(new DefaultMfaAuthenticator(record, manager.storage,
                                manager.authenticatorStore, manager.getServiceInstance(manager.context),
                                manager.executor, manager.authMethodStore));
                    }
                }
            } else {
                // A null result from the store, like a null tenant name, produces an empty list
                // rather than null.
                SecurIdHelper.logInfo(MfaClient.TAG, "getAuthenticatorsForTenant", "no user found for this tenant");
            }
        }
        return authenticators;
    }

    /**
     * Returns the current SDK build version.
     */
    public Version getVersion() {
        SecurIdHelper.logVerbose(TAG, "getVersion", "start");
        // Delegates to the static MfaClient.getVersion and uses no instance state; reportVersion
        // and the update path both send this value's string form.
        return MfaClient.getVersion();
    }
}
