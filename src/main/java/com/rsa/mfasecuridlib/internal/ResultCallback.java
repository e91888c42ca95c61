package com.rsa.mfasecuridlib.internal;

/**
 * Records the outcome of a command in the owner's retryCount: 0 on success, and the error code on
 * error or failure.
 */
public class ResultCallback implements CommandCallback2<ErrorResponse> {
    public final AuthChallengeProcessor owner;

    public ResultCallback(AuthChallengeProcessor processor) {
        this.owner = processor;
    }

    @Override
    public void onError(int errorCode) {
        SecurIdHelper.logError(AuthChallengeProcessor.TAG, "onError", "error: " + errorCode);
        // A later success overwrites this value with 0.
        this.owner.retryCount = errorCode;
    }

    @Override
    public void onFailure(ErrorResponse netClientResult) {
        String tag = AuthChallengeProcessor.TAG;
        StringBuilder message = new StringBuilder();
        message.append("Failed: ");
        message.append(netClientResult.getErrorCode());
        SecurIdHelper.logVerbose(tag, "onFailure", message.toString());
        this.owner.retryCount = netClientResult.getErrorCode();
    }

    @Override
    public void onSuccess(ErrorResponse netClientResult) {
        SecurIdHelper.logVerbose(AuthChallengeProcessor.TAG, "onSuccess", "Success");
        this.owner.retryCount = 0;
    }
}
