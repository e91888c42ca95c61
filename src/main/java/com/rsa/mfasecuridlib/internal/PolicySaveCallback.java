/*
 * Saves the policies a server call returns and reports the outcome through the owning
 * PolicySyncer's lastError, which onSuccess sets to 0 first and which onFailure and onError set to
 * the error code. onSuccess updates the stored pin policy and then the option settings, both
 * looked up by the client's authenticatorId. The option row is decrypted with FieldCipher, its
 * four feature flags, license tag and defend timestamp are rewritten from the server's license
 * features, and it is re-encrypted before being saved. If re-encryption fails, lastError takes the
 * failure's status and the option row is not saved, while the pin policy update made earlier
 * stays.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.MfaException;

/**
 * This class is the callback for synchronizing policies
 */
public class PolicySaveCallback implements CommandCallback2 {

    /**
     * Supplies the stores, the client id and the lastError field that each callback writes.
     */
    public final PolicySyncer owner;

    // Constructs a policy save callback for the given syncer.
    public PolicySaveCallback(PolicySyncer syncer) {
        owner = syncer;
    }

    @Override
    public void onSuccess(ErrorResponse response) {
        // The success response is expected to be an AuthPolicy; either section may be null and is
        // then skipped.
        AuthPolicy policies = (AuthPolicy) response;

        SecurIdHelper.logVerbose(PolicySyncer.TAG, "onSuccess", "Success");
        owner.lastError = 0;

        SecurIdHelper.logVerbose(PolicySyncer.TAG, "savePolicies", "start");

        PinPolicy pinPolicy = policies.getPinPolicy();
        if (pinPolicy != null) {
            ServerParameters serverSetting = owner.policyStore.pinPolicyStore
                    .getById(owner.client.authenticatorId);

            // i (pin_required) holds the previous required flag (1 or 0). ee (pending_disablement) is set when the PIN stops
            // being required, and ss (pending_enablement) is set when it becomes required. If nothing changes, both
            // keep their values.
            if (serverSetting.i > 0) {
                if (!pinPolicy.getPinRequired()) {
                    // Pin is not required; it was before.
                    serverSetting.ee = 1;
                    serverSetting.ss = 0;
                }
            } else {
                if (pinPolicy.getPinRequired()) {
                    // Pin is required
                    serverSetting.ss = 1;
                    serverSetting.ee = 0;
                }
            }
            serverSetting.i = pinPolicy.getPinRequired() ? 1 : 0;
            serverSetting.f = System.currentTimeMillis();
            serverSetting.w = pinPolicy
                    .getPinMinimumLength();

            owner.policyStore.pinPolicyStore.update(new ServerParameters[]{serverSetting});
        }

        LicenseFeatures licenseFeatures = policies.getOptions();

        if (licenseFeatures != null) {

            RemotePayload config = owner.policyStore.optionStore
                    .findById(owner.client.authenticatorId);

            // Fields must be decrypted before detail is parsed, and encrypted again before the row
            // is written back.
            FieldCipher crypt = new FieldCipher(
                    owner.tokenStore);
            crypt.decryptFields(config);

            // Read before detail is overwritten below, so it holds the stored defend state; for
            // example, stored on and server off gives a new timestamp, while on and on leaves the
            // timestamp unchanged.
            boolean defendOn = SecurIdHelper
                    .parseBooleanFlag(config.detail) > 0;

            config.label = SecurIdHelper
                    .intToFlag(licenseFeatures.getFidoFeature() ? 1 : 0);
            config.title = SecurIdHelper
                    .intToFlag(licenseFeatures.getQrcodeFeature() ? 1 : 0);
            config.detail = SecurIdHelper
                    .intToFlag(licenseFeatures.getDefendFeature() ? 1 : 0);
            config.summary = SecurIdHelper
                    .intToFlag(licenseFeatures.getShieldFeature() ? 1 : 0);
            config.tag = licenseFeatures.getDefendLicense();

            if (licenseFeatures.getDefendFeature() != defendOn) {
                SecurIdHelper.logVerbose(PolicySyncer.TAG, "savePolicies", "update defend timestamp");
                config.timestamp = System.currentTimeMillis();
            }

            try {
                crypt.encryptFields(config);
            } catch (MfaException e) {
                SecurIdHelper.logErrorWithCause(PolicySyncer.TAG, "savePolicies", e);
                owner.lastError = e.getStatus();
                // Returns before the option update, so the stored row keeps its previous encrypted
                // values.
                return;
            }

            owner.policyStore.optionStore
                    .updateAll(new RemotePayload[]{config});
        }

        SecurIdHelper.logVerbose(PolicySyncer.TAG, "savePolicies", "end");
    }

    @Override
    public void onFailure(ErrorResponse response) {
        ErrorResponse res = (AuthPolicy) response;
        SecurIdHelper.logVerbose(PolicySyncer.TAG, "onFailure",
                "Failed: " + res.getErrorCode());
        owner.lastError = res.getErrorCode();
    }

    @Override
    public void onError(int error) {
        SecurIdHelper.logError(PolicySyncer.TAG, "onError", "error: " + error);
        owner.lastError = error;
    }
}
