/*
 * Turns command payloads into signed-then-encrypted compact JWTs and back, using two RSA keys.
 * create reads the server's key row, decrypts its fields and parses the server key. It makes and
 * stores a transport key only when the row has none, so later calls reuse the saved one.
 * buildEnvelope and parseEnvelope are inverse directions: the outgoing payload is signed with the
 * transport key and encrypted to the server key. The reply is decrypted with the transport key and
 * accepted only if the server key verifies its inner signature.
 */
package com.rsa.mfasecuridlib.internal;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.MfaException;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.ParseException;
import java.util.Base64;
import java.util.UUID;

/**
 * JWT envelope of the MFA cloud commands. A payload is signed with the device's transport key
 * (RS256, key id = security id, the public key in the header, so the server can enrol it with the
 * first command) and encrypted to the server's public key (RSA-OAEP-256, A256GCM);
 * a reply is decrypted with the transport key and its signature checked with the server key. Both
 * keys are the server's transport_crypto_key row: instanceKey (server JWK) and sessionToken
 * (device JWK, made here on first use).
 */
public class JwtEnvelopeCodec {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.jwt";

    public final RSAKey serverKey;
    public final RSAKey transportKey;

    public JwtEnvelopeCodec(RSAKey serverKey, RSAKey transportKey) {
        this.serverKey = serverKey;
        this.transportKey = transportKey;
    }

    public static JwtEnvelopeCodec create(KeyPairParser keyPairParser, TokenRecord server, DataStore repository,
                                          FieldCipher certManager)
            throws InvalidParameterException, JOSEException, ParseException {
        // With a null server no row is looked up, and the null check below rejects it with code
        // 4101.
        ServerMessage keys = server == null ? null : repository.transportCryptoKeyStore.findById(server.id);
        // Fields are decrypted in place on the loaded row before instanceKey and sessionToken are
        // read.
        certManager.decryptFields(keys);
        if (keys == null || keys.instanceKey == null) {
            throw new InvalidParameterException("no server public key", 4101);
        }
        RSAKey serverKey = JWK.parse(keys.instanceKey).toRSAKey();
        // The transport key is generated only when the stored one is null or empty; otherwise the
        // final return parses the saved JSON.
        if (SecurIdHelper.isNullOrEmpty(keys.sessionToken)) {
            SecurIdHelper.logVerbose(TAG, "creating transport key");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                Base64.Encoder encoder = Base64.getEncoder();
                // A random UUID becomes the key id of the new JWK and is also kept in
                // encryptedPayload.
                String securityId = UUID.randomUUID().toString();
                // The private key is passed as its PKCS#8 encoding and the public key as its X.509
                // encoding, both Base64 text, and the resulting JWK JSON becomes sessionToken.
                keys.sessionToken = keyPairParser.parseKeyPair(securityId,
                        encoder.encodeToString(pair.getPrivate().getEncoded()),
                        encoder.encodeToString(pair.getPublic().getEncoded())).toJSONString();
                keys.encryptedPayload = securityId;
            } catch (GeneralSecurityException e) {
                // Key-generation failures are rethrown as JOSEException, so callers handle one
                // crypto failure type.
                throw new JOSEException(e.getMessage(), e);
            }
            // The key is parsed from the new JSON before encryptFields is applied to the row.
            RSAKey transportKey = JWK.parse(keys.sessionToken).toRSAKey();
            try {
                certManager.encryptFields(keys);
            } catch (MfaException e) {
                throw new JOSEException(e.getMessage(), e);
            }
            // Saving the row makes a later create find a non-empty sessionToken and reuse this
            // key.
            repository.transportCryptoKeyStore.update(keys);
            return new JwtEnvelopeCodec(serverKey, transportKey);
        }
        return new JwtEnvelopeCodec(serverKey, JWK.parse(keys.sessionToken).toRSAKey());
    }

    public byte[] buildEnvelope(String payload) throws JOSEException {
        // Only the public part of the transport key goes into the header, next to its key id.
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256)
                .keyID(transportKey.getKeyID()).jwk(transportKey.toPublicJWK()).type(JOSEObjectType.JWT).build(), new Payload(payload));
        jws.sign(new RSASSASigner(transportKey));
        JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
                .keyID(serverKey.getKeyID()).contentType("JWT").build(), new Payload(jws));
        jwe.encrypt(new RSAEncrypter(serverKey));
        // The compact serialization is returned as UTF-8 bytes, which parseEnvelope reads back the
        // same way.
        return SecurIdHelper.stringToUtf8Bytes(jwe.serialize());
    }

    public byte[] parseEnvelope(byte[] envelope)
            throws InvalidParameterException, ParseException, JOSEException {
        JWEObject jwe = JWEObject.parse(SecurIdHelper.bytesToUtf8String(envelope));
        jwe.decrypt(new RSADecrypter(transportKey));
        // toJWSObject yields null when the decrypted payload is not a signed object.
        JWSObject jws = jwe.getPayload().toJWSObject();
        // A missing inner JWS and a signature that fails with the server key both give code 4102.
        if (jws == null || !jws.verify(new RSASSAVerifier(serverKey))) {
            throw new InvalidParameterException("invalid response signature", 4102);
        }
        return jws.getPayload().toBytes();
    }
}
