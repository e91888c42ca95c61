/*
 * Computes a CMAC with the JsafeJCE "Cmac" Mac over the input followed by a four-byte trailer. It
 * clears the Mac and key spec when done and returns null instead of throwing if the key setup or
 * the MAC computation fails.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.jsafe.provider.SensitiveData;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CmacCalculator {
    public static final int CMAC_DEFAULT_FLAG = 0;

    /**
     * For example, a 5-byte input is signed as 9 bytes ending 00 00 00 01. A null dataToSign
     * throws NullPointerException before the try block, so it is not turned into a null result.
     */
    public static byte[] calculateCmac(byte[] cmacKey, byte[] dataToSign) {

        byte[] cmac = null;

        Mac mac = null;
        SecretKeySpec spec = null;

        byte[] dataWithFlags = new byte[dataToSign.length + 4];
        System.arraycopy(dataToSign, 0, dataWithFlags, 0, dataToSign.length);

        // The trailer is filled from the end backwards. With CMAC_DEFAULT_FLAG being 0, it reads
        // 00 00 00 01 in array order.
        dataWithFlags[dataWithFlags.length - 1] = 0x01;
        dataWithFlags[dataWithFlags.length - 2] = CMAC_DEFAULT_FLAG;
        dataWithFlags[dataWithFlags.length - 3] = CMAC_DEFAULT_FLAG;
        dataWithFlags[dataWithFlags.length - 4] = CMAC_DEFAULT_FLAG;

        new RsaBlockEncryptor();
        SecurIdHelper.logVerbose(RsaBlockEncryptor.TAG, "calculateCMAC", "start");

        try {
            spec = new SecretKeySpec(cmacKey, "Cmac");
            mac = Mac.getInstance("Cmac", "JsafeJCE");
            mac.init(spec);
            mac.update(dataWithFlags); // mac should include 4 bytes trailer flag
            cmac = mac.doFinal();
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(RsaBlockEncryptor.TAG, "calculate cmac", e);
        } finally {
            SensitiveData.clear(mac);
            SensitiveData.clear(spec);
        }
        return cmac;
    }
}
