/*
 * Checks the transaction-data path of TokenSigner2. A TDP carries data AES-encrypted under the
 * application key for its key time, and a MAC over its transaction package keyed by the token's
 * code for that time. getDataFromTdp must return that data decrypted, along with its serial,
 * payload name and version. The test builds the token from a fixed seed, then derives the key and
 * MAC the way the server does.
 */
package com.rsa.mfasecuridlib.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// MyApplication (the manifest's) does not compile yet
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenSigner2Test {

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Builds the payload XML. The MAC is computed from the package text the parser collects, so
     * the empty MAC element in the unsigned copy does not affect it.
     */
    private static String tdp(String keyTime, byte[] iv, byte[] data, String mac) {
        return "<p:TransactionDataPayload xmlns:p=\"urn:tdp\" version=\"1.0\"><p:TransactionPackage>"
                + "<p:KeyTime>" + keyTime + "</p:KeyTime><p:InitializationVector>" + b64(iv) + "</p:InitializationVector>"
                + "<p:SerialNumber>000123456789</p:SerialNumber><p:PayloadName>tx-42</p:PayloadName>"
                + "<p:EncryptedTransactionData>" + b64(data) + "</p:EncryptedTransactionData></p:TransactionPackage>"
                + "<p:MAC>" + mac + "</p:MAC></p:TransactionDataPayload>";
    }

    // the app's getDataFromTdp path: the data of a TDP, encrypted under the signing token's
    // key of the key time, comes back with the payload's other fields
    @Test
    public void dataFromTdpIsDecryptedWithTheTokensKey() throws Exception {
        CryptoProviders.initFips(RuntimeEnvironment.getApplication());
        byte[] seed = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        SecretHolder secret = new SecretHolder(new CryptoProvider2());
        // The seed is cloned, so the holder gets its own array and the test's seed stays available
        // for key derivation below.
        secret.setSecret(seed.clone());
        TokenMetadataHolder token = new TokenMetadataHolder(secret, "", "000123456789", 0L, Long.MAX_VALUE,
                8, 60, 0, 31, "", 4, 100, 0, 0L, 0, 0);
        TokenSigner2 signer = new TokenSigner2(token);

        String keyTime = "2026-12-16T10:00:00Z";
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Parsing in UTC makes keyDate the instant that the Z-suffixed key time names, whatever
        // the JVM's default zone is.
        iso.setTimeZone(IsoTime.UTC_ZONE);
        Date keyDate = iso.parse(keyTime);
        // The application key comes from the seed, the serial and the key time. Encrypting under
        // it with a zero IV gives the data the TDP carries.
        byte[] key = new ApplicationKeyGenerator(seed, "000123456789", TypeFlag.ONE).deriveApplicationKey(keyDate, SecurityLevel.TWO);
        byte[] iv = new byte[16];
        byte[] transaction = "pay 100 to 42".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = new CryptoUtils().encryptAes(transaction, iv, key);

        // the MAC of the transaction package under the key time's code, as the server makes it
        TdpParser unsigned = new TdpParser(tdp(keyTime, iv, encrypted, "").getBytes(StandardCharsets.UTF_8));
        unsigned.process();
        // The MAC is generateSidCResult over the package, padded and split into chunks, with the
        // padded serial and the token code for keyDate.
        byte[] mac = new PinBlockFormatter(signer.getPaddedSerial(), null).generateSidCResult(
                TdpParser.padAndChunk(unsigned.packageBuilder.toString().getBytes(StandardCharsets.UTF_8)),
                signer.computeDateOtp(keyDate));

        byte[] payload = tdp(keyTime, iv, encrypted, b64(mac)).getBytes(StandardCharsets.UTF_8);
        // The result map holds byte arrays under fixed keys: the decrypted data, the serial, the
        // payload name as transaction ID, and the version.
        HashMap<String, byte[]> result = signer.getDataFromTdp(payload, new TdpParser(payload));
        assertArrayEquals(transaction, result.get("tdpTransactionData"));
        assertEquals("000123456789", new String(result.get("tdpSerialNumber"), StandardCharsets.UTF_8));
        assertEquals("tx-42", new String(result.get("tdpTransactionID"), StandardCharsets.UTF_8));
        assertEquals("1.0", new String(result.get("tdpVersion"), StandardCharsets.UTF_8));
    }
}
