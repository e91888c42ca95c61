/*
 * Walks a list of authenticators and, for each one whose stored enrolled-device record differs
 * from the running device, app or SDK, sends a device update through UpdateDeviceCommand. The
 * request combines the authenticator's capabilities, user id and registration token with device
 * metadata built from the decrypted identity row. The command's callbacks write the shared status
 * field, and onSuccess rewrites and stores the device record so the next comparison matches.
 * Callers invoke updateAuthenticatorInfo after construction; it returns whatever status holds once
 * the loop ends.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import com.rsa.mfasecuridlib.exception.MfaException;

import java.util.List;

/**
 * Sends a device update request for every authenticator whose enrolled device data is outdated.
 */
public class AuthenticatorUpdater {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.v7";

    public final List<DefaultMfaAuthenticator> authenticators;
    public final Context context;
    public final ServerClient callback;

    public final KeyManager2 httpClient;
    public final DataStore repository;
    /**
     * Compared with the stored zone value, and written back into it after a successful update.
     */
    public final String sdkVersion;

    /**
     * Result code shared by all callbacks: 0 after a success, the server error code after a
     * failure, or the error passed to onError. It is set to 0 only in the constructor, so a call
     * that finds nothing to update returns whatever an earlier call left.
     */
    public int status;

    public AuthenticatorUpdater(Context context, KeyManager2 httpClient, DataStore repository,
                         List<DefaultMfaAuthenticator> authenticators, String sdkVersion, ServerClient callback) {
        this.context = context;
        this.httpClient = httpClient;
        this.repository = repository;
        this.sdkVersion = sdkVersion;
        this.authenticators = authenticators;
        this.status = 0;

        this.callback = callback;

    }

    /**
     * Updates the outdated authenticators and returns the last status.
     */
    public int updateAuthenticatorInfo() {
        SecurIdHelper.logInfo(TAG,"process","start update authenticator info");
        // Each callback overwrites status rather than combining results, so one failure can be
        // hidden by a later success.
        for (final DefaultMfaAuthenticator authenticator : authenticators) {
            if (isUpdateRequired(authenticator)) {
                SecurIdHelper.logWarn(TAG,"process","update is required for the next authenticator " + authenticator.uniqueId);
                AuthMethods capabilities = authenticator.createCapabilities(context);
                UserRecord entity = authenticator.getUserEntity();

                // The registration token comes from the extra field of the enrolled-device record;
                // null becomes an empty string when the request is built.
                String regToken = authenticator.loadAuthenticatorData().extra;
                String appId = authenticator.getAppId();

                EnrollmentRequest request = getDeviceUpdateMasRequest(capabilities, entity, regToken, appId);

                new UpdateDeviceCommand(httpClient, repository, callback, entity, request, new CommandCallback2() {
                    @Override
                    public void onSuccess(ErrorResponse response) {
                        AuthPolicy result = (AuthPolicy) response;
                        SecurIdHelper.logInfo(TAG,"onSuccess","Success");
                        status = 0;
                        // Stored device data is refreshed only after the server accepted the
                        // update; on failure or error it stays as it was and the authenticator is
                        // selected again on the next run.
                        updateEnrolledDevice(authenticator);
                    }

                    @Override
                    public void onFailure(ErrorResponse response) {
                        AuthPolicy result = (AuthPolicy) response;
                        SecurIdHelper.logInfo(TAG,"onFailure", "Failed: " + result.getErrorCode());
                        status = result.getErrorCode();
                    }

                    @Override
                    public void onError(int error) {
                        SecurIdHelper.logError(TAG, "onError", "error: " + error);
                        status = error;
                    }
                }).onUpdate();

            }
        }
        SecurIdHelper.logInfo(TAG,"process","end update authenticator info");
        return status;
    }

    /**
     * Compares the stored enrolled device data with the current device, app and SDK.
     */
    private boolean isUpdateRequired(DefaultMfaAuthenticator authenticator) {
        SecurIdHelper.logInfo(TAG, "isUpdateRequired", "start");
        ServerResponsePayload device = authenticator.loadAuthenticatorData();
        // Without a stored record there is nothing to compare, so no update is sent for this
        // authenticator.
        if (device == null) {
            SecurIdHelper.logInfo(TAG, "isUpdateRequired", "someting wrong with enorlled device entity");
            return false;
        }
        String reason;
        // Checks run in a fixed order and the first hit sets the logged reason: a positive
        // sequence forces an update, then any null among the four fields, then case-insensitive
        // mismatches. For example a stored label of "13" on a device now reporting "14" gives
        // "android OS", even if the app version also changed.
        if (device.sequence > 0) {
            reason = "force update";
        } else if (device.flag == null || device.zone == null || device.recordId == null
                || device.label == null) {
            reason = "version or name is null";
        } else if (!device.label.equalsIgnoreCase(SecurIdHelper.getAndroidVersion())) {
            reason = "android OS";
        } else if (!device.recordId.equalsIgnoreCase(SecurIdHelper.getDeviceModel())) {
            reason = "device Name";
        } else if (!device.flag.equalsIgnoreCase(SecurIdHelper.getAppVersion(context))) {
            reason = "app version";
        } else if (!device.zone.equalsIgnoreCase(sdkVersion)) {
            reason = "sdk version";
        } else {
            SecurIdHelper.logInfo(TAG, "isUpdateRequired", "end");
            return false;
        }
        SecurIdHelper.logInfo(TAG, "isUpdateRequired", reason);
        return true;
    }

    private EnrollmentRequest getDeviceUpdateMasRequest(AuthMethods capabilities, UserRecord entity,
                                                          String regToken, String appId) {
        SecurIdHelper.logInfo(TAG, "getDeviceUpdateMasRequest", "start");
        // Reads the device identity stored under id 1 and passes it through decryptFields before
        // its fields go into the metadata and sdkId.
        RequestParams identity = repository.deviceStore.getById(1);
        new FieldCipher(httpClient).decryptFields(identity);
        EnrollRequestBody deviceInfo = BaseServerRequest.buildMetadata(appId, identity, context);
        if (regToken == null) {
            regToken = "";
        }
        deviceInfo.setRegToken(regToken);
        EnrollmentRequest request = new EnrollmentRequest();
        request.setUserId(entity.userId);
        request.setFactors(capabilities);
        request.setDevice(deviceInfo);
        request.setSdkId(identity.deviceKey);
        SecurIdHelper.logInfo(TAG, "getDeviceUpdateMasRequest", "end");
        return request;
    }

    /**
     * Called from onSuccess only.
     */
    private void updateEnrolledDevice(DefaultMfaAuthenticator authenticator) {
        SecurIdHelper.logInfo(TAG, "updateEnrolledDevice", "start");
        ServerResponsePayload device = authenticator.loadAuthenticatorData();
        // These are exactly the values isUpdateRequired compares against. Clearing sequence as
        // well means the next run finds this authenticator current.
        device.flag = SecurIdHelper.getAppVersion(context);
        device.recordId = SecurIdHelper.getDeviceModel();
        device.sequence = 0;
        device.label = SecurIdHelper.getAndroidVersion();
        device.zone = sdkVersion;
        // The device passes through encryptValue before it is saved.
        try {
            new FieldCipher(httpClient).encryptValue(device);
        } catch (MfaException e) {
            // not stored, so the authenticator still looks outdated and is sent again next run
            SecurIdHelper.logErrorWithCause(TAG, "updateEnrolledDevice", e);
            return;
        }
        // Persists the refreshed record through the enrolled-device store; it is reached only when
        // encryptValue succeeded.
        repository.enrolledDeviceStore.update(device);
        SecurIdHelper.logInfo(TAG, "updateEnrolledDevice", "end");
    }
}
