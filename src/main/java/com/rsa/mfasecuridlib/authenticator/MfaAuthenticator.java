package com.rsa.mfasecuridlib.authenticator;

import android.content.Context;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rsa.mfasecuridlib.MfaSecurID;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.authenticator.policy.AuthenticatorPolicy;
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.internal.CryptoProvider2;
import com.rsa.mfasecuridlib.internal.DefaultMfaAuthenticator;
import com.rsa.mfasecuridlib.internal.DataStore;
import com.rsa.mfasecuridlib.internal.OtpAuthMethodImpl;
import com.rsa.mfasecuridlib.internal.SecureKeyStore;
import com.rsa.mfasecuridlib.internal.SecurIdHelper;
import com.rsa.mfasecuridlib.internal.ServerParameters;
import com.rsa.mfasecuridlib.internal.ServerSettings;
import com.rsa.mfasecuridlib.internal.SignedToken;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken;
import com.rsa.mfasecuridlib.model.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import javax.crypto.Mac;

/**
 * The static OTP-protection operations below all lock DefaultMfaAuthenticator.class, so they run
 * one at a time against the same key store and settings.
 */
public abstract class MfaAuthenticator extends Authenticator {

    public String appId;
    public String pushToken;
    public UserAccount userAccount;
    /**
     * The cached Authenticator policies.
     */
    public List<AuthenticatorPolicy> cachedAuthenticatorPolicies;

    /**
     * Add OTP Authentication Protection for all protected Authenticators using the new pin.
     * 
     * @param pin  - the user defined pin
     * @param context - Application context
     * @throws MfaException - 2405 - Context Null <br>
     *  2406 - New Pin Null <br> 2407 - New Pin Size Invalid <br> 2408 - Protection Already Configured <br>
     */
    public static void addOtpAuthProtection(byte[] pin, Context context) throws MfaException {
        // The configured check and the activation sit under one lock, so two concurrent calls
        // cannot both pass the check and both activate.
        synchronized (DefaultMfaAuthenticator.class) {
            SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "addOtpAuthProtection", "start");
            if(context == null) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "addOtpAuthProtection", "context is null");
                throw new MfaException(2405);
            }
            // Checked before the pin, so an already configured state reports 2408 even when the
            // pin is also invalid.
            if(DefaultMfaAuthenticator.isOtpAuthProtectionConfigured(context)) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "addOtpAuthProtection", "protection is not configured");
                throw new MfaException(2408);
            }
            if(pin == null) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "addOtpAuthProtection", "pin is null");
                throw new MfaException(2406);
            }
            // Length is counted in bytes and 4 to 10 inclusive is accepted, so a 3 or 11 byte pin
            // fails with 2407.
            if(pin.length < 4 || pin.length > 10) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "addOtpAuthProtection", "pin length is not correct");
                throw new MfaException(2407);
            }
            MfaSecurID mfaSdk = MfaSecurID.getInstance(context);
            DataStore dataManager = DataStore.getInstance(context);
            SecureKeyStore secureKeyStore = new SecureKeyStore(context, dataManager);
            // The store is activated with the pin first; the pin key taken next is what each
            // protected OTP method is locked with.
            secureKeyStore.activate(pin);
            byte[] pinKey = secureKeyStore.getPinKey(pin);

            for(MfaAuthenticator authenticator : mfaSdk.getAuthenticators(MfaAuthenticator.class)) {
                DefaultMfaAuthenticator defAuthenticator = (DefaultMfaAuthenticator) authenticator;
                // Only authenticators with a stored pin policy whose pin-required flag is above zero get
                // protection; all others are left as they are.
                ServerParameters pinPolicy = dataManager.pinPolicyStore.getById(defAuthenticator.authenticatorId);

                // add protection only to the protected authenticators
                if (pinPolicy != null && (pinPolicy.i > 0)) {
                    // get the OTP Auth method and add the protection
                    OtpAuthMethodImpl otpAuthMethod = (OtpAuthMethodImpl) authenticator.getAuthMethod(OtpAuthMethod.class);
                    // Authenticators without an OTP method are skipped.
                    if(otpAuthMethod != null) {
                        SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "addOtpAuthProtection", "apply protection");
                        otpAuthMethod.addProtection(pinKey);
                    }
                }
            }
            // mark OTP auth protection as enabled in the settings
            ServerSettings setting = dataManager.settingsStore.getById(8); // id for setting, contains otpauth protection
            // Setting 8 carries the protection flag in its label, "1" on and "0" off. A missing
            // entry is created with priority 1 and revision 8; otherwise only the label changes.
            // It is written after the loop, so an exception while applying protection leaves it
            // unchanged.
            if (setting == null) {
                setting =  new ServerSettings();
                setting.priority = 1;
                setting.revision = 8;
                setting.label = "1";
                dataManager.settingsStore.insert(setting);
            } else {
                setting.label = "1";
                dataManager.settingsStore.update(new ServerSettings[]{setting});
            }
        }
    }

    /**
     * Create a crypto object for biometric authentication.
     *
     * @param context - Application context
     * @return - CryptoObject backed by an HmacSHA256 Mac initialized with the biometric key
     * @throws MfaException - 2405 - Context null <br>
     *  2401 - Mac could not be initialized <br>
     */
    public static BiometricPrompt.CryptoObject getCryptoObject(Context context) throws MfaException {
        if(context == null) {
            SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "getCryptoObject", "context is null");
            throw new MfaException(2405);
        }
        MfaSecurID.getInstance(context);
        DataStore dataManager = DataStore.getInstance(context);
        SecureKeyStore secureKeyStore = new SecureKeyStore(context, dataManager);
        Mac mac;
        try {
            // Any failure to create or initialize the Mac becomes 2401, and the original cause is
            // dropped.
            mac = Mac.getInstance("HmacSHA256");
            mac.init(secureKeyStore.loadSeedKey(SecureKeyStore.KeyType.Bio));
        } catch (Exception e) {
            throw new MfaException(2401);
        }
        // getOtpAuthProtectionToken, removeOtpAuthProtection and updateOtpAuthProtectionPin accept
        // this object as their cryptoObject argument.
        return new BiometricPrompt.CryptoObject(mac);
    }

    /**
     * Get OTP Authentication Protection Token for all protected Authenticators using either the pin or crypto object
     * as authentication.
     * 
     * @param pin - The user entered pin
     * @param cryptoObject - Android CryptoObject for biometric authentication
     * @param context - Application context
     * @return - This access token that needs to be sent in the OTP Generation Request
     * @throws MfaException - 2405 - Pin and crypto object null / Context null <br>
     *  2409 - Protection not configured <br>
     */
    public static OtpAuthProtectionToken getOtpAuthProtectionToken(byte[] pin, BiometricPrompt.CryptoObject cryptoObject, Context context) throws MfaException {
        synchronized (DefaultMfaAuthenticator.class) {
            SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "getOtpAuthProtectionToken", "start");
            if(context == null) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "getOtpAuthProtectionToken", "context is null");
                throw new MfaException(2405);
            }
            if(!DefaultMfaAuthenticator.isOtpAuthProtectionConfigured(context)) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "getOtpAuthProtectionToken", "protection not configured");
                throw new MfaException(2409);
            }
            // At least one credential is required; when both are given the pin wins and the crypto
            // object is ignored.
            if(pin == null && cryptoObject == null) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "getOtpAuthProtectionToken", "pin or cryptoobject is null");
                throw new MfaException(2405);
            }

            MfaSecurID.getInstance(context);
            DataStore dataManager = DataStore.getInstance(context);
            SecureKeyStore secureKeyStore = new SecureKeyStore(context, dataManager);

            byte[] pinKey = null;
            try {
                if (pin != null) {
                    SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "getOtpAuthProtectionToken", "get otp key");
                    pinKey = secureKeyStore.getPinKey(pin);
                } else {
                    // The biometric path verifies the crypto object and then uses the seed key in
                    // place of a pin key.
                    secureKeyStore.verifyBiometric(cryptoObject);
                    pinKey = secureKeyStore.getSeedKey();
                }
                // The finally below wipes the key whether or not token creation succeeds.
                return SignedToken.create(pinKey);
            } finally {
                // wipe this
                new CryptoProvider2().wipe(pinKey);
            }
        }
    }

    /**
     * Check whether OTP Authentication Protection is configured.
     * 
     * @param context - Application context
     * @return boolean - true if protection is configured
     */
    public static boolean isOtpAuthProtectionConfigured(Context context) {
        return DefaultMfaAuthenticator.isOtpAuthProtectionConfigured(context);
    }

    /**
     * Apply OTP Authentication Protection to the Authenticators whose pin policy requires it and remove it from the
     * others, using the seed key.
     * 
     * @param context - Application context
     * @throws MfaException - 2405 - Context Null <br>
     *  2409 - Protection not configured <br>
     */
    public static void reapplyOtpAuthProtection(Context context) throws MfaException {
        synchronized (DefaultMfaAuthenticator.class) {
            SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "reapplyOtpAuthProtection", "start");
            if(context == null) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "reapplyOtpAuthProtection", "context is null");
                throw new MfaException(2405);
            }
            if(!DefaultMfaAuthenticator.isOtpAuthProtectionConfigured(context)) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "reapplyOtpAuthProtection", "protection is not configured");
                throw new MfaException(2409);
            }
            MfaSecurID securID = MfaSecurID.getInstance(context);
            DataStore dataManager = DataStore.getInstance(context);
            SecureKeyStore secureKeyStore = new SecureKeyStore(context, dataManager);
            // No pin or biometric is needed here: the seed key comes straight from the key store,
            // and only once protection has been configured. It is fetched before the try, so a
            // failure here leaves nothing to wipe.
            byte[] seedkey = secureKeyStore.getSeedKey();
            try {
                for (MfaAuthenticator authenticator : securID.getAuthenticators(MfaAuthenticator.class)) {
                    DefaultMfaAuthenticator defAuthenticator = (DefaultMfaAuthenticator) authenticator;
                    ServerParameters pinPolicy = dataManager.pinPolicyStore.getById(defAuthenticator.authenticatorId);
                    // Authenticators without a pin policy or without an OTP method are left
                    // untouched; the rest follow the pin-required flag, where above zero adds protection and zero
                    // or below removes it.
                    if (pinPolicy != null) {
                        SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "reapplyOtpAuthProtection", "pin policy is not null");
                        OtpAuthMethodImpl otpAuthMethod = (OtpAuthMethodImpl) authenticator.getAuthMethod(OtpAuthMethod.class);
                        if(otpAuthMethod != null) {
                            // add the protection if the pin policy requires it
                            if (pinPolicy.i > 0) {
                                SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "reapplyOtpAuthProtection", "add protection");
                                otpAuthMethod.addProtection(seedkey);
                            }
                            // otherwise remove the protection
                            else {
                                SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "reapplyOtpAuthProtection", "remove protection");
                                otpAuthMethod.removeProtection(seedkey);
                            }
                        }
                    }
                }
                // mark OTP auth protection as enabled in the settings
                ServerSettings setting = dataManager.settingsStore.getById(8); // id for setting, contains otpauth protection
                // Written after the loop, so an exception while applying protection leaves the
                // flag as it was.
                if (setting == null) {
                    setting =  new ServerSettings();
                    setting.priority = 1;
                    setting.revision = 8;
                    setting.label = "1";
                    dataManager.settingsStore.insert(setting);
                } else {
                    setting.label = "1";
                    dataManager.settingsStore.update(new ServerSettings[]{setting});
                }
            }
            finally {
                // wipe this
                new CryptoProvider2().wipe(seedkey);
            }
        }
    }

    /**
     * Remove OTP Authentication Protection for all protected Authenticators using either the pin or crypto object as
     * authentication.
     * 
     * @param pin - The user entered pin
     * @param cryptoObject - Android CryptoObject for biometric authentication
     * @param context - Application context
     * @throws MfaException - 2405 - Given details are incorrect / context is NULL <br>
     *  2409 - Protection not configured <br>
     */
    public static void removeOtpAuthProtection(byte[] pin, BiometricPrompt.CryptoObject cryptoObject, Context context) throws MfaException {
        synchronized (DefaultMfaAuthenticator.class) {
            SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "removeOtpAuthProtection", "start");
            if(context == null) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "removeOtpAuthProtection", "context is null");
                throw new MfaException(2405);
            }
            if(!DefaultMfaAuthenticator.isOtpAuthProtectionConfigured(context)) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "removeOtpAuthProtection", "context is null");
                throw new MfaException(2409);
            }
            MfaSecurID mfaSdk = MfaSecurID.getInstance(context);
            DataStore dataManager = DataStore.getInstance(context);
            SecureKeyStore secureKeyStore = new SecureKeyStore(context, dataManager);
            // Cleared only on the path with neither pin nor crypto object, where removal proceeds
            // without verifying anyone.
            boolean authRequired = true;
            // Removal without a pin or crypto object is refused with 2405 as soon as any
            // authenticator is currently protected or has a pin policy whose pin-required flag is above zero.
            if(pin == null && cryptoObject == null) {
                SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "removeOtpAuthProtection", "pin and crypto object are null");
                authRequired = false;
                for(MfaAuthenticator authenticator : mfaSdk.getAuthenticators(MfaAuthenticator.class)) {
                    if (authenticator.isOtpAuthProtected()) {
                        SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "removeOtpAuthProtection", "authenticator is protected");
                        throw new MfaException(2405);
                    } else {
                        DefaultMfaAuthenticator defAuthenticator = (DefaultMfaAuthenticator) authenticator;
                        ServerParameters pinPolicy = dataManager.pinPolicyStore.getById(defAuthenticator.authenticatorId);
                        if (pinPolicy != null && (pinPolicy.i > 0)) {
                            SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "removeOtpAuthProtection", "pin required");
                            throw new MfaException(2405);
                        }
                    }
                }
            }

            byte[] pinKey = null;
            // A pin takes precedence; otherwise the seed key is used, after biometric verification
            // unless the check above cleared authRequired.
            if (pin != null) {
                SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "removeOtpAuthProtection", "pin is not null");
                pinKey = secureKeyStore.getPinKey(pin);
            } else {
                SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "removeOtpAuthProtection", "is verificationRequired "+authRequired);
                if(authRequired) secureKeyStore.verifyBiometric(cryptoObject);
                pinKey = secureKeyStore.getSeedKey();
            }

            // remove protection from all authenticators
            try {
                // Protection is removed from every authenticator with an OTP method, whatever its
                // pin policy.
                for (MfaAuthenticator authenticator : mfaSdk.getAuthenticators(MfaAuthenticator.class)) {
                    OtpAuthMethodImpl otpAuthMethod = (OtpAuthMethodImpl) authenticator.getAuthMethod(OtpAuthMethod.class);
                    if (otpAuthMethod != null) {
                        SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "removeOtpAuthProtection", "remove protection");
                        otpAuthMethod.removeProtection(pinKey);
                    }
                }
                // deactivate seed key
                secureKeyStore.deactivate();
                // mark OTP auth protection as disabled in the settings
                ServerSettings setting = dataManager.settingsStore.getById(8); // id for setting, contains otpauth protection
                if (setting == null) {
                    setting =  new ServerSettings();
                    setting.priority = 1;
                    setting.revision = 8;
                    setting.label = "0";
                    dataManager.settingsStore.insert(setting);
                } else {
                    setting.label = "0";
                    dataManager.settingsStore.update(new ServerSettings[]{setting});
                }
            }
            finally {
                // wipe any sensitive key material
                new CryptoProvider2().wipe(pinKey);
            }
        }
    }

    /**
     * Update OTP Authentication Protection for all protected Authenticators using the new pin.
     * 
     * @param oldPin - the old pin (Either pin / crypto object can be used for authentication)
     * @param newPin - the new pin, if null error 2406
     * @param cryptoObject - Android CryptoObject for biometric authentication
     * @param context - Application context
     * @throws MfaException - 2405 - Given details are incorrect / context is NULL <br>
     *  2406 - New Pin Null <br>
     *  2407 - New Pin Size Invalid <br>
     *  2409 - Protection not configured <br>
     */
    public static void updateOtpAuthProtectionPin(byte[] oldPin, byte[] newPin, BiometricPrompt.CryptoObject cryptoObject, Context context) throws MfaException {
        synchronized (DefaultMfaAuthenticator.class) {
            SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionPin", "start");
            // Checks run in this order: context 2405, configuration 2409, null new pin 2406, new
            // pin length outside 4 to 10 bytes 2407, then missing old credential 2405.
            if(context == null) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionPin", "context is null");
                throw new MfaException(2405);
            }
            if(!DefaultMfaAuthenticator.isOtpAuthProtectionConfigured(context)) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionPin", "protection is not configured");
                throw new MfaException(2409);
            }
            if(newPin == null) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionPin", "new pin is null");
                throw new MfaException(2406);
            }
            if(newPin.length < 4 || newPin.length > 10) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionPin", "pin length is not correct");
                throw new MfaException(2407);
            }
            if(oldPin == null && cryptoObject == null) {
                SecurIdHelper.logWarn(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionPin", "old pin or cryptoobject is null");
                throw new MfaException(2405);
            }
            MfaSecurID mfaSdk = MfaSecurID.getInstance(context);
            DataStore dataManager = DataStore.getInstance(context);
            SecureKeyStore secureKeyStore = new SecureKeyStore(context, dataManager);

            byte[] oldPinKey = null;
            // The old key is taken while the old activation is still in place, before deactivate
            // and activate replace it; the old pin wins over the crypto object when both are
            // given.
            if (oldPin != null) {
                oldPinKey = secureKeyStore.getPinKey(oldPin);
            } else {
                secureKeyStore.verifyBiometric(cryptoObject);
                oldPinKey = secureKeyStore.getSeedKey();
            }

            // deactivate seed key to be able to reactivate with new PIN
            secureKeyStore.deactivate();
            // activate seed key with new PIN
            secureKeyStore.activate(newPin);

            // Taken only after the store is activated with the new pin.
            byte[] newPinKey = secureKeyStore.getPinKey(newPin);
            // update authentication protection for all authenticators with otp
            try {
                // Every authenticator with an OTP method is moved from the old key to the new one,
                // whatever its pin policy.
                for (MfaAuthenticator authenticator : mfaSdk.getAuthenticators(MfaAuthenticator.class)) {
                    OtpAuthMethodImpl otpAuthMethod = (OtpAuthMethodImpl) authenticator.getAuthMethod(OtpAuthMethod.class);
                    if (otpAuthMethod != null) {
                        SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "updateOtpAuthProtectionPin", "update protection");
                        otpAuthMethod.updateProtection(oldPinKey, newPinKey);
                    }
                }
                // mark OTP auth protection as enabled in the settings
                ServerSettings setting = dataManager.settingsStore.getById(8); // id for setting, contains otpauth protection
                if (setting == null) {
                    setting =  new ServerSettings();
                    setting.priority = 1;
                    setting.revision = 8;
                    setting.label = "1";
                    dataManager.settingsStore.insert(setting);
                } else {
                    setting.label = "1";
                    dataManager.settingsStore.update(new ServerSettings[]{setting});
                }
            }
            finally {
                // wipe all keys
                CryptoProvider2 cipherWrapper = new CryptoProvider2();
                cipherWrapper.wipe(oldPinKey);
                cipherWrapper.wipe(newPinKey);
            }
        }
    }

    /**
     * Update OTP Authentication Protection for all protected Authenticators using device's passcode as authentication
     * and the new pin.
     * 
     * @param newPin - The new user defined pin
     * @param fragment - Fragment object of current Fragment
     * @param executor - Executor to run the feature.
     * @param promptInfo - BiometricPrompt promptInfo field
     * @param context - Application context
     * @param callback - {@link AuthenticatorCallback} object to notify
     * @throws MfaException - on failure
     */
    public static void updateOtpAuthProtectionWithDevicePasscode(byte[] newPin, Fragment fragment, Executor executor,
            BiometricPrompt.PromptInfo promptInfo, Context context, AuthenticatorCallback callback) throws MfaException {
        // Delegates entirely to DefaultMfaAuthenticator; the FragmentActivity overload below
        // differs only in that argument.
        DefaultMfaAuthenticator.updateProtectionWithDevicePasscode(newPin, fragment, executor, promptInfo, context,
                callback);
    }

    /**
     * @see #updateOtpAuthProtectionWithDevicePasscode(byte[], Fragment, Executor, androidx.biometric.BiometricPrompt.PromptInfo, Context,
     *      AuthenticatorCallback)
     */
    public static void updateOtpAuthProtectionWithDevicePasscode(byte[] newPin, FragmentActivity activity,
            Executor executor, BiometricPrompt.PromptInfo promptInfo, Context context, AuthenticatorCallback callback) throws MfaException {
        DefaultMfaAuthenticator.updateProtectionWithDevicePasscode(newPin, activity, executor, promptInfo, context,
                callback);
    }

    /**
     * removeOtpAuthProtection relies on this to refuse removal without a pin or crypto object
     * while any authenticator is protected.
     */
    public abstract boolean isOtpAuthProtected();

    public abstract Future<MfaStatus> refreshAuthenticatorPolicies(AuthenticatorCallback authenticatorCallback);

    /**
     * Return App ID.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Method to get Cached Authenticator Policies
     *
     * @return List<AuthenticatorPolicy>
     */
    public List<AuthenticatorPolicy> getCachedAuthenticatorPolicies() {
        SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.authenticator.MfaAuthenticator", "getCachedAuthenticatorPolicies");
        // Returns the cached list itself, which is null until the field is assigned.
        return cachedAuthenticatorPolicies;
    }

    /***
     * Get the policies matching a specific type.
     *
     * @param classOfT AuthenticatorPolicy type
     * @param <T> Type class extending AuthenticatorPolicy
     * @return List of all authenticator policies of given type
     */
    public <T extends AuthenticatorPolicy> List<T> getCachedAuthenticatorPolicies(Class<T> classOfT) {
        SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.authenticator.MfaAuthenticator", "getCachedAuthenticatorPolicies with type");
        List<T> policyList = new ArrayList<>();
        // cachedAuthenticatorPolicies must be set before this is called, since a null list throws
        // NullPointerException here. The result is a new list in cached order, and the cast holds
        // because isInstance has matched.
        for(AuthenticatorPolicy policy : cachedAuthenticatorPolicies) {
            if(classOfT.isInstance(policy)) {
                policyList.add((T)policy);
            }
        }
        return policyList;
    }

    /**
     * Return Push Token.
     */
    public String getPushToken() {
        return pushToken;
    }

    /**
     * Return the user account associated with the MfaAuthenticator object.
     *
     * @return The UserAccount object that contains user account information associated with the MfaAuthenticator
     * object.
     */
    public UserAccount getUserAccount() {
        return userAccount;
    }

}
