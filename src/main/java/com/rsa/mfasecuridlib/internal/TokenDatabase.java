/*
 * Converts between Token objects and database rows, encrypting the seed and device-binding data on
 * the way in and decrypting them on the way out with a key fetched from keyProvider. Writing fills
 * ContentValues and stores an HMAC-SHA256, keyed with that same cached key, over the serialized
 * token metadata followed by the encrypted seed. Reading rebuilds the Token, recomputes that HMAC
 * and throws DecryptFailException when it differs from the stored one. The readers expect a cursor
 * already positioned on a row whose columns come in the fixed order convertRowSetToToken reads.
 * Each method fetches its own copy of the cached key and clears it once its crypto steps are done.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;

import java.util.Arrays;
import java.util.Vector;

/**
 * Token database row implementation
 */
public class TokenDatabase {

    /**
     * Tag passed to every SecurIdHelper log call in this class.
     */
    public static final String tag = "com.rsa.mfasecuridlib.internal.ya";
    /**
     * Supplies the key used both to encrypt the seed and binding data and as the HMAC key.
     */
    public KeyManager3 keyProvider;

    /**
     * Constructor
     *
     * @param context     the context
     * @param keyProvider the key provider module
     * @throws InvalidParameterException invalid parameter exception
     */
    public TokenDatabase(Context context, KeyManager3 keyProvider) throws InvalidParameterException {
        SecurIdHelper.logVerbose(tag, "TokenMapper", "start");

        // The context is only checked for null and is not kept; keyProvider is stored unchecked,
        // so a null provider fails later at the first getCachedKey call.
        if (context == null) {
            throw new InvalidParameterException();
        }
        this.keyProvider = keyProvider;
    }

    /**
     * Converts a row into a Token object
     *
     * @param cursor result row set
     * @return token object created from row
     * @throws InvalidParameterException
     * @throws EncryptFailException
     * @throws DecryptFailException
     * @throws CryptoInitializationException
     */
    public final Token convertRowSetToToken(Cursor cursor)
            throws CryptoInitializationException, DecryptFailException, EncryptFailException,
            InvalidParameterException {
        SecurIdHelper.logVerbose(tag, "convertRowSetToToken", "start");

        // The cursor must sit on a row: an empty result, or a cursor before the first or after the
        // last row, is rejected before any column is read.
        if (cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            throw new InvalidParameterException();
        }

        // Columns are read by fixed position: 0 serial number, 1 nickname, 2 expiration, 3 type, 4
        // interval, 5 length, 6 encrypted seed, 7 txCount, 8 device binding, 9 algorithm, 10
        // birthDate, 11 maxTxCount, 12 mode, 13 lastTxTime, 14 compliance, 15 disabled, 16 record
        // hash; the query must select them in that order.
        String nickname = cursor.isNull(1) ? null : cursor.getString(1);
        String serialnumber = cursor.isNull(0) ? null : cursor.getString(0);

        // Null numeric columns become 0 here, while algorithm, maxTxCount and mode below fall back
        // to -1.
        long expirationDate = cursor.isNull(2) ? 0 : cursor.getLong(2);

        int type = cursor.isNull(3) ? 0 : cursor.getInt(3);

        int interval = cursor.isNull(4) ? 0 : cursor.getInt(4);

        int length = cursor.isNull(5) ? 0 : cursor.getInt(5);

        // decrypt seed
        byte[] seed = null;
        SecureKeyHolder sb = null;

        byte[] cachedKey = keyProvider.getCachedKey();
        // seed keeps the blob exactly as stored, still encrypted, because the record hash is
        // computed over this wrapped form; only the decrypted copy goes into the SecureKeyHolder.
        if (!cursor.isNull(6)) {
            seed = cursor.getBlob(6);
            byte[] unwrappedSeed = CryptoProvider.getInstance().crypto.decrypt(seed, cachedKey);
            sb = new SecureKeyHolder(unwrappedSeed);
        }

        int txCount = cursor.isNull(7) ? 0 : cursor.getInt(7);

        // decrypt deviceBinding
        byte[] deviceBindingBytes;
        String deviceBindingData = null;

        if (!cursor.isNull(8)) {
            deviceBindingData = cursor.getString(8);
            SecurIdHelper.logVerboseWithDetails(tag, "convertRowSetToToken", "before deviceBindingData = ", deviceBindingData);

            // An empty stored string passes through unchanged, matching tokenToDatabaseContent,
            // which never encrypts empty binding text.
            if ((deviceBindingData != null) && (deviceBindingData.length() > 0)) {

                try {
                    // decrypt deviceBindingData
                    deviceBindingBytes = Base64Codec.decodeBase64(deviceBindingData);
                    deviceBindingBytes = CryptoProvider.getInstance().crypto.decrypt(deviceBindingBytes, cachedKey);
                    deviceBindingData = SecurIdHelper.bytesToUtf8String(deviceBindingBytes);
                } catch (DecryptFailException e) {
                    // The failure is only logged; deviceBindingData then keeps the stored Base64
                    // text and the token is built with it.
                    SecurIdHelper.logErrorWithCause(tag, "DecryptFailException", e);
                }
            }

            SecurIdHelper.logVerboseWithDetails(tag, "convertRowSetToToken", "after deviceBindingData = ", deviceBindingData);
        }
        // The key copy is cleared once both the seed and the binding are decrypted;
        // computeTokenRecordHash fetches its own copy.
        SecureKeyHolder.clearBytes(cachedKey);

        byte[] tokenRecordHash = null;
        if (!cursor.isNull(16)) {
            tokenRecordHash = cursor.getBlob(16);
        }

        // -1 marks a missing algorithm, maxTxCount or mode, unlike the 0 used for the other
        // numeric columns.
        int algorithm = cursor.isNull(9) ? -1 : cursor.getInt(9);
        int maxTxCount = cursor.isNull(11) ? -1 : cursor.getInt(11);
        int mode = cursor.isNull(12) ? -1 : cursor.getInt(12);
        long birthDate = cursor.isNull(10) ? 0 : cursor.getLong(10);
        long lastTxTime = cursor.isNull(13) ? 0 : cursor.getLong(13);
        int deviceCompliance = cursor.isNull(14) ? 0 : cursor.getInt(14);
        int tokenDisabled = cursor.isNull(15) ? 0 : cursor.getInt(15);

        // create Token
        Token newToken = new Token(sb, nickname, serialnumber, birthDate, expirationDate, length, interval,
                txCount, type, deviceBindingData, algorithm, maxTxCount, mode, lastTxTime, deviceCompliance,
                tokenDisabled);

        // compute accumulator for record entity
        byte[] computedTokenRecordHash = computeTokenRecordHash(newToken, seed);

        // seed holds the stored ciphertext, not the plain seed; it is wiped once the hash no
        // longer needs it.
        SecureKeyHolder.destroyBytes(seed);

        SecurIdHelper.logVerboseWithDetails(tag, "convertRowSetToToken", "storedHash = ", tokenRecordHash == null ? null : Base64.encodeToString(tokenRecordHash, Base64.NO_WRAP));
        SecurIdHelper.logVerboseWithDetails(tag, "convertRowSetToToken", "computedHash = ", Base64.encodeToString(computedTokenRecordHash, Base64.NO_WRAP));

        // check accumulator
        if (!Arrays.equals(tokenRecordHash, computedTokenRecordHash)) {
            // Arrays.equals is false when the hash column was NULL, so a row without a stored hash
            // is rejected like a row whose metadata or seed changed after writing.
            SecurIdHelper.logWarn(tag, "convertRowSetToToken", "hash is different");
            throw new DecryptFailException();
        }
        SecurIdHelper.logVerbose(tag, "convertRowSetToToken", "end");
        //  return the newly created Token object
        return newToken;
    }

    /**
     * Converts a Token object into content values for DB storage
     *
     * @param token token object to convert
     * @throws InvalidParameterException invalid parameter exception
     * @throws EncryptFailException
     * @throws DecryptFailException
     * @throws CryptoInitializationException
     */
    public void tokenToDatabaseContent(Token token, ContentValues cv)
            throws CryptoInitializationException, DecryptFailException, EncryptFailException,
            InvalidParameterException {
        SecurIdHelper.logVerbose(tag, "tokenToDatabaseContent", "start");
        // Keys are column names; ROOTSEED, DEVICEBINDINGDATA and TOKENHASH hold encrypted or
        // derived values, the rest come straight from the token metadata.
        cv.put("SERIALNUMBER", token.metadata.getSerialNumber());
        cv.put("NICKNAME", token.metadata.getNickname());
        cv.put("EXPIRATIONDATE", token.metadata.getExpirationDate());
        cv.put("PINTYPE", token.metadata.getType());
        cv.put("PRNPERIOD", token.metadata.getInterval());
        cv.put("PRNLENGTH", token.metadata.getLength());

        // encrypt seed
        byte[] seed = token.owner.getDecryptedKey();
        byte[] cachedKey = keyProvider.getCachedKey();
        // The plain seed from getDecryptedKey is encrypted with the cached key and then destroyed,
        // so wrappedSeed is the form kept for storage and hashing.
        byte[] wrappedSeed = CryptoProvider.getInstance().crypto.encrypt(seed, cachedKey);
        SecureKeyHolder.destroyBytes(seed);

        // create accumulator for the token record
        byte[] hash = computeTokenRecordHash(token, wrappedSeed);
        // The hash covers the wrapped seed exactly as stored in ROOTSEED, the same blob
        // convertRowSetToToken passes to computeTokenRecordHash when reading.
        cv.put("ROOTSEED", wrappedSeed);

        cv.put("OTPMODE", token.metadata.getMode());

        // encrypt deviceBinding
        String deviceBindingToSave = token.metadata.getDeviceBindingData();
        SecurIdHelper.logVerboseWithDetails(tag, "tokenToDatabaseContent", "before deviceBindingToSave = ", deviceBindingToSave);

        // Only non-empty binding text is encrypted and Base64-encoded; null or empty text is
        // stored as is, and convertRowSetToToken skips decryption for both.
        if ((deviceBindingToSave != null) && (deviceBindingToSave.length() > 0)) {
            byte[] deviceBindingBytes = SecurIdHelper.stringToUtf8Bytes(deviceBindingToSave);
            byte[] bindingDataBytes = CryptoProvider.getInstance().crypto.encrypt(deviceBindingBytes, cachedKey);
            deviceBindingToSave = Base64.encodeToString(bindingDataBytes, Base64.NO_WRAP);
        }

        SecurIdHelper.logVerboseWithDetails(tag, "tokenToDatabaseContent", "after deviceBindingToSave = ", deviceBindingToSave);
        cv.put("DEVICEBINDINGDATA", deviceBindingToSave);
        // The key copy is kept until here because both the seed and the binding encryption use it.
        SecureKeyHolder.clearBytes(cachedKey);

        cv.put("ALGORITHM", token.metadata.getAlgorithm());
        cv.put("MAXTXCOUNT", token.metadata.getMaxTxCount());
        cv.put("SIGNATURECOUNT", token.metadata.getTxCount());
        cv.put("BIRTHDATE", token.metadata.getBirthDate());
        cv.put("LASTTXTIME", token.metadata.getLastTxTime());
        cv.put("DEVICECOMPLIANCE", token.metadata.getDeviceCompliance());
        cv.put("DISABLED", token.metadata.getDisabled());

        // save accumulator for the token record
        SecurIdHelper.logVerboseWithDetails(tag, "tokenToDatabaseContent", "hash = ", Base64.encodeToString(hash, Base64.NO_WRAP));

        // The hash was computed from the in-memory metadata before the binding was encrypted, so
        // reading must rebuild the Token from decrypted values before recomputing it.
        cv.put("TOKENHASH", hash);
        SecurIdHelper.logVerbose(tag, "tokenToDatabaseContent", "end");
    }

    /**
     * Computes the HMAC over the token metadata and the wrapped seed
     *
     * @param tokenRecordHash token whose metadata is hashed
     * @param wrappedSeed     wrapped seed
     * @return the computed record hash
     * @throws InvalidParameterException invalid parameter exception
     * @throws DecryptFailException
     * @throws CryptoInitializationException
     */
    public byte[] computeTokenRecordHash(Token tokenRecordHash, byte[] wrappedSeed)
            throws CryptoInitializationException, DecryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(tag, "computeTokenRecordHash", "start");
        // A null wrapped seed is rejected first; for a row whose seed column is NULL, this is the
        // error convertRowSetToToken ends with.
        if (wrappedSeed == null) {
            throw new InvalidParameterException();
        }

        // create the accumulator
        HashAccumulator accumulator;

        // The cached key is the HMAC key here, the same key that encrypts the seed.
        byte[] cachedKey = keyProvider.getCachedKey();
        try {
            accumulator = new HashAccumulator(cachedKey);
            // Order matters: serialized metadata, then wrapped seed; feeding them in the other
            // order gives a different HMAC, and no stored hash would match.
            accumulator.update(tokenRecordHash.metadata.serialize());
            accumulator.update(wrappedSeed);
            SecureKeyHolder.clearBytes(cachedKey);
            SecurIdHelper.logVerbose(tag, "computeTokenRecordHash", "end");
            return accumulator.doFinal();
        } catch (com.rsa.mfasecuridlib.exception.SerializationException ex) {
            SecurIdHelper.logErrorWithCause(tag, "SerializationException", ex);
            throw new InvalidParameterException();
        } catch (com.rsa.mfasecuridlib.exception.InvalidParameterException ex) {
            SecurIdHelper.logErrorWithCause(tag, "InvalidParameterException", ex);
            throw new InvalidParameterException();
        } catch (com.rsa.mfasecuridlib.exception.CryptoInitializationException ex) {
            SecurIdHelper.logErrorWithCause(tag, "CryptoInitializationException", ex);
            throw new CryptoInitializationException();
        }
    }

    /**
     * Creates a collection of Token from the rows provided
     *
     * @param cursor result entity set
     * @return collection of token object created from rows
     * @throws InvalidParameterException
     * @throws EncryptFailException
     * @throws DecryptFailException
     * @throws CryptoInitializationException
     */
    public Vector<Token> createAllTokensFromDatabase(Cursor cursor)
            throws CryptoInitializationException, DecryptFailException, EncryptFailException,
            InvalidParameterException {
        SecurIdHelper.logVerbose(tag, "createAllTokensFromDatabase", "start");
        // Unlike convertRowSetToToken, this also rejects a null cursor, and it moves the cursor to
        // the first row itself, so any starting position is accepted.
        if (cursor == null || cursor.getCount() == 0) {
            SecurIdHelper.logWarn(tag, "createAllTokensFromDatabase", "data is null");
            throw new InvalidParameterException();
        }

        cursor.moveToFirst();
        Vector<Token> list = new Vector<Token>();
        Token item;

        // Converts one row per pass until moveToNext fails; a row whose decryption or hash check
        // throws ends the loop, and no tokens are returned.
        for (; ; ) {
            item = convertRowSetToToken(cursor);
            list.add(item);
            if (!cursor.moveToNext())
                break;
        }
        SecurIdHelper.logVerbose(tag, "createAllTokensFromDatabase", "end");
        //  return the newly created Token objects
        return list;
    }

    /**
     * Creates a Token object from a DB entity
     *
     * @param cursor result entity set
     * @return token object created from entity set
     * @throws InvalidParameterException
     * @throws EncryptFailException
     * @throws DecryptFailException
     * @throws CryptoInitializationException
     */
    public Token createTokenFromDatabase(Cursor cursor)
            throws CryptoInitializationException, DecryptFailException, EncryptFailException,
            InvalidParameterException {
        SecurIdHelper.logVerbose(tag, "createTokenFromDatabase", "start");

        // The caller must have positioned the cursor; only the current row is converted, and a
        // null cursor is rejected here instead of failing inside convertRowSetToToken.
        if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            SecurIdHelper.logWarn(tag, "createTokenFromDatabase", "data is null");
            throw new InvalidParameterException();
        }

        Token item = convertRowSetToToken(cursor);

        SecurIdHelper.logVerbose(tag, "createTokenFromDatabase", "end");
        return item;

    }
}
