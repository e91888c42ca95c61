/*
 * Contract for device-bound key handling: list stored device keys and device ids, encrypt or
 * decrypt bytes under a given key blob, and add or remove device keys. Removal is keyed by device
 * id, while storing takes the whole key blob.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

public interface DeviceCryptoProvider {

    Vector<byte[]> listDeviceKeys() throws DeviceIDInaccessibleException;
    Vector<byte[]> listDeviceIds() throws DeviceIDInaccessibleException;

    byte[] decrypt(byte[] decrypt, byte[] keyBlob)
            throws DecryptFailException, InvalidParameterException;

    byte[] encrypt(byte[] encrypt, byte[] keyBlob)
            throws EncryptFailException, InvalidParameterException;

    void storeDeviceKey(byte[] keyBlob);

    void removeDeviceKey(byte[] deviceId);

}
