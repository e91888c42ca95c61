/*
 * Forwards a server time error status to the owning ServerRequest's callback, read from
 * owner.callback at call time and skipped when null.
 */
package com.rsa.mfasecuridlib.internal;

public class ServerTimeErrorHandler implements Marker3 {

    public final ServerRequest owner;
    public final String id;

    public ServerTimeErrorHandler(ServerRequest owner, String id) {
        this.owner = owner;
        this.id = id;
    }

    public void onServerTimeError(int status) {
        SecurIdHelper.logWarn(ServerRequest.TAG, "server time error: " + status);
        ErrorListener childCallback = owner.callback;
        if (null != childCallback)
            childCallback.onError(status);
    }
}
