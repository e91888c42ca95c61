/*
 * Sends an encrypted command to the server whose record has id configId, after making sure that
 * server's transport key is stored. onUpdate looks up the server record and its key; if either key
 * piece is missing it starts a ServerKeyCommand with a CertificateCallback that holds this
 * request, otherwise it calls postCommand directly. postCommand seals params in a JWT envelope,
 * queues it on the HTTP client and hands the reply to processCloudResponse. That method opens the
 * reply with the same jwtBuilder, so jwtBuilder must be set by postCommand before any reply is
 * handled. A reply whose payload carries the code-8 marker triggers at most one time-sync command
 * per instance before the error is reported.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.text.ParseException;

/**
 * Encrypted request to the cloud endpoint.
 */
public class ServerRequest implements Command {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.i0";

    public final String path;
    public final DataStore repository;
    public final ServerClient httpClient;
    public final FieldCipher certManager;
    public ErrorListener callback;

    public JwtEnvelopeCodec jwtBuilder;

    public final int configId;
    /**
     * Set when the first time-sync is started, so a second code-8 reply goes straight to onError
     * instead of starting another sync.
     */
    public boolean timeSyncRetried = false;

    public String host;
    public String params;

    public ServerRequest(int configId, String host, String path, String params,
                         DataStore repository, ServerClient httpClient,
                         FieldCipher certManager, ErrorListener callback) {
        this.configId = configId;
        this.host = host;
        this.path = path;
        this.params = params;
        this.callback = callback;
        this.repository = repository;
        this.httpClient = httpClient;
        this.certManager = certManager;
    }

    /**
     * Checks if deferred crypto operation should be delayed till server
     * public key is present
     */
    @Override
    public void onUpdate() {
        TokenRecord rs = repository.serverStore.findById(configId);
        if (rs == null) {
            SecurIdHelper.logError(TAG, "no server record found");
            if (callback != null) {
                callback.onError(4101);
            }
            return;
        }
        ServerMessage transportKeyBean = repository.transportCryptoKeyStore.findById(rs.id);
        certManager.decryptFields(transportKeyBean);
        // Key and time-sync commands use the https scheme joined to the record's name, not the
        // host field given to the constructor.
        String host = new StringBuilder("https")
                .append("://")
                .append(rs.name).toString();
        // With no stored key or no instance key, the server key is fetched first; returning here
        // means the post happens only later, through CertificateCallback, which keeps this request
        // and the host.
        if (transportKeyBean == null || transportKeyBean.instanceKey == null) {
            SecurIdHelper.logVerbose(TAG, "no server certificate found");
            CertificateCallback callback = new CertificateCallback(this, host);
            new ServerKeyCommand(host, httpClient, callback).onUpdate();
            return;
        }
        SecurIdHelper.logVerbose(TAG, "server certificate is on place return regular command");
        postCommand(host);
    }

    /**
     * Posts the encrypted command to the cloud endpoint
     * @param host hostname
     */
    public final void postCommand(String host) {
        TokenRecord record = repository.serverStore.findById(configId);
        SecurIdHelper.logVerboseWithDetails(TAG, "doPostCommand", "post",
                new StringBuilder("post params: ").append(params).toString());
        byte[] encrypted = null;
        try {
            // The codec is rebuilt on every post and kept in a field because processCloudResponse
            // must use the same instance to open the reply; init failures are only logged, leaving
            // encrypted null so the check below reports 4101.
            jwtBuilder = JwtEnvelopeCodec.create(new KeyPairParser(), record, repository, certManager);
            encrypted = jwtBuilder.buildEnvelope(params.toString());
        } catch (InvalidParameterException | com.nimbusds.jose.JOSEException | ParseException e) {
            SecurIdHelper.logErrorWithCause(TAG, new StringBuilder("failed to init jwt: ")
                    .append(e.getMessage()).toString(), e);
        }
        if (encrypted == null) {
            SecurIdHelper.logError(TAG, "failed to construct encrypted data payload");
            if (callback != null) {
                callback.onError(4101);
            }
            return;
        }
        // The request targets this.host from the constructor, while the host argument is kept only
        // for a possible time-sync retry.
        CacheableRequestWrapper request = new CacheableRequestWrapper(path, this.host, encrypted);
        TokenRecord7 response = httpClient.addToRequestQueue(request);

        processCloudResponse(host, response);
    }

    private void processCloudResponse(String host, TokenRecord7 response) {
        // check for errors while delivering request
        if (response.version == 0) {
            String responseText = null;
            // decode response if there is payload
            try {
                byte[] encryptedResponse = response.publicKey;
                if (encryptedResponse != null) {
                    byte[] jwtPayload = jwtBuilder.parseEnvelope(encryptedResponse);
                    responseText = SecurIdHelper.bytesToUtf8String(jwtPayload);
                }
            } catch (InvalidParameterException | ParseException | com.nimbusds.jose.JOSEException e) {
                SecurIdHelper.logErrorWithCause(TAG, "decryptResponse", e);
            }
            SecurIdHelper.logVerboseWithDetails(TAG, "processCloudResponse",
                    "process response", new StringBuilder("decrypted response: ")
                            .append(responseText).toString());
            // A null text covers both a reply without payload and a payload that failed to
            // decrypt; both are reported as 4102.
            if (responseText == null) {
                SecurIdHelper.logWarn(TAG, "decryption error");
                if (callback != null) {
                    callback.onError(4102);
                }
                return;
            }
            response.token = responseText;
            if (callback != null) {
                callback.onSuccess(response);
            }
        } else {
            // Without a callback, error replies are dropped, and no time-sync retry is started
            // either.
            if (callback == null) {
                return;
            }
            String payload = response.alias;
            // The match is on the exact raw text, including the spaces around the colon.
            if (payload != null && payload.contains("\"code\" : 8")) {
                // The status is replaced before the retry check, so once the retry is spent,
                // onError receives 4226 rather than the server's value.
                response.version = 4226;
                if (!timeSyncRetried) {
                    SecurIdHelper.logWarn(TAG, "server time out of sync");
                    // Nothing is reported here; the outcome is left to ServerTimeErrorHandler,
                    // which keeps this request and host.
                    ServerTimeErrorHandler callback = new ServerTimeErrorHandler(this, host);
                    new ServerTimeCommand(configId, host, httpClient, repository, callback).onUpdate();
                    timeSyncRetried = true;
                    // return until time sync returns;
                    return;
                }
            }
            callback.onError(response.version);
        }
    }
}
