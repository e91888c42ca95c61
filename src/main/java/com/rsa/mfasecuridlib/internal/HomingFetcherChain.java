/*
 * Resolves a server configuration by trying DNS TXT lookups against three hostnames in order, then
 * a list of fallback HTTPS URLs built from the alias. The constructor builds one DnsTxtLookup per
 * hostname, all sharing one iterator, and takes the first as current. Calling onUpdate on the
 * chain starts it. Each lookup's onUpdate override logs an error, then moves the shared iterator
 * to the next lookup and starts it. When no lookups are left, it builds the fallback URLs and
 * links ServerUrlFetchers through fallbackCallback, then starts the first one.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

// homing fetch: DNS endpoints first, then the hard-coded fallback URLs
public class HomingFetcherChain implements Command {
    public final static String TAG = "com.rsa.mfasecuridlib.internal.x";

    //server
    public final ServerClient config;
    //DNS
    public final Iterator<DnsTxtLookup> fetchers;
    /**
     * Null until every DNS lookup has been used; chainFetchers reads it right after it is set.
     */
    public List<String> fallbackUrls;

    // first fetcher of the fallback URL chain
    public Command head;

    /**
     * The DNS lookup that onUpdate starts; each lookup's error handler replaces it with the next
     * one.
     */
    public DnsTxtLookup current;

    /**
     * config must be assigned before createFetchers runs, because each DnsTxtLookup receives
     * config there and would otherwise get null.
     */
    public HomingFetcherChain(Context context, ServerClient config, String deviceId, CommandCallback2<ServerConfig> callback) {
        this.config = config;
        fetchers = createFetchers(context, deviceId, callback);
        current = fetchers.next();
    }

    //get homing endpoints
    public final Iterator<DnsTxtLookup> createFetchers(final Context context, final String alias, final CommandCallback2<ServerConfig> callback) {
        final List<DnsTxtLookup> dnsList = new ArrayList<>();
        // Split on ';' into three hostnames, which are tried in this order.
        String[] endpoints = "homing.gov-service.example;homing.service.example;homing-dev.service.example".split(";");
        SecurIdHelper.logVerbose(HomingEndpoints.TAG, "getDnsEndpoints", "endpoints: " + Arrays.toString(endpoints));
        // DNS fetch
        for (String endpoint : endpoints) {
            dnsList.add(
                    new DnsTxtLookup(context, endpoint, config, new ProtocolMarker(this, alias, callback) {

                        @Override
                        public void onUpdate() {
                            SecurIdHelper.logVerbose(TAG, "get dns txt record - error");
                            // The iterator is shared by all the lookups, so each failure moves on
                            // exactly one step whichever lookup failed.
                            if (fetchers.hasNext()) {
                                current = fetchers.next();
                                current.onUpdate();

                            } else {
                                SecurIdHelper.logWarn(TAG, "falling back to hard-coded homing service URLs");
                                //get fall back endpoints
                                fallbackUrls = HomingEndpoints.buildEndpoints(alias, Arrays.asList(
                                        "https://homing-prod-gov-va.storage.example/aliasmap/;https://homing-prod-gov-az.storage.example/aliasmap/;https://homing-prod-east.storage.example/aliasmap/;https://homing-prod-west.storage.example/aliasmap/;https://tenant-mapping-prod-east.storage.example/tenantmapping/;https://tenant-mapping-prod-west.storage.example/tenantmapping/;https://homing-dev-east.storage.example/aliasmap/;https://homing-dev-west.storage.example/aliasmap/"
                                                .split(";")));

                                // Passes the outer chain, so the new fetchers see the fallbackUrls
                                // and config just stored on it.
                                chainFetchers(HomingFetcherChain.this, alias, callback);
                            }
                        }
                    }));
        }
        // Returned as an iterator so that the constructor's next() and each error handler's next()
        // walk one list in order.
        return dnsList.iterator();
    }

    //chain fetchers
    public static void chainFetchers(HomingFetcherChain chain, String alias, CommandCallback2<ServerConfig> callback) {
        //homing server url
        List<ServerUrlFetcher> urlList = new ArrayList<>();

        // Every fetcher gets its own TlsEndpointListener bound to the same chain and callback.
        for (final String endpoint: chain.fallbackUrls) {
            urlList.add(new ServerUrlFetcher(endpoint, chain.config, new TlsEndpointListener(chain, callback)));
        }

        int size = urlList.size();
        // For 3 URLs: i=0 sets head and links 0→1, i=1 links 1→2, i=2 links nothing (the last URL
        // has no fallback), and i=3 does nothing.
        for (int i = 0; i <= size; i++) {

            if (i == 0) {
                chain.head = urlList.get(i);

            }

            if (i < size - 1) {

                urlList.get(i).fallbackCallback = urlList.get(i + 1);
            }
        }
        // Only the head is started; the rest are reached through each fetcher's fallbackCallback.
        chain.head.onUpdate();
    }

    @Override
    public void onUpdate() {
        // Starts the DNS lookup currently selected: the first one when called straight after
        // construction.
        current.onUpdate();
    }
}
