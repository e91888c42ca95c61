package com.rsa.mfasecuridlib.internal;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * The library's crypto helper. One shared instance also holds the device-bound provider
 * ({@link #crypto}) that reads and writes the legacy token database and builds device IDs.
 */
public class CryptoProvider extends AesGcmCipher {

    public static CryptoProvider instance = null;

    /** Device-bound provider; set by the caller that first needs it. */
    public DeviceCryptoProvider crypto;

    public static synchronized CryptoProvider getInstance() {
        if (instance == null) {
            instance = new CryptoProvider();
        }
        return instance;
    }

    public void clear(byte[] data) {
        if (data != null) {
            secureWipe(data);
        }
    }

    public Vector<byte[]> listDeviceIds() throws DeviceIDInaccessibleException {
        return crypto.listDeviceIds();
    }

    public Vector<byte[]> listDeviceKeys() throws DeviceIDInaccessibleException {
        return crypto.listDeviceKeys();
    }

    /** Fills the given array with random bytes from the device-bound provider. */
    public void removeDeviceKey(byte[] data) throws EncryptFailException, InvalidParameterException {
        crypto.removeDeviceKey(data);
    }
}
