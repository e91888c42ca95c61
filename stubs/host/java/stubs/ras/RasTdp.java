// Stand-in for the transaction side of the app's own server (the "RAS" server, which can't be
// had): the transaction data payload (TDP) it sends a signing token and the check of the signature
// the app returns. Both run through the library's own signer (TokenSigner2) on the server's copy
// of the token, as TdpParser / TokenSigner2.getDataFromTdp and generateLongSignature read and
// make them on the phone.
package stubs.ras;

import com.rsa.mfasecuridlib.internal.ApplicationKeyGenerator;
import com.rsa.mfasecuridlib.internal.BytesProvider;
import com.rsa.mfasecuridlib.internal.CryptoUtils;
import com.rsa.mfasecuridlib.internal.PinBlockFormatter;
import com.rsa.mfasecuridlib.internal.SecureKeyHolder;
import com.rsa.mfasecuridlib.internal.SecurityLevel;
import com.rsa.mfasecuridlib.internal.TdpParser;
import com.rsa.mfasecuridlib.internal.Token;
import com.rsa.mfasecuridlib.internal.TokenSigner2;
import com.rsa.mfasecuridlib.internal.TypeFlag;
import stubs.ras.RasServer.RasTransaction;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class RasTdp {

    private RasTdp() {
    }

    /** The library's signer over the server's copy of the signing token (seed from memory) */
    static TokenSigner2 signer(RasToken token) {
        try {
            Token copy = new Token(new SecureKeyHolder(new byte[0]), "", token.serial, 0L,
                    token.expiry.toEpochDay() * 86400000L, token.digits, token.interval, 0, 31, "", 4,
                    RasToken.MAX_TX, 0, 0L) {
                @Override
                public BytesProvider getRecord() {
                    return token.seed::clone;
                }
            };
            return new TokenSigner2(copy);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The tokencode of a signing token at the time (the code the app puts after the PIN) */
    static String tokencode(RasToken token, long timeMillis) {
        try {
            return signer(token).computeOtp(timeMillis, new byte[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Five tab-separated fields, as TsWaitFragment and TsFragment check them: 0 the transaction
     * text, 1 its time, 2 empty, 3 the hint for a manual confirmation and 4 the value expected
     * (3 and 4 both set or both empty). Fields 0, 3 and 4 are sealed for CipherUtils.decryptTsInfo
     * (AES/ECB/PKCS5Padding under the app's TS-info key, in Base64).
     */
    static String[] fields(RasTransaction t, byte[] tsInfoKey) {
        return new String[] {seal(t.text, tsInfoKey),
                LocalDateTime.now(RasServer.TOKYO).format(RasServer.CURTIME), "",
                t.hint.isEmpty() ? "" : seal(t.hint, tsInfoKey),
                t.hint.isEmpty() ? "" : seal(t.confirmation, tsInfoKey)};
    }

    private static String seal(String text, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The TDP: key time, IV, transaction id, serial and the fields encrypted under the token's
     * SecurityLevel.TWO application key, then the MAC (SID-C over the transaction package, keyed by
     * computeDateOtp of the key time), each value in the encoding TdpParser decodes (Base64Util).
     */
    static byte[] tdp(RasToken token, RasTransaction t) {
        try {
            TokenSigner2 signer = signer(token);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date keyTime = new Date(System.currentTimeMillis() / 1000L * 1000L);
            byte[] iv = new byte[16];
            RasToken.RANDOM.nextBytes(iv);
            byte[] key = new ApplicationKeyGenerator(token.seed.clone(), signer.getSerialCode(), TypeFlag.ONE)
                    .deriveApplicationKey(keyTime, SecurityLevel.TWO);
            byte[] data = new CryptoUtils().encryptAes(String.join("\t", t.fields).getBytes(StandardCharsets.UTF_8), iv, key);
            String[][] elements = {{"p:KeyTime", iso.format(keyTime)}, {"p:InitializationVector", encode(iv)},
                    {"p:PayloadName", t.id}, {"p:SerialNumber", token.serial}, {"p:EncryptedTransactionData", encode(data)}};
            StringBuilder pkg = new StringBuilder("p:TransactionPackage");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<p:TransactionDataPayload xmlns:p=\"urn:ras:tdp\" version=\"1.0\"><p:TransactionPackage>");
            for (String[] e : elements) {
                String element = "<" + e[0] + ">" + e[1] + "</" + e[0] + ">";
                pkg.append(element);
                xml.append(element);
            }
            pkg.append("p:TransactionPackage");
            byte[] mac = new PinBlockFormatter(signer.getSerialCode(), null).generateSidCResult(
                    TdpParser.padAndChunk(pkg.toString().getBytes(StandardCharsets.UTF_8)), signer.computeDateOtp(keyTime));
            xml.append("</p:TransactionPackage><p:MAC>").append(encode(mac)).append("</p:MAC></p:TransactionDataPayload>");
            return xml.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * Whether the hex signature is the one generateLongSignature makes over what TsFragment signs
     * (field 0, a tab, and field 4 when a confirmation is asked), with the token's PIN (none for PIN
     * mode "0"), for a signing time in this hour or the last and any count of this hour.
     */
    static boolean verify(RasToken token, RasTransaction t, String signatureHex) {
        if (signatureHex == null || !signatureHex.matches("([0-9a-fA-F]{2})+")) {
            return false;
        }
        byte[] signature = HexFormat.of().parseHex(signatureHex);
        byte[] signed = (t.fields[0] + "\t" + t.fields[4]).getBytes(StandardCharsets.UTF_8);
        String pin = "0".equals(token.pinMode) || token.pin == null ? "" : token.pin;
        TokenSigner2 signer = signer(token);
        long now = System.currentTimeMillis();
        try {
            for (long time : new long[] {now, now - 3600000L}) {
                for (int count = 0; count < RasToken.MAX_TX; count++) {
                    if (Arrays.equals(signature, signer.computeSignature(true, new Date(time), 0x8000 + count,
                            pin, null, 0, 0, signed))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return false;
    }
}
