/*
 * Produces a device identifier once and then reuses it. getDeviceId returns the static in-memory
 * copy if it is set, otherwise the value saved in app preferences, otherwise it creates 12 bytes
 * through the crypto provider, hex-encodes them and saves the result. The static cache is shared
 * by every instance in the process, so after the first successful call the preferences are not
 * read again.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * An implementation of a method to generate a stable device-specific persistent
 * ID.
 */
public class DeviceIdProvider implements TokenMarker {
    public Context context = null;

    public AppSettings prefsProvider = null;

    public static String cachedDeviceId = null;

    public static String cachedDeviceIdB = null;

    public static String cachedDeviceIdC = null;

    public static String cachedDeviceIdD = null;

    public String extraIdA = null;

    public String extraIdB = null;

    public String extraIdC = null;

    public enum DeviceIdSource {
        DEVID_UNSET, DEVID_IMEI, DEVID_MAC, DEVID_HWSN
    }

    public DeviceIdProvider(Context cx) {
        context = cx;
        prefsProvider = AppSettings.getInstance(context);
    }

    /**
     * Generate/retrieve stable device-specific persistent ID.
     *
     * @return device-specific stable identifier.
     */
    public String getDeviceId() throws DeviceIDInaccessibleException {
        if (cachedDeviceId != null) {
            return cachedDeviceId;
        }

        SharedPreferences prefs = prefsProvider.getPreferences();
        String devIDvalue = prefs.getString("AppSetting_DevIDValue", "");
        // An empty stored value counts as absent, so a new identifier is generated and overwrites
        // it.
        if (devIDvalue == null || devIDvalue.equals("")) {
            byte[] devId = new byte[12];
            try {
                CryptoProvider.getInstance().removeDeviceKey(devId);
            } catch (InvalidParameterException e) {
                throw new DeviceIDInaccessibleException();
            } catch (EncryptFailException e) {
                throw new DeviceIDInaccessibleException();
            }
            StringBuffer sb = new StringBuffer(devId.length * 2);
            for (int i = 0; i < devId.length; i++) {
                // Masking with 255 maps the signed byte to 0..255, and the leading zero keeps each
                // byte at two hex digits (byte 0x0A becomes "0A" after upper-casing), so the
                // identifier is always 24 characters.
                int value = devId[i] & 255;
                if (value < 16) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(value));
            }
            cachedDeviceId = sb.toString().toUpperCase();
            String storedValue = cachedDeviceId == null ? "" : cachedDeviceId;
            SharedPreferences.Editor editor = prefsProvider.getPreferences().edit();
            editor.putString("AppSetting_DevIDValue", storedValue);
            // commit writes synchronously, so the value is already stored when it is returned.
            editor.commit();
        } else {
            cachedDeviceId = devIDvalue;
        }
        return cachedDeviceId;
    }
}
