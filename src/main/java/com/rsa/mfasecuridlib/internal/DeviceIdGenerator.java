/*
 * Stores a device binding under setting 5 as 24 upper-case hex characters taken from the first 12
 * bytes of a SHA-256 digest of the Android ID. When no digest can be made, it falls back to 12
 * bytes computed from the ID's characters. ensureDeviceId writes the value only when none is
 * stored, so it stays stable afterwards; getDeviceId reads it back.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.provider.Settings;

import com.rsa.jsafe.provider.SensitiveData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generates a device binding based on the Android ID and stores it in the settings.
 */
public class DeviceIdGenerator implements DataMarker
{
	/*============================================================================*/
	/* MEMBERS
	/*============================================================================*/

	public final SettingsAccessor accessor;

	public final CryptoProvider settings;

    /**
     * Creates an instance.
     * <p>
     * 
     * @param database
     *            data store.
     * @param provider
     *            crypto provider.
     */
    public DeviceIdGenerator(final DataStore database, final CryptoProvider provider)
    {
        this.settings = provider;
        this.accessor = new SettingsAccessor(database);
    }

	/*============================================================================*/
	/* PUBLIC METHODS
	/*============================================================================*/
    /**
     * Gets the device binding.
     * 
     * @return device binding if available.
     */
    public String getDeviceId()
    {
        // 5 identifies the device binding setting
        return this.accessor.getValue(5);
    }

    /**
     * Generates the device binding from the Android ID unless one is stored already.
     * 
     * @param context
     *            current context
     */
    public void ensureDeviceId(final Context context)
    {
        // Nothing is computed once setting 5 holds a value, so repeated calls keep the first
        // binding.
        if (this.accessor.getValue(5) == null)
        {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            final byte[] bytes = (androidId != null) ? androidId.getBytes(StandardCharsets.UTF_8) : null;
            byte[] sbFullId = null;

            /* SHA256 digest of the Android ID */
            if (bytes != null)
            {
                MessageDigest digest = null;

                try
                {
                    // If the provider lacks the algorithm, the error is logged and sbFullId stays
                    // null, which selects the fallback below.
                    digest = MessageDigest.getInstance("SHA256", CryptoProviders.getJsafeProvider());
                    digest.update(bytes);
                    sbFullId = digest.digest();
                }
                catch (final NoSuchAlgorithmException e)
                {
                    SecurIdHelper.logErrorWithCause(AesGcmCipher.TAG, "crypto no SHA256 algorithm", e);
                }
                finally
                {
                    // The finally block clears the digest after both success and failure.
                    SensitiveData.clear(digest);
                }
            }

            // Fallback for a null Android ID or a failed digest: the ID is repeated until the
            // string holds at least 12 characters, and each byte j is the low 8 bits of a sum
            // built from character j.
            if (sbFullId == null || sbFullId.length < 12)
            {
                final StringBuilder in = new StringBuilder();

                while (in.length() < 12)
                {
                    in.append(androidId);
                }

                final String s = in.toString();
                sbFullId = new byte[12];

                for (int j = 0; j < sbFullId.length; j++)
                {
                    int k = 0;
                    for (int l = j; l < s.length(); l++)
                    {
                        k += ((j >= s.length()) ? 255 : s.charAt(j)) << (l * 7);
                    }

                    sbFullId[j] = (byte) (k);
                }
            }

            // Only the first 12 of the 32 digest bytes are kept.
            final byte[] macAddress = new byte[12];
            System.arraycopy(sbFullId, 0, macAddress, 0, macAddress.length);

            /* byte array is converted into hex-string */
            final StringBuffer buffer = new StringBuffer(macAddress.length * 2);

            // Each byte becomes two hex digits with a leading zero below 16, so 0x0A becomes "0a";
            // 12 bytes give 24 characters before upper-casing.
            for (int j = 0; j < macAddress.length; j++)
            {
                final int k = (int) macAddress[j] & 0xFF;
                if (k < 16)
                {
                    buffer.append('0');
                }
                buffer.append(Integer.toHexString(k));
            }

            final String finalId = buffer.toString().toUpperCase();
            this.accessor.setValue(5, finalId);
        }
    }
}
