/*
 * Coordinates the authenticator library for one Android context. The constructor opens the shared
 * DataStore, builds the crypto and key stores, ensures that a device id exists and tries a
 * one-time import of legacy data. Authenticators are rebuilt from stored server records on each
 * request, and the record version chooses between LocalAuthenticator and DefaultMfaAuthenticator.
 * Migration, remote wipe and info updates return integer status codes instead of throwing. Every
 * DefaultMfaAuthenticator shares the process-wide ServerClient from getServiceInstance and this
 * client's single-thread executor.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.rsa.mfasecuridlib.authenticator.Authenticator;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.authenticator.request.AddAuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.UpdateAuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.DuplicateTokenException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.Version;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MfaClient {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.a";
    public final CryptoProvider2 cryptoProvider;
    public final PasswordKeyManager cryptoFactory;
    public final KeyManager2 authenticatorStore;
    public final SecureKeyStore authMethodStore;
    public Context context;
    public DataStore storage;
    /**
     * A single worker thread, shared with the authenticators this client creates, so submitted
     * tasks run one at a time in submission order.
     */
    public final ExecutorService executor;

    public MfaClient(final Context context) throws DecryptFailException, EncryptFailException {
        this.context = context;
        this.storage = DataStore.getInstance(context);

        this.cryptoProvider = new CryptoProvider2();
        this.cryptoFactory = new PasswordKeyManager(cryptoProvider);

        this.authenticatorStore = new KeyManager2(this.context, cryptoFactory, storage);
        this.authMethodStore = new SecureKeyStore(this.context, storage);

        this.executor = Executors.newSingleThreadExecutor();

        // This call and importOldData both run during construction, so creating an MfaClient can
        // read and write storage and start the legacy library.
        new DeviceIdGenerator(storage, cryptoProvider).ensureDeviceId(context);

        importOldData();
    }

    public static Version getVersion() {
        // The version is fixed in code; migrateData passes its string form to
        // updateAuthenticatorInfo as the SDK version.
        return new Version(4, 0, 0);
    }

    /**
     * Counts the request's specifications that are instances of specificationClass, subclasses
     * included; for example, two specifications of that class give 2, and an empty list gives 0.
     */
    public final int countAddSpecifications(Class specificationClass, AddAuthenticatorRequest request) {
        int count = 0;
        for (AuthMethodSpecification specification : request.getAuthMethodSpecifications()) {
            if (specificationClass.isInstance(specification)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The same count as countAddSpecifications, taken over an update request.
     */
    public final int countUpdateSpecifications(Class specificationClass, UpdateAuthenticatorRequest request) {
        int count = 0;
        for (AuthMethodSpecification specification : request.getAuthMethodSpecifications()) {
            if (specificationClass.isInstance(specification)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps only DefaultMfaAuthenticator instances and hands them to AuthenticatorUpdater. Any
     * exception, including a failure to load the authenticators, is logged and becomes status
     * 9999.
     */
    public int updateAuthenticatorInfo(String sdkVersion) {
        SecurIdHelper.logVerbose(TAG, "updateAuthenticatorInfo", "start");

        int status;
        try {
            ArrayList<DefaultMfaAuthenticator> mfaAuthenticators = new ArrayList<>();
            for (Authenticator authenticator : getAuthenticators()) {
                if (authenticator instanceof DefaultMfaAuthenticator) {
                    mfaAuthenticators.add((DefaultMfaAuthenticator) authenticator);
                }
            }
            status = new AuthenticatorUpdater(context, authenticatorStore, storage,
                    mfaAuthenticators, sdkVersion, getServiceInstance(context)).updateAuthenticatorInfo();
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "updateAuthenticatorInfo", e);
            status = 9999;
        }
        return status;
    }

    /**
     * Synchronized on this client, so concurrent callers build their lists one at a time. Each
     * call constructs new authenticator objects from storage, so results are snapshots and not
     * shared instances. Records with a version other than 1 or 2 are skipped, so the list can be
     * shorter than the stored records.
     */
    public synchronized List<Authenticator> getAuthenticators()
            throws CryptoInitializationException, DecryptFailException, EncryptFailException,
            InvalidParameterException, TokenNotFoundException {
        ArrayList<Authenticator> result = new ArrayList<>();

        List<ServerRecord> serverRecords = storage.authenticatorStore.getAll();
        Authenticator authenticator;
        for (ServerRecord serverRecord : serverRecords) {
            switch (serverRecord.version) {
                case 1:
                    authenticator = new LocalAuthenticator(serverRecord, storage, authenticatorStore);
                    result.add(authenticator);
                    break;

                case 2:
                    authenticator = new DefaultMfaAuthenticator(serverRecord, storage,
                            authenticatorStore, getServiceInstance(context), executor, authMethodStore);
                    result.add(authenticator);
                    break;

                default:
                    break;
            }
        }
        return result;
    }

    /**
     * The initial -1 is always overwritten, either by migrate's result or by 1 on any exception.
     */
    public int migrateData(String alias, Context appContext, String filePath) {
        SecurIdHelper.logVerbose(TAG, "migrateData", "start");

        int status = -1;
        try {
            DataMigrator migrator = new DataMigrator(appContext,
                    storage,
                    this.authenticatorStore,
                    filePath,
                    alias);
            status = migrator.migrate();
            SecurIdHelper.logInfo(TAG, "migrateData", "data migration status: " + status);
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "migrateData", e);
            status = 1;
        }

        // Only status 0 queues a refresh on the executor, so this method returns before the
        // refresh finishes, and the refresh's status is discarded.
        if (status == 0) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    updateAuthenticatorInfo(getVersion().toString());

                }
            });
        }
        return status;
    }

    /**
     * Returns 28 when settings flag 7 is not set, 0 when the provider's delete returns 200, 27 for
     * any other count, and 1 on an exception; -1 is never returned.
     */
    public int wipeRemoteData(Context appContext) {
        SecurIdHelper.logVerbose(TAG, "wipeRemoteData", "start");
        int status = -1;
        try {
            DataMigrator migrator = new DataMigrator(appContext, storage,
                    authenticatorStore, null, null);
            // The migrator is built with a null path and alias, and only its settings and context
            // are used here.
            if (migrator.settings.getFlag(7)) {
                SecurIdHelper.logInfo(DataMigrator.TAG, "trying to wipe data");
                ContentResolver contentResolver = migrator.context.getContentResolver();
                Uri mUri1 = Uri
                        .parse("content://com.rsa.via.contentprovider.datamigration/delete_Tables");
                int numRowDeleted = contentResolver.delete(mUri1, null, null);
                if (numRowDeleted == 200) {
                    // 200 is the response
                    status = 0;
                } else {
                    status = 27;
                }
            } else {
                SecurIdHelper.logInfo(DataMigrator.TAG, "no migration - wipe is not allowed");
                status = 28;
            }

            SecurIdHelper.logInfo(TAG, "wipeRemoteData", "data wipe status: " + status);
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "wipeRemoteData", e);
            status = 1;
        }
        return status;
    }

    /**
     * Looks up the serial number carried by the exception in the auth-method store, follows the
     * record's span to its server record, and wraps that record by version as getAuthenticators
     * does. Returns null when the exception has no serial, no record matches, or the version is
     * neither 1 nor 2.
     */
    public final Authenticator findDuplicateAuthenticator(DuplicateTokenException e)
            throws CryptoInitializationException, DecryptFailException, EncryptFailException,
            InvalidParameterException, TokenNotFoundException {
        String serialNumber = e.getDuplicatedSerialNumber();
        Authenticator authenticator = null;
        if (serialNumber != null) {
            EncodedParams blobRecord = storage.authMethodStore.getByName(serialNumber);
            if (blobRecord != null) {
                int i = blobRecord.span;
                // The record's span field (authenticator_id) is the key into authenticatorStore.
                ServerRecord serverRecord = storage.authenticatorStore.getById(i);

                switch (serverRecord.version) {
                    case 1:
                        authenticator = new LocalAuthenticator(serverRecord, storage,
                                authenticatorStore);
                        break;

                    case 2:
                        authenticator = new DefaultMfaAuthenticator(serverRecord, storage,
                                authenticatorStore, getServiceInstance(context), executor, authMethodStore);
                        break;

                    default:
                        break;
                }
            }
        }
        return authenticator;
    }

    /**
     * Creates the process-wide ServerClient on first use and registers all endpoints once as
     * strict-SSL endpoints. Locking on ServerClient.class serializes that across MfaClient
     * instances, and the context is used only on that first call.
     */
    public ServerClient getServiceInstance(Context context) {
        synchronized (ServerClient.class) {
            if (ServerClient.instance == null) {
                ServerClient.instance = new ServerClient(context);
                ServerClient.instance.addStrictSslEndpoint(ServerUri.URI_ENROLLMENT_UPDATE);
                ServerClient.instance.addStrictSslEndpoint(ServerUri.URI_ENROLLMENT_UNENROLL);
                ServerClient.instance.addStrictSslEndpoint(ServerUri.URI_ENROLLMENT_ENROLL);
                ServerClient.instance.addStrictSslEndpoint(ServerUri.URI_VERIFICATION_QRCODE);
                ServerClient.instance.addStrictSslEndpoint(ServerUri.URI_RETRIEVE_NOTIFICATION);
                ServerClient.instance.addStrictSslEndpoint(ServerUri.URI_VERIFICATION_BIOMETRIC);
                ServerClient.instance.addStrictSslEndpoint(ServerUri.URI_VERIFICATION_APPROVE);
                ServerClient.instance.addStrictSslEndpoint(ServerUri.URI_FACTOR_POLICY);
            }
            return ServerClient.instance;
        }
    }

    /**
     * Protection is applied only after process returns normally. An MfaException thrown in this
     * block is logged and returned as an MfaStatus carrying its status, with null as the first
     * argument.
     */
    public final MfaStatus updateMfaAuthenticator(DefaultMfaAuthenticator authenticator,
                                                  UpdateAuthenticatorRequest request,
                                                  String deviceId) {
        SecurIdHelper.logVerbose(TAG, "updateMfaAuthenticator", "start");
        AuthenticatorUpdater2 updater = new AuthenticatorUpdater2(context, authenticatorStore,
                storage, authenticator, deviceId, getServiceInstance(context));

        try {
            MfaStatus status = updater.process(request);
            applyProtection(authenticator);
            return status;
        } catch (MfaException e) {
            SecurIdHelper.logErrorWithCause(TAG, "MfaException " + e.getStatus(), e);
            return new MfaStatus(null, e.getStatus());
        }
    }

    /**
     * Adds PIN protection when setting 8 is "1", ignoring case, and the authenticator's pin policy
     * has i (pin_required) above 0. Separately, an authenticator with no OTP method has its stored
     * protection flag reset to 0.
     */
    public final void applyProtection(DefaultMfaAuthenticator authenticator)
            throws CryptoInitializationException, DecryptFailException, EncryptFailException,
            InvalidParameterException, TokenNotFoundException {

        String tag = "applyProtectionIfRequired";
        SecurIdHelper.logVerbose(TAG, tag, "start");

        boolean isPinRequired = false;
        // A missing setting 8 counts as not required.
        ServerSettings setting = storage.settingsStore.getById(8);
        if (setting != null) {
            isPinRequired = "1".equalsIgnoreCase(setting.label);
        }

        if (isPinRequired) {
            ServerParameters parameters = storage.pinPolicyStore
                    .getById(authenticator.authenticatorId);

            if (parameters != null && parameters.i > 0) {
                SecurIdHelper.logVerbose(TAG, tag, "adding pin protection to authenticator");

                OtpAuthMethodImpl authMethod = (OtpAuthMethodImpl) authenticator.getAuthMethod(OtpAuthMethod.class);
                // The finally block passes the key to wipe whether or not addProtection throws.
                byte[] tek = null;
                try {
                    tek = authMethodStore.getSeedKey();
                    if (authMethod != null && tek != null) {
                        authMethod.addProtection(tek);
                    }
                } finally {
                    cryptoProvider.wipe(tek);
                }
            } else {
                SecurIdHelper.logVerbose(TAG, tag, "pin protection is not required");
            }
        }

        OtpAuthMethodImpl authMethod = (OtpAuthMethodImpl) authenticator.getAuthMethod(OtpAuthMethod.class);
        if (authMethod == null) {
            // Without an OTP method the stored record no longer carries protection.
            String authenticatorTag = DefaultMfaAuthenticator.TAG;
            SecurIdHelper.logVerbose(authenticatorTag, "removeProtection", "start");
            ServerRecord serverRecord = authenticator.store.authenticatorStore.getById(authenticator.authenticatorId);
            if (serverRecord != null) {
                SecurIdHelper.logVerbose(authenticatorTag, "removeProtection", "update");
                serverRecord.expiresIn = 0;
                authenticator.store.authenticatorStore.update(serverRecord);
            }
        }
    }

    /**
     * Setting 6 equal to "1", ignoring case, marks the import as done. Otherwise the only action
     * is constructing an AndroidSecurIDLib, whose instance is not kept. A SecurIDLibException is
     * logged and construction continues. This method never writes setting 6.
     */
    public final void importOldData() {
        boolean rsaIdFlagDone = false;
        ServerSettings setting = storage.settingsStore.getById(6);
        if (setting != null) {
            rsaIdFlagDone = "1".equalsIgnoreCase(setting.label);
        }

        if (!rsaIdFlagDone) {
            SecurIdHelper.logInfo(TAG, "importOldData", "trying to import old data");
            try {
                AndroidSecurIDLib xsidlib = new AndroidSecurIDLib(context);
            } catch (SecurIDLibException e) {
                SecurIdHelper.logErrorWithCause(TAG, "problem to import old data", e);
            }
        }
    }
}
