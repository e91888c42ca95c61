/*
 * Resolves the TXT records of one DNS name and turns each record that parses as an http(s) URL
 * into an endpoint base. onUpdate runs the whole lookup synchronously: it queries over UDP,
 * retries over TCP on one failure status, joins each record's strings, keeps the valid URLs with a
 * trailing slash and registers each raw value as a trusted hostname with the ServerClient. With no
 * usable record it calls the ProtocolMarker's own onUpdate; otherwise it replaces the marker's
 * discovery fallback URLs and restarts the homing fetcher chain.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.os.Build;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class DnsTxtLookup implements Command {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.c0";
    /**
     * Valid URLs from the lookup, each ending in "/"; never cleared, so a second onUpdate call
     * appends to the results of the first.
     */
    public final ArrayList<String> txtRecords;
    public Lookup resolver;
    public final ServerClient recordCallback;
    public final String endpoint;
    /**
     * May be null, in which case results are only logged and stored.
     */
    public final ProtocolMarker listener;


    public DnsTxtLookup(Context context, String endpoint, ServerClient recordCallback, ProtocolMarker listener) {
        this.listener = listener;
        this.txtRecords = new ArrayList<>();
        this.endpoint = endpoint;
        this.recordCallback = recordCallback;
        // Gives dnsjava the Android context it needs to read the device's DNS server settings
        // before onUpdate asks for the default resolver.
        AndroidResolverConfigProvider.setContext(context);
    }

    @Override
    public void onUpdate() {
        SecurIdHelper.logVerbose(TAG, "looking up DNS record: " + this.endpoint);
        boolean record_exist = false;

        try {
            int sysVersion = Build.VERSION.SDK_INT;
            Resolver msg = Lookup.getDefaultResolver();
            int type = 16; // TXT
            // DNS class 1 = IN
            this.resolver = new Lookup(Name.fromString(this.endpoint, null), type, 1);
            Record[] records = null;
            int status = -1;
            // Five-second query timeout, set on the default resolver before the Lookup is pointed
            // at it.
            msg.setTimeout(5);
            this.resolver.setResolver(msg);
            records = this.resolver.run();
            status = this.resolver.getResult();
            // On this status the same Lookup is run again after switching the resolver to TCP;
            // every other status goes straight to the switch below.
            if (status == 2) {
                SecurIdHelper.logWarn(TAG, "UDP failed. Trying TCP");
                msg.setTCP(true);
                records = this.resolver.run();
                status = this.resolver.getResult();
            }

            String urlStr = null;
            switch (status) {
                case Lookup.SUCCESSFUL:
                    SecurIdHelper.logVerbose(TAG, "DNS record:" + this.endpoint + ", status = Lookup.SUCCESSFUL");
                    if (records != null && records.length > 0) {
                        for (int i = 0; i < records.length; i++) {
                            TXTRecord txtRecord = (TXTRecord) records[i];
                            StringBuffer target = new StringBuffer();
                            if (txtRecord != null) {
                                Iterator strings = txtRecord.getStrings().iterator();
                                String temp;
                                while (strings.hasNext()) {
                                    temp = (String) strings.next();
                                    target.append(temp);
                                }
                            }
                            StringBuffer str_dn = target;
                            urlStr = str_dn.toString();
                            SecurIdHelper.logVerbose(TAG, "Found txt record: " + str_dn.toString() + " for endpoint: " + this.endpoint);
                            if (!isValidUrl(urlStr)) {
                                SecurIdHelper.logInfo(TAG, "DNS TXT record is invalid.");
                            } else {
                                SecurIdHelper.logInfo(TAG, "DNS TXT record is valid.");
                                record_exist = true;
                                String toAdd = urlStr;
                                if (!(urlStr == null || urlStr.endsWith("/"))) {
                                    toAdd = toAdd + "/";
                                }
                                this.txtRecords.add(toAdd);
                                this.recordCallback.addTrustedHostname(str_dn.toString());
                            }
                        }
                        break;
                    } else {
                        SecurIdHelper.logVerbose(TAG, "DNS success but no TXT records found for endpoint: " + this.endpoint + " ;status = " + status);
                        break;
                    }
                case Lookup.UNRECOVERABLE:
                case Lookup.TRY_AGAIN:
                    SecurIdHelper.logInfo(TAG, "DNS lookup failed. DNS unavailable. Endpoint: " + this.endpoint + " ;status = " + status);
                    break;
                case Lookup.HOST_NOT_FOUND:
                case Lookup.TYPE_NOT_FOUND:
                    SecurIdHelper.logInfo(TAG, "DNS lookup failed. No TXT records found. Endpoint: " + this.endpoint + " ;status = " + status);
                    break;
                default:
                    break;
            }
        } catch (Exception uhe) {
            SecurIdHelper.logErrorWithCause(TAG, "exception performing DNS lookup: " + uhe.getMessage(), uhe);
        }

        SecurIdHelper.logInfo(TAG, record_exist ? "DNS TXT record retrieval success." : "DNS TXT record retrieval failed.");
        // An empty list sends the flow to the marker's fallback path; a non-empty one builds
        // endpoints from the request and records, then reuses the same request and callback.
        if(this.txtRecords.size() == 0){
            if (this.listener != null) {
                this.listener.onUpdate();
            }
        }
        else if(this.listener != null) {
            ProtocolMarker dnsListener = this.listener;
            SecurIdHelper.logVerbose(HomingFetcherChain.TAG, "dns txt record - success");
            dnsListener.discovery.fallbackUrls = HomingEndpoints.buildEndpoints(dnsListener.request, this.txtRecords);
            HomingFetcherChain.chainFetchers(dnsListener.discovery, dnsListener.request, dnsListener.callback);
        }

    }

    public final boolean isValidUrl(String str) {
        boolean bValid = false;
        if (!(str == null || str.length() == 0)) {
            String lowerCaseUrl = str.toLowerCase();
            if (lowerCaseUrl.startsWith("http") || lowerCaseUrl.startsWith("https")) {
                try {
                    new URL(str).toURI();
                    return true;
                } catch (Exception e) {
                }
            }
        }
        return bValid;
    }
}
