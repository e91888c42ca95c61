package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Key access of the legacy token database ("securidDB"): the device key kept by DeviceIdStore,
 * cached while records are read, and the password key given for the import.
 */
public class KeyManager3 {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.ab";

    public static byte[] cachedKey;

    public static String passwordKey;

    public final Context context;

    public KeyManager3(Context context) throws InvalidParameterException {
        if (context == null) {
            SecurIdHelper.logWarn(TAG, "constructor", "context is null");
            throw new InvalidParameterException();
        }
        this.context = context;
    }

    /** The store of the device key in the given database. */
    public DeviceStore createKeystore() throws InvalidParameterException {
        return new DeviceIdStore(context);
    }

    public byte[] getCachedKey() {
        return cachedKey;
    }

    public static synchronized void initCachedKey(Context context, SQLiteDatabase db) throws DecryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "initCachedKey", "start");
        clearCachedKey();
        cachedKey = new DeviceIdStore(context).readKey(db);
    }

    public static synchronized void clearCachedKey() {
        SecureKeyHolder.destroyBytes(cachedKey);
        cachedKey = null;
    }

    public static synchronized void setPasswordKey(String password, Context context) {
        SecurIdHelper.logVerbose(TAG, "setPasswordKey", "start");
        passwordKey = password;
    }
}
