package com.rsa.mfasecuridlib.internal;

/**
 * Records the outcome of the unenroll command in the session's retryCount: 0 on success, and the
 * error code on error or failure.
 */
public class UnenrollCallback implements CommandCallback2<ErrorResponse> {
    public final TokenSessionContext session;

    public UnenrollCallback(TokenSessionContext session) {
        this.session = session;
    }

    @Override
    public void onError(int errorCode) {
        SecurIdHelper.logError(TokenSessionContext.TAG, "onError", "error: " + errorCode);
        this.session.retryCount = errorCode;
    }

    @Override
    public void onFailure(ErrorResponse response) {
        SecurIdHelper.logVerbose(TokenSessionContext.TAG, "onFailure", "Failed: " + response.getErrorCode());
        this.session.retryCount = response.getErrorCode();
    }

    @Override
    public void onSuccess(ErrorResponse response) {
        SecurIdHelper.logVerbose(TokenSessionContext.TAG, "onSuccess", "Success");
        this.session.retryCount = 0;
    }
}
