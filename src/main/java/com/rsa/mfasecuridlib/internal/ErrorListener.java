package com.rsa.mfasecuridlib.internal;

/**
 * Callback for a request: response data on success, or an error code on failure.
 */
public interface ErrorListener {

    /**
     * Called with the response data of a completed request.
     * @param responseData
     */
    public void onSuccess(TokenRecord7 responseData);

    /**
     * Called with the error code of a failed request.
     * @param errorCode
     */
    public void onError(int errorCode);
}
