/*
 * Keeps a device key in the database only in encrypted form, with slot 0 of the stored value
 * vector holding it encrypted under the IMEI and slot 3 under the hardware serial number. Slots 1
 * and 2 are cleared on every write. readKey returns the clear key, creating and storing one on
 * first use, otherwise decrypting with the IMEI and falling back to the serial number. save
 * creates a key only when both slots are empty, load tries every stored blob against every known
 * id plus the MAC, and setup re-encrypts the key from readKey under the current ids. Each method
 * records in AppSettings which id types hold a blob, and wipes key byte arrays in finally blocks
 * through SecureKeyHolder.destroyBytes.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Relies on loadValues and saveValues from BaseKeyValueStore for a vector whose indexes 0 to 3 are
 * read and written by each method below.
 */
public class DeviceIdStore extends BaseKeyValueStore implements DeviceStore {

    /**
     * A null context is rejected before any state is set; helper comes from the AppSettings
     * singleton and receives every blob flag update below.
     */
    public DeviceIdStore(Context ctx) throws InvalidParameterException {
        if (ctx == null) throw new InvalidParameterException();

        this.helper = AppSettings.getInstance(ctx);
    }

    @Override
    public void setup(Context ctx, SQLiteDatabase db) throws DeviceIDInaccessibleException {
        byte[] deviceKey = null;
        byte[] deviceKeyEncV1 = null;
        byte[] deviceKeyEncV3 = null;
        try {
            // readKey runs first and may create and save a key, so the loadValues that follows
            // sees what it wrote; a DecryptFailException from it is caught and skips the rest,
            // saving nothing.
            deviceKey = readKey(db);
            Vector values = loadValues(db);
            deviceKeyEncV1 = (byte[]) values.get(0);
            deviceKeyEncV3 = (byte[]) values.get(3);
            AppSettings appSettings = AppSettings.getInstance(ctx);
            appSettings.setBiometricKeyAlg("PBKDF");
            Vector deviceIds = CryptoProvider.getInstance().listDeviceIds();
            byte[] imei = (byte[]) deviceIds.get(0);
            byte[] getHWSN = (byte[]) deviceIds.get(2);
            // Only the IMEI and serial number count here; this exception is not caught below, so
            // it reaches the caller after finally has run.
            if (imei == null && getHWSN == null)
                throw new DeviceIDInaccessibleException();

            // only convert the HWSN if the obfuscation key has been generated
            if (deviceKey != null && getHWSN != null) {
                // Each copy is rebuilt from the clear key under the current id, replacing the
                // loaded blob; when readKey gave null, the loaded blobs are written back
                // unchanged.
                deviceKeyEncV3 = CryptoProvider.getInstance().crypto.encrypt(deviceKey, getHWSN);
            }
            // only convert the IMEI if the obfuscation key has been generated
            if (deviceKey != null && imei != null) {
                deviceKeyEncV1 = CryptoProvider.getInstance().crypto.encrypt(deviceKey, imei);
                helper.setBlobFlag(AppSettings.DeviceIdType.IMEI, true);
            }
            values.set(0, deviceKeyEncV1);
            values.set(1, null);
            values.set(2, null);
            values.set(3, deviceKeyEncV3);
            saveValues(db, values);

        } catch (InvalidParameterException | DatabaseException ex) {
        } catch (EncryptFailException | DecryptFailException ex) {
        } finally {
            // Runs on every exit; the clear key returned by readKey is owned here and wiped along
            // with both blobs.
            SecureKeyHolder.destroyBytes(deviceKey);
            SecureKeyHolder.destroyBytes(deviceKeyEncV1);
            SecureKeyHolder.destroyBytes(deviceKeyEncV3);
        }
    }

    @Override
    public void load(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        byte[] keyCurrentV1 = null;
        byte[] keyCurrentV2 = null;
        byte[] keyLegacy = null;
        byte[] keyCurrentV3 = null;
        byte[] keyClearV1 = null;
        byte[] imei = null;
        byte[] altImei = null;
        byte[] hwsn = null;
        byte[] mac = null;

        try {
            Vector values = loadValues(db);
            keyCurrentV1 = (byte[]) values.get(0);
            keyCurrentV2 = (byte[]) values.get(1);
            keyLegacy = (byte[]) values.get(2);
            keyCurrentV3 = (byte[]) values.get(3);

            Vector deviceIds = CryptoProvider.getInstance().listDeviceIds();
            imei = (byte[]) deviceIds.get(0);
            altImei = (byte[]) deviceIds.get(1);
            hwsn = (byte[]) deviceIds.get(2);
            mac = (byte[]) CryptoProvider.getInstance().listDeviceKeys().get(1);

            // Unlike setup, an alternate IMEI or a MAC alone is enough to continue.
            if (imei == null && altImei == null && hwsn == null && mac == null) {
                throw new DeviceIDInaccessibleException();
            }

            // Appending the MAC makes it the fourth candidate tried for each blob.
            deviceIds.add(mac); // MAC address is not used for obfuscation, but is tried last when attempting to decrypt.

            // All four slots are tried against each non-null id, in slot order and then id order.
            // The search stops only when a blob decrypts under the IMEI; a success under another
            // id keeps it going, and a later failure leaves the earlier result in place. Example:
            // slot 2 decrypts under the serial, then slot 3 decrypts under the IMEI, so keyClearV1
            // comes from slot 3 and keyCurrentV1 becomes a copy of slot 3.
            outer:
            for (Iterator i = values.iterator(); i.hasNext(); ) {
                byte[] deviceKeyEnc = (byte[]) i.next();
                if (deviceKeyEnc == null) {
                    continue;
                }
                // currently recommended obfuscations are brute forced in an attempt to decrypt obfuscation
                for (Iterator j = deviceIds.iterator(); j.hasNext(); ) {
                    byte[] deviceId = (byte[]) j.next();
                    if (deviceId == null) {
                        continue;
                    }
                    try {
                        keyClearV1 = CryptoProvider.getInstance().crypto.decrypt(deviceKeyEnc, deviceId);
                        if (Arrays.equals(deviceId, imei)) {
                            keyCurrentV1 = Arrays.copyOf(deviceKeyEnc, deviceKeyEnc.length);
                            break outer;
                        }
                    } catch (DecryptFailException ex) {
                    }
                }
            }

            // A serial copy is written only when none was stored.
            if (keyClearV1 != null && keyCurrentV3 == null && hwsn != null) {
                keyCurrentV3 = CryptoProvider.getInstance().crypto.encrypt(keyClearV1, hwsn);
                helper.setBlobFlag(AppSettings.DeviceIdType.HWSN, true);
            }

            // These two flags are cleared on every pass that gets past the search.
            helper.setBlobFlag(AppSettings.DeviceIdType.MAC, false);
            helper.setBlobFlag(AppSettings.DeviceIdType.AltIMEI, false);

            // keyCurrentV1 is still null only when slot 0 was empty and no blob matched the IMEI.
            if (keyClearV1 != null && keyCurrentV1 == null && imei != null) {
                keyCurrentV1 = CryptoProvider.getInstance().crypto.encrypt(keyClearV1, imei);
                helper.setBlobFlag(AppSettings.DeviceIdType.IMEI, true);
            }

            values.set(0, keyCurrentV1);
            values.set(1, null);
            values.set(2, null);
            values.set(3, keyCurrentV3);
            saveValues(db, values);

        } catch (InvalidParameterException | DatabaseException ex) {
        } catch (EncryptFailException ex) {
        } finally {
            // The device id arrays are not wiped, only the clear key and the key blobs.
            SecureKeyHolder.destroyBytes(keyClearV1);
            SecureKeyHolder.destroyBytes(keyCurrentV1);
            SecureKeyHolder.destroyBytes(keyCurrentV2);
            SecureKeyHolder.destroyBytes(keyLegacy);
            SecureKeyHolder.destroyBytes(keyCurrentV3);

        }
    }

    @Override
    public void save(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        byte[] keyCurrentV1 = null;
        byte[] keyCurrentV3 = null;
        // New keys are always 16 bytes; this buffer goes through removeDeviceKey before being
        // encrypted under each id.
        byte[] deviceKey = new byte[16];

        try {
            Vector values = loadValues(db);
            keyCurrentV1 = (byte[]) values.get(0);
            keyCurrentV3 = (byte[]) values.get(3);

            // a key is already stored, nothing to save
            if ((keyCurrentV1 != null) || (keyCurrentV3 != null)) {
                // The finally block still runs and wipes the two loaded slot arrays.
                return;
            }
            // new key required
            else {

                Vector deviceIds = CryptoProvider.getInstance().listDeviceIds();

                // This exception is not caught below, so it reaches the caller.
                if (deviceIds == null || deviceIds.size() < 3) {
                    throw new DeviceIDInaccessibleException();
                }

                byte[] imei = (byte[]) deviceIds.get(0);
                byte[] altImei = (byte[]) deviceIds.get(1);
                byte[] hwsn = (byte[]) deviceIds.get(2);

                if (imei == null && altImei == null && hwsn == null)
                    throw new DeviceIDInaccessibleException();

                CryptoProvider.getInstance().removeDeviceKey(deviceKey);

                if (imei != null) {
                    keyCurrentV1 = CryptoProvider.getInstance().crypto.encrypt(deviceKey, imei);
                    helper.setBlobFlag(AppSettings.DeviceIdType.IMEI, true);
                }

                // The alternate IMEI only clears the MAC flag; no copy is encrypted under it.
                if (altImei != null) {
                    helper.setBlobFlag(AppSettings.DeviceIdType.MAC, false);
                }

                if (hwsn != null) {
                    keyCurrentV3 = CryptoProvider.getInstance().crypto.encrypt(deviceKey, hwsn);
                    helper.setBlobFlag(AppSettings.DeviceIdType.HWSN, true);
                }
            }
            // set keys
            values.set(0, keyCurrentV1);
            // If both encryptions were skipped or failed, slots 0 and 3 are saved as null and a
            // later call will create a key again.
            values.set(1, null);
            values.set(2, null);
            values.set(3, keyCurrentV3);
            saveValues(db, values);

        } catch (InvalidParameterException | DatabaseException ex) {
        } catch (EncryptFailException ex) {
        } finally {
            // deviceKey itself is left to the buffer's lifetime; only the encrypted copies are
            // wiped here.
            SecureKeyHolder.destroyBytes(keyCurrentV1);
            SecureKeyHolder.destroyBytes(keyCurrentV3);
        }
    }

    @Override
    public byte[] readKey(SQLiteDatabase db) throws DecryptFailException, InvalidParameterException {
        byte[] keyClear = null;
        byte[] deviceKeyEnc = null;
        byte[] deviceKeyEncV3 = null;

        try {
            Vector values = loadValues(db);
            deviceKeyEnc = (byte[]) values.get(0);
            deviceKeyEncV3 = (byte[]) values.get(3);
            Vector deviceIds = CryptoProvider.getInstance().listDeviceIds();

            // The message travels through the DeviceIDInaccessibleException catch below and is
            // rethrown as a DecryptFailException with the same text.
            if (deviceIds == null || deviceIds.size() < 3) {
                throw new DeviceIDInaccessibleException("1005");
            }

            byte[] imei = (byte[]) deviceIds.get(0);
            byte[] altImei = (byte[]) deviceIds.get(1);
            byte[] hwsn = (byte[]) deviceIds.get(2);

            // generate new key if needed
            if (deviceKeyEnc == null && deviceKeyEncV3 == null) {
                // The new key is returned even when neither IMEI nor serial is present; then both
                // slots are saved as null and the next call creates yet another key.
                keyClear = new byte[16];
                CryptoProvider.getInstance().removeDeviceKey(keyClear);
                if (imei != null) {
                    deviceKeyEnc = CryptoProvider.getInstance().crypto.encrypt(keyClear, imei);
                    helper.setBlobFlag(AppSettings.DeviceIdType.IMEI, true);
                }

                if (altImei != null) {
                    helper.setBlobFlag(AppSettings.DeviceIdType.MAC, false);
                }

                if (hwsn != null) {
                    deviceKeyEncV3 = CryptoProvider.getInstance().crypto.encrypt(keyClear, hwsn);
                    helper.setBlobFlag(AppSettings.DeviceIdType.HWSN, true);
                }

                values.set(0, deviceKeyEnc);
                values.set(1, null);
                values.set(2, null);
                values.set(3, deviceKeyEncV3);
                saveValues(db, values);
            } else {

                if (keyClear == null && deviceKeyEnc != null) {
                    if (imei != null) {
                        // try decrypting with the IMEI
                        try {
                            // An IMEI failure is not fatal; the serial copy is tried next.
                            keyClear = CryptoProvider.getInstance().crypto.decrypt(deviceKeyEnc, imei);
                        } catch (DecryptFailException ex) {
                            keyClear = null;
                        }
                    }
                }

                byte[] keyClearV3 = null;
                // if unable to retrieve the key using the IMEI, try the HWSN
                if (keyClear == null && deviceKeyEncV3 != null) {
                    if (hwsn != null) {
                        try {
                            // Unlike the IMEI case, a serial failure ends the call; with no serial
                            // number keyClearV3 simply stays null.
                            keyClearV3 = CryptoProvider.getInstance().crypto.decrypt(deviceKeyEncV3, hwsn);
                        } catch (DecryptFailException ex) {
                            throw new DeviceIDInaccessibleException("1003");
                        }
                    }
                }

                // an empty key counts as missing
                if (keyClear == null || keyClear.length <= 0) {
                    // The serial is tried only when the IMEI step left keyClear null. Example: the
                    // IMEI decrypt returns an empty array, so the serial is never tried,
                    // keyClearV3 stays null, keyClear becomes null and the call fails with the
                    // next throw.
                    if (keyClearV3 != null && keyClearV3.length > 0) {
                        keyClear = keyClearV3;
                    } else {
                        keyClear = null;
                    }
                }

                if (keyClear == null) {
                    throw new DeviceIDInaccessibleException("1001");
                }

                // try update keys
                if (deviceKeyEncV3 == null && hwsn != null) {
                    deviceKeyEncV3 = CryptoProvider.getInstance().crypto.encrypt(keyClear, hwsn);
                    helper.setBlobFlag(AppSettings.DeviceIdType.HWSN, true);
                }
                values.set(0, deviceKeyEnc);
                values.set(1, null);
                values.set(2, null);
                values.set(3, deviceKeyEncV3);
                saveValues(db, values);
            }
        } catch (DatabaseException ex) {
            // Database failures become "2003" and encryption failures "2001", so callers only ever
            // see DecryptFailException or InvalidParameterException.
            throw new DecryptFailException("2003");
        } catch (DeviceIDInaccessibleException ex) {
            throw new DecryptFailException(ex.getMessage());
        } catch (EncryptFailException ex) {
            throw new DecryptFailException("2001");
        } finally {
            // The blobs are wiped after saveValues has used them; keyClear is returned unwiped and
            // the caller must destroy it.
            SecureKeyHolder.destroyBytes(deviceKeyEnc);
            SecureKeyHolder.destroyBytes(deviceKeyEncV3);
        }

        return keyClear;
    }


}
