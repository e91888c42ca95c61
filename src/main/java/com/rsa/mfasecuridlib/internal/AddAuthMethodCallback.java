package com.rsa.mfasecuridlib.internal;

// callback of the update device command sent when adding an auth method
public class AddAuthMethodCallback implements CommandCallback2 {

    /**
     * The command's outcome is written into this object's fields.
     */
    public final AuthenticatorUpdater2 device;

    public AddAuthMethodCallback(AuthenticatorUpdater2 device) {
        this.device = device;
    }

    @Override
    public void onSuccess(ErrorResponse errors) {

        // The argument is cast to AuthPolicy, so any other ErrorResponse type throws
        // ClassCastException.
        AuthPolicy response = (AuthPolicy) errors;
        SecurIdHelper.logVerbose(AuthenticatorUpdater2.TAG,
                "addAuthMethod.postUpdateDeviceCommand.onSuccess", "Success");

        // 0 marks success; only this path stores the response.
        device.statusCode = 0;
        device.authenticatorResponse = response;

    }

    @Override
    public void onFailure(ErrorResponse errors) {

        AuthPolicy response = (AuthPolicy) errors;
        SecurIdHelper.logVerbose(AuthenticatorUpdater2.TAG,
                "addAuthMethod.postUpdateDeviceCommand.onFailure",
                "Failed: " + response.getErrorCode());

        // Failure keeps the server's error code and leaves authenticatorResponse unchanged.
        device.statusCode = response.getErrorCode();
    }

    @Override
    public void onError(int i) {

        SecurIdHelper.logError(AuthenticatorUpdater2.TAG, "addAuthMethod.postUpdateDeviceCommand.onError",
                "error: " + i);

        // The raw error code is stored as the status; authenticatorResponse stays as it was.
        device.statusCode = i;
    }
}
