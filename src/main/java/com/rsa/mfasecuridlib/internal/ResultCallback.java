/*
 * Turns CommandCallback2 outcomes into a status on one AuthProcessor. Each callback logs under
 * AuthProcessor.LOG_TAG and overwrites the owner's statusCode, so whichever callback runs last
 * decides the stored value.
 */
package com.rsa.mfasecuridlib.internal;

/**
 * Records the outcome of a command in the owner's statusCode: 0 on success, and the error code on
 * error or failure.
 */
public class ResultCallback implements CommandCallback2<ErrorResponse> {
    public final AuthProcessor owner;

    public ResultCallback(AuthProcessor processor) {
        this.owner = processor;
    }

    @Override
    public void onError(int errorCode) {
        SecurIdHelper.logError(AuthProcessor.LOG_TAG, "onError", "error: " + errorCode);
        // The code is stored unchanged, so an error code of 0 would look the same as success.
        this.owner.statusCode = errorCode;
    }

    @Override
    public void onFailure(ErrorResponse netClientResult) {
        String tag = AuthProcessor.LOG_TAG;
        StringBuilder message = new StringBuilder();
        message.append("Failed: ");
        message.append(netClientResult.getErrorCode());
        SecurIdHelper.logVerbose(tag, "onFailure", message.toString());
        // getErrorCode is read twice, once for the log message and once for the stored status.
        this.owner.statusCode = netClientResult.getErrorCode();
    }

    @Override
    public void onSuccess(ErrorResponse netClientResult) {
        SecurIdHelper.logVerbose(AuthProcessor.LOG_TAG, "onSuccess", "Success");
        this.owner.statusCode = 0;
    }
}
