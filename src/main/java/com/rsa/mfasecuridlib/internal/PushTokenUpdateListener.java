/*
 * Callback for a device-update command that records the outcome in the owning
 * AuthenticatorUpdater2's statusCode. The code is 0 on success, the server's error code on
 * failure, or the raw error number on error. Only the success path goes on, by calling
 * owner.updateEnrolledDevice.
 */
package com.rsa.mfasecuridlib.internal;

public class PushTokenUpdateListener implements CommandCallback2 {


    public final AuthenticatorUpdater2 owner;

    public PushTokenUpdateListener(final AuthenticatorUpdater2 owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(final ErrorResponse response) {
        // The cast throws ClassCastException if the command delivers anything other than an
        // AuthPolicy.
        final AuthPolicy serverResponse = (AuthPolicy) response;

        SecurIdHelper.logVerbose(AuthenticatorUpdater2.TAG, "updatePushToken.postUpdateDeviceCommand.onSuccess", "Success");
        // Set before updateEnrolledDevice runs, so that step sees a success status.
        owner.statusCode = 0;
        owner.updateEnrolledDevice();
    }

    @Override
    public void onFailure(final ErrorResponse response) {

        final AuthPolicy serverResponse = (AuthPolicy) response;

        SecurIdHelper.logVerbose(AuthenticatorUpdater2.TAG, "updatePushToken.postUpdateDeviceCommand.onFailure", "Failed: " + serverResponse.getErrorCode());
        // On failure the response must be an AuthPolicy, or the cast above throws before the
        // status is written.
        owner.statusCode = serverResponse.getErrorCode();
    }

    @Override
    public void onError(final int error) {

        SecurIdHelper.logError(AuthenticatorUpdater2.TAG, "updatePushToken.postUpdateDeviceCommand.onError", "error: " + error);
        owner.statusCode = error;
    }
}
