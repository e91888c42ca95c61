package com.rsa.mfasecuridlib.internal;

/**
 * Callback for the result of a command.
 * @param <T> callback response type
 */
public interface CommandCallback2<T extends ErrorResponse> {
    /**
     * Called when the command is executed successfully.
     * @param response : callback response object
     */
    void onSuccess(T response);

    /**
     * Called when the command could not be executed.
     * @param response : callback response object
     */
    void onFailure(T response);

    /**
     * Called when the command failed because of an error.
     * @param errorCode : error code
     */
    void onError(int errorCode);
}
