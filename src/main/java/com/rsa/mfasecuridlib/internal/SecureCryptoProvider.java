/*
 * Implements DeviceCryptoProvider on top of an AesCipherWrapper, a SecureRandomHolder and
 * device-id data from a TokenMarker. encrypt and decrypt delegate to the wrapper and rethrow its
 * exceptions as the com.rsa.securidlib types. listDeviceIds resolves up to three identifiers and
 * caches them on the DeviceIdProvider, in static fields and in preferences, while listDeviceKeys
 * only reads what the preferences hold; both turn each id into bytes through getConverter.
 * storeDeviceKey and removeDeviceKey both overwrite the caller's array with random bytes.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

public class SecureCryptoProvider implements DeviceCryptoProvider {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.la";

    public TokenMarker deviceInfo;

    public AesCipherWrapper cryptoEngine;

    public SecureRandomHolder fipsRandom;

    /**
     * A null context is rejected before any other step runs; a parameter error from the wrapper is
     * rethrown as the securidlib exception type without its message.
     */
    public SecureCryptoProvider(Context context, TokenMarker info, CipherMode transformationMode, PaddingMode paddingMode) throws InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "constructor", "start");
        if (context == null) {
            SecurIdHelper.logWarn(TAG, "constructor", "context is null");
            throw new InvalidParameterException();
        }
        CryptoLibraryCleaner.deleteCryptoLibraries(context);
        try {
            this.cryptoEngine = new AesCipherWrapper(transformationMode, paddingMode);
        } catch (com.rsa.mfasecuridlib.exception.InvalidParameterException e) {
            throw new InvalidParameterException();
        }
        this.fipsRandom = SecureRandomHolder.getInstance();
        this.deviceInfo = info;
    }

    @Override
    public Vector<byte[]> listDeviceKeys() throws DeviceIDInaccessibleException {
        SecurIdHelper.logVerbose(TAG, "getCachedBiometricKeyVector", "start");
        TokenMarker tokenMarker = this.deviceInfo;
        if (tokenMarker == null) {
            throw new DeviceIDInaccessibleException();
        }
        // Requires deviceInfo to be a DeviceIdProvider; any other TokenMarker type makes this cast
        // throw a ClassCastException.
        DeviceIdProvider devIdMan = (DeviceIdProvider) tokenMarker;
        HashMap<Integer, String> accesses = new HashMap<>();
        // Only preference values are read here; unlike listDeviceIds, nothing is queried from the
        // device or generated.
        String imei = devIdMan.prefsProvider.getCachedId(AppSettings.DeviceIdType.IMEI);
        accesses.put(1, imei);
        String mac = devIdMan.prefsProvider.getCachedId(AppSettings.DeviceIdType.MAC);
        accesses.put(2, mac);
        String serial = devIdMan.prefsProvider.getCachedId(AppSettings.DeviceIdType.HWSN);
        accesses.put(3, serial);
        int size = accesses.keySet().size();
        Vector<byte[]> bytes = new Vector<>(size);
        DeviceIdProvider.DeviceIdSource[] sources = DeviceIdProvider.DeviceIdSource.values();
        // Reads the first four DeviceIdSource constants, skips DEVID_UNSET, and looks each one up
        // by ordinal among keys 1 to 3; a source with no matching key or no stored value adds
        // null, so the vector keeps one slot per remaining source in enum order.
        for (int i = 0; i < 4; i++) {
            DeviceIdProvider.DeviceIdSource idSource = sources[i];
            if (idSource != DeviceIdProvider.DeviceIdSource.DEVID_UNSET) {
                String str = accesses.get(idSource.ordinal());
                SecurIdHelper.logVerboseWithDetails(TAG, "getCachedBiometricKeyVector", "value = ", str);
                if (str == null) {
                    bytes.add(null);
                } else {
                    // A converter is chosen afresh for each id, so a change to the algorithm
                    // preference takes effect on the next call.
                    bytes.add(getConverter().readBytes(str));
                }
            }
        }
        return bytes;
    }

    @Override
    public void storeDeviceKey(byte[] key) {
        SecurIdHelper.logVerbose(TAG, "getFipsSecureRandomBytes", "start");
        // Null or empty arrays are left as they are; otherwise fillRandomBytes replaces the
        // array's contents in place.
        if (key == null || key.length == 0) {
            return;
        }
        this.fipsRandom.fillRandomBytes(key);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key) throws EncryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "encrypt", "start");
        // The message of an encrypt failure is kept, but it is dropped for a parameter error.
        try {
            return this.cryptoEngine.encrypt(data, key);
        } catch (com.rsa.mfasecuridlib.exception.EncryptFailException e) {
            SecurIdHelper.logErrorWithCause(TAG, "EncryptFailException", e);
            throw new EncryptFailException(e.getMessage());
        } catch (com.rsa.mfasecuridlib.exception.InvalidParameterException e2) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidParameterException", e2);
            throw new InvalidParameterException();
        }
    }

    @Override
    public Vector<byte[]> listDeviceIds() throws DeviceIDInaccessibleException {
        SecurIdHelper.logVerbose(TAG, "getBiometricKeyVector", "start");
        TokenMarker tokenMarker = this.deviceInfo;
        if (tokenMarker == null) {
            SecurIdHelper.logWarn(TAG, "getBiometricKeyVector", "device info is null");
            throw new DeviceIDInaccessibleException();
        }
        DeviceIdProvider devIdMan = (DeviceIdProvider) tokenMarker;
        HashMap<Integer, String> accesses = new HashMap<>();
        // Each of the three ids is resolved only while its field on devIdMan is still null and a
        // context exists; once the field is set, later calls reuse it.
        if (devIdMan.extraIdA == null) {
            Context context = devIdMan.context;
            if (context != null) {
                // Device-id version 0 prefers the stored value and then the IMEI from
                // TelephonyManager, which is queried only on SDK 28 or lower; any other version
                // falls back from the stored value to ANDROID_ID, or to a random UUID, and saves
                // the result to preferences.
                if (AppSettings.getInstance(context).getDeviceIdVersion() == 0) {
                    AppSettings.DeviceIdType key = AppSettings.DeviceIdType.IMEI;
                    String stored = devIdMan.prefsProvider.getCachedId(key);
                    devIdMan.extraIdA = stored;
                    if (Build.VERSION.SDK_INT <= 28 && (stored == null || stored.trim().equals(""))) {
                        // cachedDeviceId is static, so one successful read serves every
                        // DeviceIdProvider instance; a null result leaves it null, and the query
                        // is tried again on a later call.
                        if (DeviceIdProvider.cachedDeviceId == null) {
                            Context ctx = devIdMan.context;
                            if (ctx != null) {
                                TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService("phone");
                                if (telephonyManager != null) {
                                    try {
                                        if ((DeviceIdProvider.cachedDeviceId = telephonyManager.getDeviceId()) != null) {
                                            // The hardware id is written to preferences only when
                                            // no value is stored there, so an existing entry is
                                            // not overwritten.
                                            String current = devIdMan.prefsProvider.getCachedId(key);
                                            if (current == null || current.equals("")) {
                                                devIdMan.prefsProvider.setCachedId(key, DeviceIdProvider.cachedDeviceId);
                                            }
                                        }
                                    } catch (RuntimeException e) {
                                        // device id not readable, e.g. missing permission
                                    }
                                }
                            }
                        }
                        // Reached only when nothing usable was stored, so extraIdA takes the
                        // static value, which may still be null; that null lets a later call
                        // retry.
                        devIdMan.extraIdA = DeviceIdProvider.cachedDeviceId;
                    }
                } else {
                    AppSettings.DeviceIdType key = AppSettings.DeviceIdType.IMEI;
                    String stored = devIdMan.prefsProvider.getCachedId(key);
                    devIdMan.extraIdA = stored;
                    if (stored == null || stored.trim().equals("")) {
                        String androidId = Settings.Secure.getString(devIdMan.context.getContentResolver(), "android_id");
                        // ANDROID_ID is replaced by a random UUID when it is null, blank or equal
                        // to the fixed value in the condition.
                        devIdMan.extraIdA = "9774d56d682e549c".equals(androidId) || androidId == null || androidId.trim().equals("")
                                ? UUID.randomUUID().toString() : androidId;
                        devIdMan.prefsProvider.setCachedId(key, devIdMan.extraIdA);
                    }
                }
            }
        }
        String deviceId = devIdMan.extraIdA;
        accesses.put(1, deviceId);
        if (devIdMan.extraIdB == null) {
            Context context = devIdMan.context;
            if (context != null) {
                // The MAC branch mirrors the IMEI one, but it queries WifiManager through the
                // application context on every SDK level.
                if (AppSettings.getInstance(context).getDeviceIdVersion() == 0) {
                    AppSettings.DeviceIdType key = AppSettings.DeviceIdType.MAC;
                    String stored = devIdMan.prefsProvider.getCachedId(key);
                    devIdMan.extraIdB = stored;
                    if (stored == null || stored.trim().equals("")) {
                        if (DeviceIdProvider.cachedDeviceIdB == null) {
                            Context ctx = devIdMan.context;
                            if (ctx != null) {
                                WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService("wifi");
                                if (wifiManager != null
                                        && (DeviceIdProvider.cachedDeviceIdB = wifiManager.getConnectionInfo().getMacAddress()) != null) {
                                    String current = devIdMan.prefsProvider.getCachedId(key);
                                    if (current == null || current.equals("")) {
                                        devIdMan.prefsProvider.setCachedId(key, DeviceIdProvider.cachedDeviceIdB);
                                    }
                                }
                            }
                        }
                        devIdMan.extraIdB = DeviceIdProvider.cachedDeviceIdB;
                    }
                } else {
                    AppSettings.DeviceIdType key = AppSettings.DeviceIdType.MAC;
                    String stored = devIdMan.prefsProvider.getCachedId(key);
                    devIdMan.extraIdB = stored;
                    if (stored == null || stored.trim().equals("")) {
                        // A generated substitute is saved at once, so later calls and
                        // listDeviceKeys read the same value.
                        String generated = devIdMan.extraIdB = UUID.randomUUID().toString();
                        devIdMan.prefsProvider.setCachedId(key, generated);
                    }
                }
            }
        }
        String macAddress = devIdMan.extraIdB;
        String storedMac = devIdMan.prefsProvider.getCachedId(AppSettings.DeviceIdType.MAC);
        // a MAC that no longer matches the stored one is not reported
        String mac = macAddress != null && storedMac != null && !macAddress.equals("") && !storedMac.equals("") && !macAddress.equals(storedMac) ? null : macAddress;
        accesses.put(2, mac);
        if (devIdMan.extraIdC == null) {
            Context context = devIdMan.context;
            if (context != null) {
                if (AppSettings.getInstance(context).getDeviceIdVersion() == 0) {
                    String stored = devIdMan.prefsProvider.getCachedId(AppSettings.DeviceIdType.HWSN);
                    devIdMan.extraIdC = stored;
                    if (stored == null || stored.trim().equals("")) {
                        // Build.SERIAL is read first; when it is "unknown" or blank and the SDK is
                        // 26 or higher, Build.getSerial replaces it, and if that call throws, the
                        // earlier value is kept.
                        if (DeviceIdProvider.cachedDeviceIdC == null && devIdMan.context != null) {
                            String serial = Build.SERIAL;
                            DeviceIdProvider.cachedDeviceIdC = serial;
                            // A null Build.SERIAL leaves both the static cache and the preferences
                            // untouched, so extraIdC stays null.
                            if (serial != null) {
                                if ("unknown".equalsIgnoreCase(serial) || DeviceIdProvider.cachedDeviceIdC.trim().equals("")) {
                                    int sdkInt = Build.VERSION.SDK_INT;
                                    if (sdkInt >= 26) {
                                        try {
                                            DeviceIdProvider.cachedDeviceIdC = Build.getSerial();
                                        } catch (Exception e) {
                                            // serial not readable, keep the previous value
                                        }
                                    }
                                }
                                AppSettings.DeviceIdType key = AppSettings.DeviceIdType.HWSN;
                                String current = devIdMan.prefsProvider.getCachedId(key);
                                if (current == null || current.equals("")) {
                                    // As with the other ids, the serial is saved only into an
                                    // empty preference slot, and on later lookups the stored value
                                    // wins.
                                    devIdMan.prefsProvider.setCachedId(key, DeviceIdProvider.cachedDeviceIdC);
                                }
                            }
                        }
                        devIdMan.extraIdC = DeviceIdProvider.cachedDeviceIdC;
                    }
                } else {
                    AppSettings.DeviceIdType key = AppSettings.DeviceIdType.HWSN;
                    String stored = devIdMan.prefsProvider.getCachedId(key);
                    devIdMan.extraIdC = stored;
                    if (stored == null || stored.trim().equals("")) {
                        String generated = devIdMan.extraIdC = UUID.randomUUID().toString();
                        devIdMan.prefsProvider.setCachedId(key, generated);
                    }
                }
            }
        }
        String serialNumber = devIdMan.extraIdC;
        accesses.put(3, serialNumber);
        // size is the map's key count, 3, and is used only as the vector's initial capacity.
        int size = accesses.keySet().size();
        Vector<byte[]> bytes = new Vector<>(size);
        DeviceIdProvider.DeviceIdSource[] sources = DeviceIdProvider.DeviceIdSource.values();
        // Uses the same ordinal lookup as listDeviceKeys; a null id becomes a null entry instead
        // of being dropped, which keeps the positions aligned with the sources.
        for (int i = 0; i < 4; i++) {
            DeviceIdProvider.DeviceIdSource idSource = sources[i];
            if (idSource != DeviceIdProvider.DeviceIdSource.DEVID_UNSET) {
                String str = accesses.get(idSource.ordinal());
                SecurIdHelper.logVerboseWithDetails(TAG, "getBiometricKeyVector", "value = ", str);
                if (str == null) {
                    bytes.add(null);
                } else {
                    bytes.add(getConverter().readBytes(str));
                }
            }
        }
        return bytes;
    }

    @Override
    public void removeDeviceKey(byte[] data) {
        SecurIdHelper.logVerbose(TAG, "getSecureRandomBytes", "start");
        if (data == null || data.length == 0) {
            return;
        }
        // Unlike storeDeviceKey, this fill holds the holder's monitor, so concurrent calls through
        // this method are serialized on it.
        synchronized (this.fipsRandom) {
            this.fipsRandom.fillRandomBytes(data);
        }
    }

    @Override
    public byte[] decrypt(byte[] data, byte[] key) throws DecryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "decrypt", "start");
        // Mirrors the mapping in encrypt: a failure message is kept, and a parameter error is
        // rethrown without one.
        try {
            return this.cryptoEngine.decrypt(data, key);
        } catch (com.rsa.mfasecuridlib.exception.DecryptFailException e) {
            SecurIdHelper.logErrorWithCause(TAG, "DecryptFailException", e);
            throw new DecryptFailException(e.getMessage());
        } catch (com.rsa.mfasecuridlib.exception.InvalidParameterException e2) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidParameterException", e2);
            throw new InvalidParameterException();
        }
    }

    /**
     * A new converter is built on each call: Pbkdf2ByteSource when deviceInfo is a
     * DeviceIdProvider whose AppSetting_BIOMETRICKEY_ALG setting equals PBKDF, ignoring case;
     * otherwise KeyDeriver, which is also used when the setting is absent.
     */
    public final ByteSource getConverter() {
        SecurIdHelper.logVerbose(TAG, "getConverter", "start");
        TokenMarker tokenMarker = this.deviceInfo;
        if (tokenMarker instanceof DeviceIdProvider) {
            DeviceIdProvider devIdMan = (DeviceIdProvider) tokenMarker;
            if ("PBKDF".equalsIgnoreCase(AppSettings.getInstance(devIdMan.context).getPreferences().getString("AppSetting_BIOMETRICKEY_ALG", ""))) {
                SecurIdHelper.logVerbose(TAG, "getConverter", "pbdkf2");
                return new Pbkdf2ByteSource();
            }
        }
        SecurIdHelper.logVerbose(TAG, "getConverter", "aeshash");
        return new KeyDeriver();
    }
}
