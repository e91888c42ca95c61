package com.rsa.mfasecuridlib.internal;

/**
 * Listener of one DNS TXT lookup of a homing chain. onUpdate is called when the lookup found no
 * usable record; on success the lookup builds the chain's fallback URLs from the records, for the
 * alias in request, and starts them with callback.
 */
public abstract class ProtocolMarker implements Command {
    public final HomingFetcherChain discovery;
    public final String request;
    public final CommandCallback2<ServerConfig> callback;

    public ProtocolMarker(HomingFetcherChain discovery, String request, CommandCallback2<ServerConfig> callback) {
        this.discovery = discovery;
        this.request = request;
        this.callback = callback;
    }
}
