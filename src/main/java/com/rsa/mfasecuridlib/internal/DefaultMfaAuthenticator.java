/*
 * Represents one enrolled authenticator: the constructor validates the stored record, builds the
 * auth methods for its id, loads the user, tenant and decrypted device data, and caches the pin
 * and feature policies. refreshAuthenticatorPolicies runs policy syncing on the supplied executor,
 * creating default pin-policy and option rows when missing before rebuilding that cache. The two
 * static methods work across all authenticators: one re-protects every OTP method under a new PIN
 * after a successful BiometricPrompt check, and the other reports whether that protection is
 * configured, using the setting with id 8. Every instance method shares the store, the key manager
 * and the authenticator id.
 */
package com.rsa.mfasecuridlib.internal;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rsa.mfasecuridlib.MfaSecurID;
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;
import com.rsa.mfasecuridlib.authenticator.method.ChallengeAuthMethod;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.authenticator.method.QRCodeAuthMethod;
import com.rsa.mfasecuridlib.authenticator.policy.AuthenticatorPinPolicy;
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.UserAccount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import shared.util.text.helpers.StringUtils;

public class DefaultMfaAuthenticator extends MfaAuthenticator {
    public static final String TAG;
    /**
     * Filled once by initAuthMethods during construction, in the store's order; getAuthMethods
     * returns this same list rather than a copy.
     */
    public final List<AuthMethod> authMethods;
    /**
     * Taken from the record's priority, which the constructor requires to be positive; it keys the
     * user, pin policy, options and auth method lookups.
     */
    public final int authenticatorId;
    /**
     * Runs refreshAuthenticatorPolicies and is also handed to the challenge and QR code methods.
     */
    public final ExecutorService executor;
    /**
     * Passed only to type 2 OTP methods.
     */
    public final SecureKeyStore protectionManager;
    /**
     * Given to the challenge and QR code methods and to the PolicySyncer built in processPolicies.
     */
    public final ServerClient keyProtection;
    /**
     * Supplies the master key used by loadAuthenticatorData and backs the FieldCipher that
     * decrypts options in updatePolicies.
     */
    public final KeyManager2 keyStore;
    public final DataStore store;
    public final String uniqueId;

    /**
     * Runs on the executor thread started by refreshAuthenticatorPolicies. The syncer's lastError
     * is reset to 0 before any step, so the MfaStatus built at the end reflects only this run, and
     * a nonzero value sends that status to onError instead of onSuccess.
     */
    private MfaStatus processPolicies(final AuthenticatorCallback callback) {
        PolicySyncer syncer = new PolicySyncer(this.keyStore, this.store, this, this.keyProtection);
        String syncerTag = PolicySyncer.TAG;
        SecurIdHelper.logVerbose(syncerTag, "process", "start sync factor policies for authenticator");
        UserRecord user = syncer.client.getUserEntity();
        syncer.lastError = 0;
        SecurIdHelper.logVerbose(syncerTag, "createPinPolicyIfRequired", "start");
        // Creates a default pin policy only when none exists for this id; all numeric fields start
        // at 0, so updatePolicies later builds an AuthenticatorPinPolicy with pinRequired false (i
        // is 0, not above 0) and a second value of 0.
        if (syncer.policyStore.pinPolicyStore.getById(syncer.client.authenticatorId) == null) {
            SecurIdHelper.logVerbose(syncerTag, "createPinPolicyIfRequired", "create policy");
            ServerParameters pinPolicy = new ServerParameters();
            pinPolicy.r = syncer.client.authenticatorId;
            pinPolicy.w = 0;
            pinPolicy.i = 0;
            pinPolicy.ee = 0;
            pinPolicy.ss = 0;
            // f records when the default row was made, in epoch milliseconds.
            pinPolicy.f = System.currentTimeMillis();
            syncer.policyStore.pinPolicyStore.insert(pinPolicy);
        }
        SecurIdHelper.logVerbose(syncerTag, "createPinPolicyIfRequired", "end");
        SecurIdHelper.logVerbose(syncerTag, "createOptionsIfRequired", "start");
        // Default options are created the same way, with each of the four flag fields set from
        // intToFlag(0).
        if (syncer.policyStore.optionStore.findById(syncer.client.authenticatorId) == null) {
            SecurIdHelper.logVerbose(syncerTag, "createOptionsIfRequired", "create options");
            RemotePayload options = new RemotePayload();
            options.secondCode = syncer.client.authenticatorId;
            options.label = SecurIdHelper.intToFlag(0);
            options.title = SecurIdHelper.intToFlag(0);
            options.detail = SecurIdHelper.intToFlag(0);
            options.summary = SecurIdHelper.intToFlag(0);
            // The options row is encrypted before insertion; if encryption throws, the error is
            // only logged, the row is not inserted, and syncing continues.
            try {
                new FieldCipher(syncer.tokenStore).encryptFields(options);
                syncer.policyStore.optionStore.insert(options);
            } catch (MfaException e) {
                SecurIdHelper.logErrorWithCause(syncerTag, "createOptionsIfRequired", e);
            }
        }
        SecurIdHelper.logVerbose(syncerTag, "createOptionsIfRequired", "end");
        new UriFactorPolicyCommand(syncer.tokenStore, syncer.policyStore, syncer.config, user, new PolicySaveCallback(syncer)).onUpdate();
        // The cache is rebuilt only after the command has run, so it reads whatever the command
        // stored.
        syncer.client.updatePolicies();
        SecurIdHelper.logVerbose(syncerTag, "process", "end sync factor policies for authenticator");
        MfaStatus mfaStatus = new MfaStatus(syncer.client, syncer.lastError);
        // The callback is optional; status 0 means success, and the same MfaStatus is also the
        // Future's value.
        if (callback != null) {
            if (mfaStatus.getStatus() == 0) {
                SecurIdHelper.logVerbose(TAG, "refreshAuthenticatorPolicies", "success");
                callback.onSuccess(mfaStatus.getAuthenticator());
            } else {
                SecurIdHelper.logVerbose(TAG, "refreshAuthenticatorPolicies", StringUtils.newBuilder("error ").append(mfaStatus.getStatus()).toString());
                callback.onError(mfaStatus.getStatus());
            }
        }
        return mfaStatus;
    }

    /**
     * Re-protects every OTP method under a new PIN, but only after the user passes the
     * BiometricPrompt described by promptInfo. Checks run in this order and throw: null context
     * 2405, protection not yet configured 2409, null PIN 2406, length outside 4 to 10 bytes 2407
     * (a 3-byte PIN fails, a 10-byte one passes), no secure keyguard 2410. Later results arrive
     * only through the callback, on the given executor. Being static and synchronized, it shares
     * the class lock with isOtpAuthProtectionConfigured.
     */
    public static synchronized void updateProtectionWithDevicePasscode(final byte[] newPin, Object host, Executor executor, BiometricPrompt.PromptInfo promptInfo, final Context context, final AuthenticatorCallback callback) throws MfaException {
        BiometricPrompt biometricPrompt;
        String tag = TAG;
        SecurIdHelper.logVerbose(tag, "updateOtpAuthProtectionWithDevicePasscode", "start");
        if (context == null) {
            SecurIdHelper.logWarn(tag, "updateOtpAuthProtectionWithDevicePasscode", "context is null");
            throw new MfaException(2405);
        }
        if (!isOtpAuthProtectionConfigured(context)) {
            SecurIdHelper.logWarn(tag, "updateOtpAuthProtectionWithDevicePasscode", "pin protection is not configured");
            throw new MfaException(2409);
        }
        if (newPin == null) {
            SecurIdHelper.logWarn(tag, "updateOtpAuthProtectionWithDevicePasscode", "new pin is null");
            throw new MfaException(2406);
        }
        if (newPin.length < 4 || newPin.length > 10) {
            SecurIdHelper.logWarn(tag, "updateOtpAuthProtectionWithDevicePasscode", "pin length is not correct");
            throw new MfaException(2407);
        }
        // isKeyguardSecure is true only when the device has a PIN, pattern or password lock, or a
        // locked SIM, which this path requires.
        if (!((KeyguardManager) context.getSystemService("keyguard")).isKeyguardSecure()) {
            SecurIdHelper.logWarn(tag, "updateOtpAuthProtectionWithDevicePasscode", "keyguard is not secure");
            throw new MfaException(2410);
        }
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override // androidx.biometric.BiometricPrompt.AuthenticationCallback
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                int status;
                super.onAuthenticationError(errorCode, errString);
                SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionWithDevicePasscode", "onAuthenticationError " + errorCode);
                // BiometricPrompt error codes 1 to 5 and 7 to 14 map to 2420 plus the code, so 7
                // becomes 2427; code 6 and any other value fall through to 9999.
                switch (errorCode) {
                    case 1:
                        status = 2421;
                        break;
                    case 2:
                        status = 2422;
                        break;
                    case 3:
                        status = 2423;
                        break;
                    case 4:
                        status = 2424;
                        break;
                    case 5:
                        status = 2425;
                        break;
                    default:
                        switch (errorCode) {
                            case 7:
                                status = 2427;
                                break;
                            case 8:
                                status = 2428;
                                break;
                            case 9:
                                status = 2429;
                                break;
                            case 10:
                                status = 2430;
                                break;
                            case 11:
                                status = 2431;
                                break;
                            case 12:
                                status = 2432;
                                break;
                            case 13:
                                status = 2433;
                                break;
                            case 14:
                                status = 2434;
                                break;
                            default:
                                status = 9999;
                                break;
                        }
                }
                AuthenticatorCallback authenticatorCallback = callback;
                if (authenticatorCallback != null) {
                    authenticatorCallback.onError(status);
                }
            }

            @Override // androidx.biometric.BiometricPrompt.AuthenticationCallback
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionWithDevicePasscode", "onAuthenticationFailed");
                AuthenticatorCallback authenticatorCallback = callback;
                if (authenticatorCallback != null) {
                    authenticatorCallback.onError(2411);
                }
            }

            @Override // androidx.biometric.BiometricPrompt.AuthenticationCallback
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                try {
                    SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionWithDevicePasscode", "onAuthenticationSucceeded");
                    // Everything is looked up again from the context because this callback runs
                    // after the static method has returned and released its lock.
                    MfaSecurID secureId = MfaSecurID.getInstance(context);
                    DataStore manager = DataStore.getInstance(context);
                    SecureKeyStore secureKeyStore = new SecureKeyStore(context, manager);
                    // The seed key is read before deactivate and activate(newPin) run, and the PIN
                    // key is taken from the new PIN after activation; both arrays then go to every
                    // OTP method found.
                    byte[] seedKey = secureKeyStore.getSeedKey();
                    secureKeyStore.deactivate();
                    secureKeyStore.activate(newPin);
                    byte[] pinKey = secureKeyStore.getPinKey(newPin);
                    try {
                        // Visits every registered authenticator, not only this one, and skips
                        // those without an OTP method; the cast assumes the returned OTP method is
                        // an OtpAuthMethodImpl.
                        Iterator<MfaAuthenticator> it = secureId.getAuthenticators(MfaAuthenticator.class).iterator();
                        while (it.hasNext()) {
                            OtpAuthMethodImpl otpAuthMethodImpl = (OtpAuthMethodImpl) it.next().getAuthMethod(OtpAuthMethod.class);
                            if (otpAuthMethodImpl != null) {
                                SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionWithDevicePasscode", "update protection");
                                otpAuthMethodImpl.updateProtection(seedKey, pinKey);
                            }
                        }
                        // Setting id 8 with label "1" is the flag isOtpAuthProtectionConfigured
                        // reads; the row is inserted if missing, otherwise updated in place.
                        DualStore settingsTable = manager.settingsStore;
                        ServerSettings existingSetting = settingsTable.getById(8);
                        if (existingSetting == null) {
                            ServerSettings newSetting = new ServerSettings();
                            newSetting.priority = 1;
                            newSetting.revision = 8;
                            newSetting.label = "1";
                            manager.settingsStore.insert(newSetting);
                        } else {
                            existingSetting.label = "1";
                            settingsTable.update(new ServerSettings[]{existingSetting});
                        }
                    } finally {
                        // the key material is wiped whether or not the update succeeded
                        CryptoProvider2 keyCleaner = new CryptoProvider2();
                        keyCleaner.clear(seedKey);
                        keyCleaner.clear(pinKey);
                    }
                } catch (MfaException exception) {
                    SecurIdHelper.logErrorWithCause(DefaultMfaAuthenticator.TAG, "onAuthenticationSucceeded", exception);
                    AuthenticatorCallback authenticatorCallback = callback;
                    if (authenticatorCallback != null) {
                        authenticatorCallback.onError(exception.getStatus());
                    }
                    return;
                }
                AuthenticatorCallback authenticatorCallback = callback;
                if (authenticatorCallback != null) {
                    authenticatorCallback.onSuccess(null);
                }
            }
        };
        // Any host that is not a FragmentActivity is cast to Fragment, so host must be one of the
        // two or a ClassCastException follows.
        if (host instanceof FragmentActivity) {
            biometricPrompt = new BiometricPrompt((FragmentActivity) host, executor, authenticationCallback);
        } else {
            biometricPrompt = new BiometricPrompt((Fragment) host, executor, authenticationCallback);
        }
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Returns true only when the setting with id 8 exists and its label equals "1" ignoring case;
     * a null context or a missing row gives false.
     */
    public static synchronized boolean isOtpAuthProtectionConfigured(Context context) {
        boolean configured = false;
        if (context == null) {
            SecurIdHelper.logWarn(TAG, "isOtpAuthProtectionConfigured", "context is null");
            return false;
        }
        DataStore manager = DataStore.getInstance(context);
        DualStore settingsTable = manager.settingsStore;
        ServerSettings setting = settingsTable.getById(8);
        if (setting != null) {
            configured = "1".equalsIgnoreCase(setting.label);
        }
        return configured;
    }

    /**
     * Rejects a null store or key manager (1040) and a priority of 0 or less (1041), then sets
     * fields in a fixed order: the method list must exist before init fills it, and init throws
     * 1042 or 1043 when the user or tenant for this id is missing.
     */
    public DefaultMfaAuthenticator(ServerRecord authenticator, DataStore store, KeyManager2 keyStore, ServerClient protection, ExecutorService executor, SecureKeyStore protectionManager) throws CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException {
        if (store == null || keyStore == null) {
            throw StringUtils.createException(TAG, "constructor", "data is null", 1040);
        }
        int priority = authenticator.priority;
        if (priority <= 0) {
            throw StringUtils.createException(TAG, "constructor", "id isn't correct", 1041);
        }
        this.authenticatorId = priority;
        this.uniqueId = authenticator.label;
        this.store = store;
        this.keyStore = keyStore;
        this.keyProtection = protection;
        this.executor = executor;
        this.authMethods = new ArrayList<>();
        this.protectionManager = protectionManager;
        init();
        // The friendly name comes from the record's token field and is applied only after init
        // succeeds.
        setFriendlyName(authenticator.token);
    }

    /**
     * Users are stored under the authenticator id; returns null when no user row exists.
     */
    public UserRecord getUserEntity() {
        return this.store.userStore.getByIdOrNull(this.authenticatorId);
    }

    /**
     * A null name passes the length check and is stored; 256 characters are allowed, 257 throw
     * 1034, and a missing record throws 1032. The in-memory name is copied from the record only
     * after the store update.
     */
    public void updateFriendlyName(String name) throws InvalidParameterException {
        String tag = TAG;
        SecurIdHelper.logVerbose(tag, "updateFriendlyName", "update authenticator");
        if (name != null && name.length() > 256) {
            throw StringUtils.createException(tag, "updateFriendlyName", "friendly name too long", 1034);
        }
        ServerRecord authenticator = this.store.authenticatorStore.getById(this.authenticatorId);
        if (authenticator == null) {
            throw StringUtils.createException(tag, "updateFriendlyName", "authenticator entity isn't found", 1032);
        }
        authenticator.token = name;
        this.store.authenticatorStore.update(authenticator);
        this.friendlyName = authenticator.token;
    }

    /**
     * Needs authMethods, store and keyStore already set, as the constructor arranges. Auth methods
     * are built first, then the user and its tenant must both exist.
     */
    public final void init() throws CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException {
        String tag = TAG;
        SecurIdHelper.logVerbose(tag, "init", "start");
        initAuthMethods();
        UserRecord user = this.store.userStore.getByIdOrNull(this.authenticatorId);
        if (user == null) {
            throw StringUtils.createException(tag, "init", "authenticator user isn't correct", 1042);
        }
        NotificationPayload tenant = this.store.tenantStore.findTokenById(user.tenantId);
        if (tenant == null) {
            throw StringUtils.createException(tag, "init", "authenticator tenant isn't correct", 1043);
        }
        this.userAccount = new UserAccount(tenant.userId, user.email);
        // appId and pushToken stay unset when no enrolled-device record exists for the user.
        ServerResponsePayload authenticatorRecord = loadAuthenticatorData();
        if (authenticatorRecord != null) {
            this.appId = authenticatorRecord.code;
            this.pushToken = authenticatorRecord.extra;
        }
        // The list is created here because updatePolicies clears it before refilling it.
        this.cachedAuthenticatorPolicies = new ArrayList<>();
        updatePolicies();
    }

    public final void initAuthMethods() throws CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException {
        AuthMethod method;
        // Type 2 is OTP, 3 challenge, 4 QR code and 5 a stored method. Other types, including
        // the type 1 used by LocalAuthenticator, are skipped.
        for (EncodedParams entity : this.store.authMethodStore.getAllByType(this.authenticatorId)) {
            if (entity.type == 2) {
                method = new OtpAuthMethodImpl(entity, this.store, this.keyStore, this.protectionManager);
            } else if (entity.type == 3) {
                method = new ChallengeAuthMethodImpl(entity, this.store, this.keyStore, this.keyProtection, this.executor, getUserEntity());
            } else if (entity.type == 4) {
                method = new QRCodeAuthMethodImpl(entity, this.store, this.keyStore, this.keyProtection, this.executor, getUserEntity());
            } else if (entity.type == 5) {
                method = new StoredMethod(entity, this.store, this.keyStore);
            } else {
                continue;
            }
            this.authMethods.add(method);
        }
    }

    /**
     * Rebuilds the cache from scratch, so it holds at most two entries: the pin policy first, then
     * the feature policy, each only when its row exists for this id.
     */
    public void updatePolicies() {
        SecurIdHelper.logVerbose(TAG, "updatePolicies", "start update");
        this.cachedAuthenticatorPolicies.clear();
        ServerParameters pinPolicy = this.store.pinPolicyStore.getById(this.authenticatorId);
        if (pinPolicy != null) {
            boolean pinRequired = true;
            // A PIN is required only when i is above 0; the default row from processPolicies has i
            // equal to 0, so it yields pinRequired false.
            if (pinPolicy.i <= 0) {
                pinRequired = false;
            }
            AuthenticatorPinPolicy authenticatorPinPolicy = new AuthenticatorPinPolicy(pinRequired, pinPolicy.w);
            this.cachedAuthenticatorPolicies.add(authenticatorPinPolicy);
        }
        RemotePayload options = this.store.optionStore.findById(this.authenticatorId);
        if (options != null) {
            // Option fields pass through FieldCipher.decryptFields before being wrapped in the
            // feature policy.
            new FieldCipher(this.keyStore).decryptFields(options);
            ConfigFeaturePolicy configFeaturePolicy = new ConfigFeaturePolicy(options);
            this.cachedAuthenticatorPolicies.add(configFeaturePolicy);
        }
    }

    @Override
    public List<AuthMethod> getAuthMethods() {
        return this.authMethods;
    }

    @Override
    public boolean isOtpAuthProtected() {
        // Reads the stored record on every call; a missing record or an expiresIn of 0 or less
        // reads as unprotected.
        ServerRecord authenticator = this.store.authenticatorStore.getById(this.authenticatorId);
        return authenticator != null && authenticator.expiresIn > 0;
    }

    @Override
    public String getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public Future<MfaStatus> refreshAuthenticatorPolicies(final AuthenticatorCallback callback) {
        SecurIdHelper.logVerbose(TAG, "refreshAuthenticatorPolicies", "start");
        return this.executor.submit(() -> processPolicies(callback));
    }

    /**
     * Returns the enrolled-device record for this authenticator's user, or null when none exists.
     * A non-empty extra field is Base64-decoded, decrypted with the master key and replaced by the
     * UTF-8 plaintext; if decryption throws, the error is logged and the record comes back with
     * extra unchanged.
     */
    public ServerResponsePayload loadAuthenticatorData() {
        UserRecord user = getUserEntity();
        FieldCipher fieldCipher = new FieldCipher(this.keyStore);
        AuthMethodTable authMethodTable = this.store.enrolledDeviceStore;
        int userId = user.id;
        ServerResponsePayload authenticatorRecord = authMethodTable.findById(userId);
        if (authenticatorRecord != null && !SecurIdHelper.isNullOrEmpty(authenticatorRecord.extra)) {
            try {
                AesGcmCipher cipher = fieldCipher.cipher;
                byte[] encrypted = Base64Codec.decodeBase64(authenticatorRecord.extra.getBytes());
                KeyManager2 fieldKeyStore = fieldCipher.keyStore;
                byte[] masterKey;
                // The master key is fetched while holding the key manager's lock.
                synchronized (fieldKeyStore) {
                    masterKey = fieldKeyStore.decryptKey(KeyManager2.KeyType.Master);
                }
                authenticatorRecord.extra = SecurIdHelper.bytesToUtf8String(cipher.decrypt(encrypted, masterKey));
            } catch (MfaException exception) {
                SecurIdHelper.logErrorWithCause(FieldCipher.TAG, "decrypt", exception);
            }
        }
        return authenticatorRecord;
    }

    /**
     * Each capability is set to an empty placeholder object, so only whether it is set carries
     * meaning. Biometric is offered only alongside approve: a challenge method must exist and the
     * device must report biometric hardware.
     */
    public AuthMethods createCapabilities(Context context) {
        AuthMethods authMethods = new AuthMethods();
        if (getAuthMethod(OtpAuthMethod.class) != null) {
            authMethods.setOtp(new SeedInfo());
        }
        if (getAuthMethod(ChallengeAuthMethod.class) != null) {
            authMethods.setApprove(new Object());
            if (SecurIdHelper.hasBiometricHardware(context)) {
                authMethods.setBiometric(new Object());
            }
        }
        if (getAuthMethod(QRCodeAuthMethod.class) != null) {
            authMethods.setQrcode(new Object());
        }
        // The presence of an InternalAuthMethod maps to the fido capability.
        if (getAuthMethod(InternalAuthMethod.class) != null) {
            authMethods.setFido(new Object());
        }
        return authMethods;
    }

    static {
        TAG = "com.rsa.mfasecuridlib.internal.e";
    }
}
