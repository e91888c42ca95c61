package com.rsa.mfasecuridlib.internal;

public class PushTokenUpdateListener implements CommandCallback2 {


    public final AuthOwner owner;

    public PushTokenUpdateListener(final AuthOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(final ErrorResponse response) {
        final FactorsResponse serverResponse = (FactorsResponse) response;

        SecurIdHelper.logVerbose(AuthOwner.TAG, "updatePushToken.postUpdateDeviceCommand.onSuccess", "Success");
        owner.statusCode = 0;
        owner.updateEnrolledDevice();
    }

    @Override
    public void onFailure(final ErrorResponse response) {

        final FactorsResponse serverResponse = (FactorsResponse) response;

        SecurIdHelper.logVerbose(AuthOwner.TAG, "updatePushToken.postUpdateDeviceCommand.onFailure", "Failed: " + serverResponse.getErrorCode());
        owner.statusCode = serverResponse.getErrorCode();
    }

    @Override
    public void onError(final int error) {

        SecurIdHelper.logError(AuthOwner.TAG, "updatePushToken.postUpdateDeviceCommand.onError", "error: " + error);
        owner.statusCode = error;
    }
}
