/*
 * Reads and writes device-id and key store settings in the private preferences file
 * "DataKeySetting": a device-id version, one cached device id and one blob flag per DeviceIdType,
 * a biometric key algorithm and a keystore version. One shared instance lives in a static field;
 * getInstance creates it on the first call and returns that same object afterwards, so the Context
 * from the first call is the one every later call uses. Each setter opens an editor, writes its
 * key and calls commit, which writes synchronously.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.content.SharedPreferences;

// Device id and key store settings kept in shared preferences
public class AppSettings {
    /**
     * Each constant picks its own cached-id key and its own blob-flag key; a null type matches no
     * branch, so getters return "" and setters commit an empty edit.
     */
    public enum DeviceIdType {
        IMEI,
        AltIMEI,
        MAC,
        HWSN
    }

    public static AppSettings instance = null;
    /**
     * Kept from the first getInstance call; later callers' contexts are ignored.
     */
    public Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * Fetched again on each call; every getter and setter goes through this one file, so all keys
     * share one namespace.
     */
    public final SharedPreferences getPreferences() {
        SharedPreferences settings = context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
        return settings;
    }

    public int getDeviceIdVersion() {
        SharedPreferences settings = this.getPreferences();
        // Defaults to 0 when setDeviceIdVersion has never run.
        int version = settings.getInt("AppSetting_DEVICE_ID_VERSION", 0);
        SecurIdHelper.logVerbose(TAG, "getDeviceIDVersion", "version " + version);
        return version;
    }

    /**
     * Returns "" when nothing has been cached for the type yet.
     */
    public String getCachedId(DeviceIdType idType) {
        String id = "";

        SharedPreferences settings = this.getPreferences();
        if (idType == DeviceIdType.IMEI) {
            id = settings.getString("AppSetting_CachedIMEI", "");
        } else if (idType == DeviceIdType.MAC) {
            id = settings.getString("AppSetting_CachedMAC", "");
        } else if (idType == DeviceIdType.AltIMEI) {
            id = settings.getString("AppSetting_CachedAltIMEI", "");
        } else if (idType == DeviceIdType.HWSN) {
            id = settings.getString("AppSetting_CachedHWSN", "");
        }

        return id;
    }


    public void setDeviceIdVersion(int version) {
        SecurIdHelper.logVerbose(TAG, "setDeviceIDVersion", "version " + version);
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor e = settings.edit();
        e.putInt("AppSetting_DEVICE_ID_VERSION", version);
        e.commit();
    }

    public void setCachedId(DeviceIdType idType, String id) {
        // Null is stored as "", so after this a cleared id and a never-set id read back the same
        // through getCachedId.
        if (id == null) {
            id = "";
        }

        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor e = settings.edit();

        if (idType == DeviceIdType.IMEI) {
            e.putString("AppSetting_CachedIMEI", id);
        } else if (idType == DeviceIdType.MAC) {
            e.putString("AppSetting_CachedMAC", id);
        } else if (idType == DeviceIdType.AltIMEI) {
            e.putString("AppSetting_CachedAltIMEI", id);
        } else if (idType == DeviceIdType.HWSN) {
            e.putString("AppSetting_CachedHWSN", id);
        }

        e.commit();
    }

    /**
     * One boolean per type under its own key; no getter in this class reads these flags back.
     */
    public void setBlobFlag(DeviceIdType idType, boolean isBlob) {

        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor e = settings.edit();

        if (idType == DeviceIdType.IMEI) {
            e.putBoolean("AppSetting_IMEI_Blob", isBlob);
        } else if (idType == DeviceIdType.MAC) {
            e.putBoolean("AppSetting_MAC_Blob", isBlob);
        } else if (idType == DeviceIdType.AltIMEI) {
            e.putBoolean("AppSetting_AltIMEI_Blob", isBlob);
        } else if (idType == DeviceIdType.HWSN) {
            e.putBoolean("AppSetting_HWSN_Blob", isBlob);
        }

        e.commit();
    }

    public void setBiometricKeyAlg(String algy) {

        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor e = settings.edit();

        e.putString("AppSetting_BIOMETRICKEY_ALG", algy);

        e.commit();
    }

    public void setKeystoreVersion(int version) {
        SecurIdHelper.logVerbose(TAG, "setKeystoreVersion", "version " + version);
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor e = settings.edit();
        e.putInt("AppSetting_KEYSTORE_VERSION", version);
        e.commit();
    }

    public static final String TAG = "com.rsa.mfasecuridlib.internal.ta";
}
