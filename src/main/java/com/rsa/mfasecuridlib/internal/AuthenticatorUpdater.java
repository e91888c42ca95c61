package com.rsa.mfasecuridlib.internal;

import android.content.Context;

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
    public final String sdkVersion;

    /**
     * Result of the most recent update attempt; 0 means success. It starts at 0, so a run with
     * nothing outdated returns 0.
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
        for (final DefaultMfaAuthenticator authenticator : authenticators) {
            if (isUpdateRequired(authenticator)) {
                SecurIdHelper.logWarn(TAG,"process","update is required for the next authenticator " + authenticator.uniqueId);
                AuthMethods capabilities = authenticator.createCapabilities(context);
                SettingEntity entity = authenticator.getUserEntity();

                String regToken = authenticator.loadAuthenticatorData().extra;
                String appId = authenticator.getAppId();

                DeviceUpdateRequest request = getDeviceUpdateMasRequest(capabilities, entity, regToken, appId);

                // Each callback overwrites status. The value returned after the loop is whatever
                // the last callback to run set, so an earlier failure followed by a later success
                // reports 0.
                new UpdateDeviceCommand(httpClient, repository, callback, entity, request, new CommandCallback2() {
                    @Override
                    public void onSuccess(ErrorResponse response) {
                        FactorsResponse result = (FactorsResponse) response;
                        SecurIdHelper.logInfo(TAG,"onSuccess","Success");
                        status = 0;
                        // The stored device data is refreshed only on success. After a failure the
                        // authenticator still looks outdated and is sent again on the next run.
                        updateEnrolledDevice(authenticator);
                    }

                    @Override
                    public void onFailure(ErrorResponse response) {
                        FactorsResponse result = (FactorsResponse) response;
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
        EnrolledDevice device = authenticator.loadAuthenticatorData();
        // An authenticator with no stored device data is skipped rather than updated.
        if (device == null) {
            SecurIdHelper.logInfo(TAG, "isUpdateRequired", "someting wrong with enorlled device entity");
            return false;
        }
        String reason;
        // The checks run in this order, and only the first matching reason is logged. The null
        // check comes before the comparisons so equalsIgnoreCase is never called on a null field.
        // All comparisons ignore case.
        if (device.forceUpdate > 0) {
            reason = "force update";
        } else if (device.appVersion == null || device.sdkVersion == null || device.deviceName == null
                || device.osVersion == null) {
            reason = "version or name is null";
        } else if (!device.osVersion.equalsIgnoreCase(SecurIdHelper.getAndroidVersion())) {
            reason = "android OS";
        } else if (!device.deviceName.equalsIgnoreCase(SecurIdHelper.getDeviceModel())) {
            reason = "device Name";
        } else if (!device.appVersion.equalsIgnoreCase(SecurIdHelper.getAppVersion(context))) {
            reason = "app version";
        } else if (!device.sdkVersion.equalsIgnoreCase(sdkVersion)) {
            reason = "sdk version";
        } else {
            SecurIdHelper.logInfo(TAG, "isUpdateRequired", "end");
            return false;
        }
        SecurIdHelper.logInfo(TAG, "isUpdateRequired", reason);
        return true;
    }

    private DeviceUpdateRequest getDeviceUpdateMasRequest(AuthMethods capabilities, SettingEntity entity,
                                                          String regToken, String appId) {
        SecurIdHelper.logInfo(TAG, "getDeviceUpdateMasRequest", "start");
        DeviceIdentity identity = repository.deviceStore.getById(1);
        new EntityCipher(httpClient).cipherIdentity(identity);
        DeviceInfo deviceInfo = DeviceInfoFactory.create(appId, identity, context);
        // A missing registration token is sent as an empty string, never as null.
        if (regToken == null) {
            regToken = "";
        }
        deviceInfo.setRegToken(regToken);
        DeviceUpdateRequest request = new DeviceUpdateRequest();
        request.setUserId(entity.userId);
        request.setAuthMethods(capabilities);
        request.setDeviceInfo(deviceInfo);
        request.setDeviceKey(identity.deviceKey);
        SecurIdHelper.logInfo(TAG, "getDeviceUpdateMasRequest", "end");
        return request;
    }

    private void updateEnrolledDevice(DefaultMfaAuthenticator authenticator) {
        SecurIdHelper.logInfo(TAG, "updateEnrolledDevice", "start");
        EnrolledDevice device = authenticator.loadAuthenticatorData();
        // These are exactly the values isUpdateRequired compares against. Clearing forceUpdate as
        // well means the next run finds this authenticator current.
        device.appVersion = SecurIdHelper.getAppVersion(context);
        device.deviceName = SecurIdHelper.getDeviceModel();
        device.forceUpdate = 0;
        device.osVersion = SecurIdHelper.getAndroidVersion();
        device.sdkVersion = sdkVersion;
        // The device passes through cipherDevice before it is saved.
        new EntityCipher(httpClient).cipherDevice(device);
        repository.enrolledDeviceStore.updateAll(new EnrolledDevice[]{device});
        SecurIdHelper.logInfo(TAG, "updateEnrolledDevice", "end");
    }
}
