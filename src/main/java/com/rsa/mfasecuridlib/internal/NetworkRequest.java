/*
 * Base for a network call whose outcome lands in the shared response field and releases
 * responseLatch once. Until a result arrives, response carries 4003 as its version. handleError
 * maps a Volley error to a code, copies any server body into response.alias, and reports through
 * the same callback that onSuccess uses. A waiter on the latch therefore reads either the
 * replacement record or the error code.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.concurrent.CountDownLatch;

public abstract class NetworkRequest {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.w0";

    public long startTime = 0;
    /**
     * Built during field initialization, before responseLatch and response are assigned. This
     * works because the callback reads those fields only when it is invoked.
     */
    public ErrorListener callback = createCallback();
    public com.android.volley.Request requestQueue;
    public CountDownLatch responseLatch = new CountDownLatch(1);
    public TokenRecord7 response = new TokenRecord7();

    public NetworkRequest() {
        response.setVersion(4003);
    }

    public final ErrorListener createCallback() {
        return new ErrorListener() {
            @Override
            public void onError(int errorCode) {
                response.version = errorCode;
                responseLatch.countDown();
            }

            @Override
            public void onSuccess(TokenRecord7 r) {
                response = r;
                responseLatch.countDown();
            }
        };
    }

    public abstract com.android.volley.Request createQueue();

    public void handleError(com.android.volley.VolleyError error) {
        int errorCode;

        SecurIdHelper.logErrorWithCause(TAG, "error response: "
                + error.getMessage(), error);
        // NoConnectionError is tested first, so it gets 4001 or 4002 even where it would also
        // match the NetworkError test below. 4001 is chosen when the cause's text names a
        // javax.net.ssl class.
        if (error instanceof com.android.volley.NoConnectionError) {
            SecurIdHelper.logVerbose(TAG, "no connection error: ");
            if (error.getCause() != null && error.getCause().toString().contains("javax.net.ssl.")) {
                errorCode = 4001;
                SecurIdHelper.logWarn(TAG, "device connected to insecure network.");
            } else {
                errorCode = 4002;
                SecurIdHelper.logWarn(TAG, "device not connected to internet.");
            }
        } else if (error instanceof com.android.volley.TimeoutError || error instanceof com.android.volley.NetworkError) {
            errorCode = 4003;
            SecurIdHelper.logWarn(TAG, "network timeout error.");
        } else {
            errorCode = 4004;
            SecurIdHelper.logWarn(TAG, "network error.");
        }
        com.android.volley.NetworkResponse httpResponse = error.networkResponse;
        if (httpResponse != null && httpResponse.data != null) {
            String str = SecurIdHelper.bytesToUtf8String(httpResponse.data);
            // The body is stored on the current response before onError sets its version, so both
            // end up on the same record.
            response.alias = str;
            SecurIdHelper.logVerboseWithDetails(TAG, "onErrorResponse",
                    "received server response",
                    "data: " + str);
        }
        callback.onError(errorCode);
    }
}
