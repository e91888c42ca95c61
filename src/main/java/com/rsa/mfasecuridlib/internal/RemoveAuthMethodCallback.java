/*
 * Records the outcome of a remove-auth-method device update on the owning AuthenticatorUpdater2.
 * statusCode becomes 0 on success, the response's error code on failure, or the raw code on error.
 * Only success stores the response.
 */
package com.rsa.mfasecuridlib.internal;

public class RemoveAuthMethodCallback implements CommandCallback2<AuthPolicy> {
    public final AuthenticatorUpdater2 owner;

    public RemoveAuthMethodCallback(AuthenticatorUpdater2 owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(AuthPolicy response) {
        SecurIdHelper.logVerbose(AuthenticatorUpdater2.TAG, "removeAuthMethod.postUpdateDeviceCommand.onSuccess", "Success");
        owner.statusCode = 0;
        owner.authenticatorResponse = response;
    }

    @Override
    public void onFailure(AuthPolicy response) {
        SecurIdHelper.logVerbose(AuthenticatorUpdater2.TAG, "removeAuthMethod.postUpdateDeviceCommand.onFailure", "Failed: "
                + response.getErrorCode());
        owner.statusCode = response.getErrorCode();
    }

    @Override
    public void onError(int errorCode) {
        SecurIdHelper.logError(AuthenticatorUpdater2.TAG, "removeAuthMethod.postUpdateDeviceCommand.onError", "error: " + errorCode);
        owner.statusCode = errorCode;
    }
}
