/*
 * Callback that logs a successful ServerConfig and forwards it to an optional delegate. On error
 * it fails over to the next fetcher in the HomingFetcherChain by making it current and calling its
 * onUpdate. The error code reaches the delegate only after the chain's fetcher iterator is
 * exhausted.
 */
package com.rsa.mfasecuridlib.internal;

public class TlsEndpointListener implements CommandCallback2 {

    public final HomingFetcherChain dnsEndpoints;
    public final CommandCallback2 delegate;

    public TlsEndpointListener(HomingFetcherChain dnsEndpoints,
                               CommandCallback2 delegate) {
        this.dnsEndpoints = dnsEndpoints;
        this.delegate = delegate;
    }


    @Override
    public void onSuccess(ErrorResponse response) {
        // The cast requires the response to be a ServerConfig, or it throws ClassCastException
        // before anything is logged or forwarded.
        final ServerConfig serverConfig = (ServerConfig) response;
        SecurIdHelper.logVerbose(HomingFetcherChain.TAG, "success : "
                + " tenant=" + serverConfig.getCompanyId()
                + ", alias=" + serverConfig.getAliasName()
                + ", url=" + serverConfig.getUrl());

        if (delegate != null) {
            delegate.onSuccess(serverConfig);
        }
    }

    @Override
    public void onFailure(ErrorResponse response) {
        final ServerConfig serverConfig = (ServerConfig) response;
    }

    @Override
    public void onError(int errorCode) {
        SecurIdHelper.logVerbose(HomingFetcherChain.TAG, "on error happened: " + errorCode);
        // Each error consumes one fetcher. For example, with two fetchers left, the first two
        // errors start them in turn and the third error goes to the delegate.
        if (dnsEndpoints.fetchers.hasNext()) {
            SecurIdHelper.logVerbose(HomingFetcherChain.TAG, "trying backup different dns endpoint");
            // current is replaced before onUpdate runs, so the chain always points at the fetcher
            // in progress.
            dnsEndpoints.current = dnsEndpoints.fetchers.next();
            dnsEndpoints.current.onUpdate();
            return;
        }

        // no more fetchers, deliver error to delegate
        if (delegate != null) {
            delegate.onError(errorCode);
        }
    }
}
