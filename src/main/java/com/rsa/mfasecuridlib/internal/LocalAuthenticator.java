/*
 * Builds an authenticator that has only OTP methods from a stored record and lets its friendly
 * name be changed. The constructor validates its inputs, creates the method list, fills it from
 * the auth-method store, then applies the record's token as the friendly name; updateFriendlyName
 * writes a new name to the store before mirroring it in memory.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.Authenticator;
import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;

import java.util.ArrayList;
import java.util.List;

import shared.util.text.helpers.StringUtils;

/**
 * Authenticator rebuilt from a stored ServerRecord. Its priority becomes the authenticator id, and
 * only entities of type 1 become OTP methods.
 */
public class LocalAuthenticator extends Authenticator {
    public static final String TAG;
    /**
     * Filled once during construction; getAuthMethods returns this list itself.
     */
    public final List<AuthMethod> authMethods;
    public final int authenticatorId;
    public final KeyManager2 keyStore;
    public final DataStore store;
    public final String uniqueId;

    /**
     * A null store or key manager throws 1040 and a priority of 0 or less throws 1041, both before
     * any field is set.
     */
    public LocalAuthenticator(ServerRecord authenticator, DataStore store, KeyManager2 keyStore) throws CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException {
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
        // Created before initAuthMethods, which appends to it.
        this.authMethods = new ArrayList<>();
        initAuthMethods();
        setFriendlyName(authenticator.token);
    }

    @Override
    public List<AuthMethod> getAuthMethods() {
        return this.authMethods;
    }

    @Override
    public String getUniqueId() {
        return this.uniqueId;
    }

    public final void initAuthMethods() throws CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidParameterException, TokenNotFoundException {
        SecurIdHelper.logVerbose(TAG, "init", "authenticator");
        // Entities keep the order the store returns them in; entities of any other type are
        // ignored.
        List<EncodedParams> allByType = this.store.authMethodStore.getAllByType(this.authenticatorId);
        for (int index = 0; index < allByType.size(); index++) {
            EncodedParams entity = allByType.get(index);
            if (entity.type == 1) {
                // A null protection manager is passed here, unlike the type-2 OTP methods of
                // DefaultMfaAuthenticator.
                OtpAuthMethodImpl otpAuthMethod = new OtpAuthMethodImpl(entity, this.store, this.keyStore, null);
                this.authMethods.add(otpAuthMethod);
            }
        }
    }

    public void updateFriendlyName(String name) throws InvalidParameterException {
        String tag = TAG;
        SecurIdHelper.logVerbose(tag, "update", "start");
        // A null name is allowed; 256 characters pass and 257 throw 1034.
        if (name != null && name.length() > 256) {
            throw StringUtils.createException(tag, "update", "friendly name too long", 1034);
        }
        ServerRecord authenticator = this.store.authenticatorStore.getById(this.authenticatorId);
        // A missing record throws 1032 and leaves the in-memory name unchanged.
        if (authenticator == null) {
            throw StringUtils.createException(tag, "update", "authenticator entity not found", 1032);
        }
        authenticator.token = name;
        this.store.authenticatorStore.update(authenticator);
        // The in-memory name is copied from the record only after the store update returns.
        this.friendlyName = authenticator.token;
    }

    static {
        TAG = "com.rsa.mfasecuridlib.internal.d";
    }
}
