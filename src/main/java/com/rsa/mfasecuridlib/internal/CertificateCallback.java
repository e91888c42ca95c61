/*
 * Handles the reply to a server certificate request made for owner. On success it parses the
 * returned label as a JWK, stores its JSON form, encrypted through certManager, as the transport
 * key message for the owner's token record, saves the raw label on that record and then starts a
 * server time command. Failures and errors are forwarded to owner.callback when one is set.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.MfaException;

import java.text.ParseException;

public class CertificateCallback implements CommandCallback2 {
    public final ServerRequest owner;
    public final String requestId;

    public CertificateCallback(ServerRequest serverRequest, String str) {
        this.owner = serverRequest;
        this.requestId = str;
    }

    @Override // com.rsa.mfasecuridlib.internal.CommandCallback2
    public void onSuccess(ErrorResponse response) {
        LabeledRecord labeledRecord = (LabeledRecord) response;
        SecurIdHelper.logInfo(ServerRequest.TAG, "server certificate success");
        String str = labeledRecord.label;
        // If no record exists for owner.configId, nothing is stored, no command starts and no
        // listener is notified.
        TokenRecord tokenRecord = this.owner.repository.serverStore.findById(this.owner.configId);
        if (tokenRecord != null) {
            ServerMessage messageByKey = this.owner.repository.transportCryptoKeyStore.findById(tokenRecord.id);
            this.owner.certManager.decryptFields(messageByKey);
            ServerMessage certMessage;
            if (messageByKey == null) {
                certMessage = new ServerMessage();

                try {
                    // Parsing and re-serializing stores the key as JWK JSON; a label that is not a
                    // valid JWK throws before anything is written.
                    certMessage.instanceKey = com.nimbusds.jose.jwk.JWK.parse(str).toJSONString();
                    // retryCount holds the token record id, the same value used above to find this
                    // message with findById.
                    certMessage.retryCount = tokenRecord.id;
                    // Fields are encrypted before insert, matching the decryptFields call applied
                    // to messages read from the store.
                    this.owner.certManager.encryptFields(certMessage);
                    this.owner.repository.transportCryptoKeyStore.insert(certMessage);
                } catch (ParseException | MfaException e) {
                    // A parse failure is logged and reported as a certificate failure. The token
                    // record is not updated and the sync does not start.
                    SecurIdHelper.logErrorWithCause(ServerRequest.TAG, "parse exception, can' insert", e);
                    onFailure(labeledRecord);
                    return;
                }
            } else {
                try {
                    messageByKey.instanceKey = com.nimbusds.jose.jwk.JWK.parse(str).toJSONString();
                    this.owner.certManager.encryptFields(messageByKey);
                    this.owner.repository.transportCryptoKeyStore.update(messageByKey);
                } catch (ParseException | MfaException e2) {
                    SecurIdHelper.logErrorWithCause(ServerRequest.TAG, "parse exception, can't update", e2);
                    onFailure(labeledRecord);
                    return;
                }
            }
            // Reached only after the key store write succeeded; the raw label, not the
            // re-serialized JSON, is kept on the token record.
            tokenRecord.value = str;
            this.owner.repository.serverStore.update(tokenRecord);
            // The time command gets an error handler bound to the same owner and requestId, so its
            // outcomes reach the same listener.
            new ServerTimeCommand(this.owner.configId, this.requestId, this.owner.httpClient, this.owner.repository, new ServerTimeErrorHandler(this.owner, this.requestId)).onUpdate();
            this.owner.timeSyncRetried = true;
        }
    }

    @Override // com.rsa.mfasecuridlib.internal.CommandCallback2
    public void onFailure(ErrorResponse errorResponse) {
        LabeledRecord labeledRecord = (LabeledRecord) errorResponse;
        SecurIdHelper.logInfo(ServerRequest.TAG, "server certificate failure " + labeledRecord.getErrorCode() + ":" + labeledRecord.getErrorMessage());
        ErrorListener errorListener = this.owner.callback;
        if (errorListener != null) {
            // Every failure response maps to code 4100; the server's own code and message only
            // reach the log above.
            errorListener.onError(4100);
        }
    }

    @Override // com.rsa.mfasecuridlib.internal.CommandCallback2
    public void onError(int code) {
        SecurIdHelper.logInfo(ServerRequest.TAG, "server certificate error " + code);
        ErrorListener errorListener = this.owner.callback;
        if (errorListener != null) {
            errorListener.onError(code);
        }
    }
}
