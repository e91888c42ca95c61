/*
 * Reports a challenge response's outcome: success, or an integer error code.
 */
package com.rsa.mfasecuridlib.callback;

public interface AuthChallengeResponseCallback {

    void onSuccess();

    void onError(int errorCode);

}
