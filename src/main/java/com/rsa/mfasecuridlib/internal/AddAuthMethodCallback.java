package com.rsa.mfasecuridlib.internal;

// callback of the update device command sent when adding an auth method
public class AddAuthMethodCallback implements CommandCallback2 {

    /**
     * The command's outcome is written into this object's fields.
     */
    public final AuthOwner device;

    public AddAuthMethodCallback(AuthOwner device) {
        this.device = device;
    }

    @Override
    public void onSuccess(ErrorResponse errors) {

        // The argument is cast to FactorsResponse, so any other ErrorResponse type throws
        // ClassCastException.
        FactorsResponse response = (FactorsResponse) errors;
        SecurIdHelper.logVerbose(AuthOwner.TAG,
                "addAuthMethod.postUpdateDeviceCommand.onSuccess", "Success");

        // 0 marks success; only this path stores the response.
        device.statusCode = 0;
        device.authenticatorResponse = response;

    }

    @Override
    public void onFailure(ErrorResponse errors) {

        FactorsResponse response = (FactorsResponse) errors;
        SecurIdHelper.logVerbose(AuthOwner.TAG,
                "addAuthMethod.postUpdateDeviceCommand.onFailure",
                "Failed: " + response.getErrorCode());

        // Failure keeps the server's error code and leaves authenticatorResponse unchanged.
        device.statusCode = response.getErrorCode();
    }

    @Override
    public void onError(int i) {

        SecurIdHelper.logError(AuthOwner.TAG, "addAuthMethod.postUpdateDeviceCommand.onError",
                "error: " + i);

        // The raw error code is stored as the status; authenticatorResponse stays as it was.
        device.statusCode = i;
    }
}
