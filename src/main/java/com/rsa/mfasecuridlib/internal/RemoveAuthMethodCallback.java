package com.rsa.mfasecuridlib.internal;

/**
 * Records the outcome on owner. statusCode becomes 0 on success, or the failure or error code
 * otherwise.
 */
public class RemoveAuthMethodCallback implements CommandCallback2<FactorsResponse> {
    public final AuthOwner owner;

    public RemoveAuthMethodCallback(AuthOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(FactorsResponse response) {
        SecurIdHelper.logVerbose(AuthOwner.TAG, "removeAuthMethod.postUpdateDeviceCommand.onSuccess", "Success");
        owner.statusCode = 0;
        owner.authenticatorResponse = response;
    }

    @Override
    public void onFailure(FactorsResponse response) {
        SecurIdHelper.logVerbose(AuthOwner.TAG, "removeAuthMethod.postUpdateDeviceCommand.onFailure", "Failed: "
                + response.getErrorCode());
        // A failure leaves authenticatorResponse as it was, and only success replaces it.
        owner.statusCode = response.getErrorCode();
    }

    @Override
    public void onError(int errorCode) {
        SecurIdHelper.logError(AuthOwner.TAG, "removeAuthMethod.postUpdateDeviceCommand.onError", "error: " + errorCode);
        owner.statusCode = errorCode;
    }
}
