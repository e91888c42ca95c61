/*
 * Receives the outcome of an enrollment request and records it on the owning ServerManager.
 * Success stores the returned policy and its code; failure or error deletes the server and stores
 * the failing code.
 */
package com.rsa.mfasecuridlib.internal;

public class EnrollCallback implements CommandCallback2 {
    public final ServerManager owner;

    public EnrollCallback(ServerManager serverManager) {
        this.owner = serverManager;
    }

    @Override
    public void onSuccess(ErrorResponse errorResponse) {
        // Callers must pass an AuthPolicy; the cast throws ClassCastException for any other
        // ErrorResponse type.
        AuthPolicy sessionState = (AuthPolicy) errorResponse;

        SecurIdHelper.logVerbose(ServerManager.TAG, "success to enroll device");

        owner.requestCode = sessionState.getErrorCode();
        owner.sessionState = sessionState;
    }

    @Override
    public void onFailure(ErrorResponse response) {
        ErrorResponse error = (AuthPolicy) response;

        SecurIdHelper.logInfo(ServerManager.TAG, "failed to enroll device : " + error.getErrorCode() + ":" + error.getErrorMessage());

        owner.deleteServer();

        owner.requestCode = error.getErrorCode();
    }

    @Override
    public void onError(int requestCode) {
        SecurIdHelper.logInfo(ServerManager.TAG, "error to enroll device: " + requestCode);

        owner.deleteServer();

        owner.requestCode = requestCode;
    }
}
