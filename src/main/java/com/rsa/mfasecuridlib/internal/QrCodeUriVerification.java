/*
 * Wraps ApproveFactorCommand, passing all constructor arguments to it unchanged plus the fixed
 * ServerUri.URI_VERIFICATION_QRCODE value.
 */
package com.rsa.mfasecuridlib.internal;

/**
 * Command for QRCode uri verification.
 */
public class QrCodeUriVerification extends ApproveFactorCommand {

    public QrCodeUriVerification(KeyManager2 keyStore, DataStore dataStore,
            ServerClient client, UserRecord settingEntity, String hostname, String payload,
            String sessionId, CommandCallback2 callback) {
        // The URI is fixed here, so callers of this constructor cannot choose another one.
        super(keyStore, dataStore, client, settingEntity, hostname, payload, sessionId, callback,
                ServerUri.URI_VERIFICATION_QRCODE);
    }

}
