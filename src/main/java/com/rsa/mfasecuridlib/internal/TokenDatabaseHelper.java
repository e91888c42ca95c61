/*
 * Creates, opens and migrates the SQLite database that holds the tokens table and the datas key
 * table, and keeps a keyed hash per token row. SQLiteOpenHelper calls onCreate for a new file, or
 * onUpgrade when the stored version is below 8. onUpgrade runs four stages in order, each in its
 * own transaction: the datas table, the tokens table, the keystore, then a rewrite of every token
 * record. The token table rebuild ends by calling verifyTokens in mode 2, which recomputes every
 * TOKENHASH through computeTokenRecordHash. The hash and keystore steps use the shared keyManager
 * field, which setKeyManager must fill before the database is opened.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.Arrays;
import java.util.Vector;

/**
 * Database helper class. Provides methods for managing database operations such as create, upgrade, etc.
 */
public class TokenDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag passed to every SecurIdHelper logging call in this class.
     */
    public static final String TAG = TokenDatabaseHelper.class.getName();

    /**
     * Shared instance that getInstance creates on its first call. A later call returns it
     * unchanged and ignores the Context passed in.
     */
    public static TokenDatabaseHelper instance = null;
    /**
     * Context kept from construction. onCreate and onUpgrade use it for AppSettings, and the
     * 6-to-7 token data step uses it for record access.
     */
    public Context context;

    /**
     * Source of the master key for hashing and seed decryption, and of the keystore for load, save
     * and setup. onCreate and the datas and keystore upgrade steps skip their keystore work while
     * it is null. The hash methods dereference it without a check.
     */
    public KeyManager3 keyManager = null;

    // If you change the database schema, you must increment the database version and manage the changes in onUpgrade().
    private static final int DATABASE_VERSION = 8;

    // Database tables names
    private static final String DATABASE_TABLE_TOKENS = "tokens";
    /**
     * Table whose blob columns the keystore reads and writes. Versions 2 and 3 have three columns
     * and version 4 onward have four, ending in KEYVALUEHWSN.
     */
    private static final String DATABASE_TABLE_DATAS = "datas";

    /**
     * File name of the database. The constructor passes it and DATABASE_VERSION to
     * SQLiteOpenHelper, which compares the stored version with 8 to decide between onCreate and
     * onUpgrade.
     */
    public static final String DATABASE_NAME = "securidDB";

    /**
     * Passes a null cursor factory so cursors are the platform default. No database is opened
     * here; onCreate and onUpgrade run only when the database is first opened.
     */
    public TokenDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Lazily builds the shared helper. The Context from the first call is the one kept for the
     * life of the instance.
     */
    public static TokenDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TokenDatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Rebuilds the tokens table with the algorithm, birth date and transaction columns added.
     */
    public final void upgradeOld2ToNew3TokenTableSchema(SQLiteDatabase db) {
        // Copies the tokens table into a new table and swaps it in, because the added columns need
        // NOT NULL defaults. The insert lists only the ten original columns, so each copied row
        // takes ALGORITHM 1 and 0 for BIRTHDATE, MAXTXCOUNT, SIGNATURECOUNT and LASTTXTIME. Any
        // failure is logged and rethrown unchanged, so onUpgrade's second transaction rolls back
        // the partial rebuild.
        SecurIdHelper.logVerbose(TAG, "upgradeOld2ToNew3_TokenTableSchema", "start");

        try {
            final String DATABASE_CREATE_TOKENS = "create table " +
                    DATABASE_TABLE_TOKENS +
                    "_temp ( " +
                    "SERIALNUMBER" + " " + "text" + " primary key not null," +
                    "NICKNAME" + " " + "text" + " not null," +
                    "EXPIRATIONDATE" + " " + "text" + " not null," +
                    "PINTYPE" + " " + "integer" + " not null," +
                    "PRNPERIOD" + " " + "integer" + " not null," +
                    "PRNLENGTH" + " " + "integer" + " not null," +
                    "ROOTSEED" + " " + "blob" + " not null," +
                    "OTPMODE" + " " + "integer" + " not null," +
                    "DEVICEBINDINGDATA" + " " + "text" + " not null," +
                    "ALGORITHM" + " " + "integer" + " default " + "1" + " not null," +
                    "BIRTHDATE" + " " + "integer" + " default 0" + " not null," +
                    "MAXTXCOUNT" + " " + "integer" + " default 0" + " not null," +
                    "SIGNATURECOUNT" + " " + "integer" + " default 0" + " not null," +
                    "LASTTXTIME" + " " + "integer" + " default 0" + " not null," +
                    "TOKENHASH" + " " + "blob" + " not null );";
            db.execSQL(DATABASE_CREATE_TOKENS);

            final String DATABASE_INSERT_TOKENS = "insert into " +
                    DATABASE_TABLE_TOKENS +
                    "_temp ( " +
                    "SERIALNUMBER" + ", " +
                    "NICKNAME" + ", " +
                    "EXPIRATIONDATE" + ", " +
                    "PINTYPE" + ", " +
                    "PRNPERIOD" + ", " +
                    "PRNLENGTH" + ", " +
                    "ROOTSEED" + ", " +
                    "OTPMODE" + ", " +
                    "DEVICEBINDINGDATA" + ", " +
                    "TOKENHASH" +
                    " )  select p." + "SERIALNUMBER" + ", p." +
                    "NICKNAME" + ", p." +
                    "EXPIRATIONDATE" + ", p." +
                    "PINTYPE" + ", p." +
                    "PRNPERIOD" + ", p." +
                    "PRNLENGTH" + ", p." +
                    "ROOTSEED" + ", p." +
                    "OTPMODE" + ", p." +
                    "DEVICEBINDINGDATA" + ", p." +
                    "TOKENHASH" + " from " +
                    DATABASE_TABLE_TOKENS + " p;";
            db.execSQL(DATABASE_INSERT_TOKENS);

            // The old table is dropped only after the insert has copied every row, and the rename
            // then gives the new table the original name that all queries use.
            db.execSQL("drop table " + DATABASE_TABLE_TOKENS + ";");
            db.execSQL("alter table " + DATABASE_TABLE_TOKENS + "_temp rename to " + DATABASE_TABLE_TOKENS + ";");
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "upgradeOld2ToNew3_TokenTableSchema", e);
            throw e;
        }
    }

    /**
     * Checks (mode 1) or recomputes and stores (mode 2) the hash of every token in the database.
     */
    public void verifyTokens(SQLiteDatabase db, int dbMode) throws DatabaseException {
        // Walks every token row and applies mode 1 (compare the stored hash) or mode 2 (recompute
        // and write it). An empty table returns with no error. The first row that yields false or
        // throws ends the walk with DatabaseException, and later rows are not visited. Example:
        // with three rows where row 2 fails in mode 2, row 1's new hash has already been written,
        // row 3 is skipped and the exception leaves the caller's transaction to roll back. Any
        // mode other than 1 or 2 leaves the flag false, so a non-empty table throws.
        SecurIdHelper.logVerbose(TAG, "testDb", "start mode= " + dbMode);
        boolean tokensVaild = false;
        Cursor c = null;
        try {
            // Passing null for the column list selects every column in table order, which is what
            // the fixed column indices in isRecordHashValid and updateHash rely on.
            c = db.query(DATABASE_TABLE_TOKENS, null, null, null, null, null, null);
            if (c == null) {
                throw new DatabaseException();
            }

            int ntokens = c.getCount();
            if (ntokens <= 0) {
                return;
            }
            // The loop condition tests the flag before moveToNext, so the cursor does not advance
            // past a failed row.
            c.moveToFirst();
            do {
                try {
                    tokensVaild = false;
                    if (1 == dbMode) // verify the stored hash
                    {
                        tokensVaild = isRecordHashValid(c, db);
                    }
                    if (2 == dbMode) // recompute and store the hash
                    {
                        tokensVaild = updateHash(db, c);
                    }
                } catch (Exception e) {
                    // a failing row leaves tokensVaild false and stops the loop
                }
            } while (tokensVaild && c.moveToNext());
            // This test is reached only after the last row or a failed row. It is false only when
            // the row that ended the loop failed.
            if (!tokensVaild) {
                throw new DatabaseException();
            }
        } catch (SQLException e) {
            SecurIdHelper.logErrorWithCause(TAG, "SQLException", e);
            throw new DatabaseException();
        } finally {
            // The finally block closes the cursor on the empty-table return, on success and on
            // every thrown path.
            if (c != null && c.isClosed() == false) {
                c.close();
            }
        }
    }

    /**
     * onCreate and onUpgrade read keyManager when they run, so it has to be set before the
     * database is first opened for their keystore steps to happen.
     */
    public void setKeyManager(KeyManager3 newKeyManager) {
        keyManager = newKeyManager;
    }

    /**
     * Rebuilds a Token from the current cursor row and reports whether its stored TOKENHASH
     * matches a fresh version-0 hash. It returns false when the cursor is not on a row, when the
     * hashes differ, or when any step throws. The indices follow the current column order: 0
     * SERIALNUMBER through 8 DEVICEBINDINGDATA, then 9 to 15 for the later columns and 16
     * TOKENHASH.
     */
    public final boolean isRecordHashValid(Cursor c, SQLiteDatabase db) {
        byte[] rootseed = null;
        if (c.getCount() == 0 || c.isBeforeFirst() || c.isAfterLast()) {
            return false;
        }

        try {
            String nickname = null, serialNumber = null, deviceBindingData = null;
            SecureKeyHolder seed = null;
            long expiryDate = 0, initialTime = 0;
            int otpMode = 0, pinType = 0, prnLength = 0, prnPeriod = 0;

            if (!c.isNull(1)) {
                nickname = c.getString(1);
            }

            if (!c.isNull(0)) {
                serialNumber = c.getString(0);
            }

            if (!c.isNull(2)) {
                expiryDate = c.getLong(2);
            }

            if (!c.isNull(3)) {
                pinType = c.getInt(3);
            }

            if (!c.isNull(4)) {
                prnPeriod = c.getInt(4);
            }

            if (!c.isNull(5)) {
                prnLength = c.getInt(5);
            }

            // The stored seed is encrypted. It is decrypted with the keystore's master key for the
            // Token, while the encrypted blob itself is what goes into the hash.
            if (!c.isNull(6)) {
                rootseed = c.getBlob(6);
                byte[] masterKey = keyManager.createKeystore().readKey(db);
                seed = new SecureKeyHolder(CryptoProvider.getInstance().crypto.decrypt(rootseed, masterKey));
            }

            if (!c.isNull(7)) {
                otpMode = c.getInt(7);
            }

            if (!c.isNull(8)) {
                deviceBindingData = c.getString(8);
            }
            byte[] hash = null;
            if (!c.isNull(16)) {
                hash = c.getBlob(16);
            }

            // Birth date, algorithm and transaction fields are fixed at 0, 1, 0, 0 and 0 here
            // rather than read from the row. The version-0 hash covers only the data from
            // TokenMetadata.serialize.
            Token token = new Token(seed, nickname, serialNumber, initialTime,
                    expiryDate, prnLength, prnPeriod, otpMode, pinType, deviceBindingData, 1, 0, 0, 0L);

            byte[] calculatedTokenHash = computeTokenRecordHash(token, rootseed, 0, db);
            // Wipes the encrypted seed copy once the hash is computed. The catch below wipes it
            // too, so it is cleared on every path after it is read.
            SecureKeyHolder.destroyBytes(rootseed);

            // Arrays.equals returns false when the column was NULL and hash stayed null, because
            // computeTokenRecordHash never returns null.
            if (!Arrays.equals(hash, calculatedTokenHash)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            SecureKeyHolder.destroyBytes(rootseed);
            return false;
        }
    }

    /**
     * Rebuilds the Token for the current row, including the algorithm, birth date and transaction
     * columns, and writes a new TOKENHASH for that serial number. It throws
     * InvalidParameterException when the cursor is not on a row. Decrypt, encrypt and hash
     * failures propagate to verifyTokens, which treats them as a failed row. It returns true
     * whenever it completes, even if the update matched no row.
     */
    public boolean updateHash(SQLiteDatabase db, Cursor c) throws CryptoInitializationException, DecryptFailException, DeserializationException, EncryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "updateHash", "start");

        if (c.getCount() == 0 || c.isBeforeFirst() || c.isAfterLast()) {
            SecurIdHelper.logWarn(TAG, "convertRowSetToToken", "data is null");
            throw new InvalidParameterException();
        }

        String nickname = null, serialNumber = null, deviceBindingData = null;

        long expiryDate = 0;
        int otpMode = 0, pinType = 0, prnLength = 0, prnPeriod = 0;
        SecureKeyHolder seed = null;

        if (!c.isNull(1)) {
            nickname = c.getString(1);
        }

        if (!c.isNull(0)) {
            serialNumber = c.getString(0);
        }

        if (!c.isNull(2)) {
            expiryDate = c.getLong(2);
        }

        if (!c.isNull(3)) {
            pinType = c.getInt(3);
        }

        if (!c.isNull(4)) {
            prnPeriod = c.getInt(4);
        }

        if (!c.isNull(5)) {
            prnLength = c.getInt(5);
        }

        // The master key is read before the seed column so the decrypt below can use it. The
        // keystore is read again for the encryption and once more inside computeTokenRecordHash.
        byte[] masterKey = keyManager.createKeystore().readKey(db);

        byte[] rootseed = null;

        if (!c.isNull(6)) {
            rootseed = c.getBlob(6);
            seed = new SecureKeyHolder(CryptoProvider.getInstance().crypto.decrypt(rootseed, masterKey));
        }

        if (!c.isNull(7)) {
            otpMode = c.getInt(7);
        }

        if (!c.isNull(8)) {
            deviceBindingData = c.getString(8);
        }

        if (!c.isNull(16)) {
            c.getBlob(16);
        }

        // Defaults used when a column is NULL. In particular algorithmId stays -1, unlike the
        // table default of 1.
        int algorithmId = -1;
        int maxTxCount = 0;
        int signCount = 0;
        long lastTxTime = 0l;
        long birthDate = 0l;

        if (!c.isNull(9)) {
            algorithmId = c.getInt(9);
        }

        if (!c.isNull(11)) {
            maxTxCount = c.getInt(11);
        }
        if (!c.isNull(12)) {
            signCount = c.getInt(12);
        }

        if (!c.isNull(10)) {
            birthDate = c.getLong(10);
        }

        if (!c.isNull(13)) {
            lastTxTime = c.getLong(13);
        }

        // Uses the 16-argument Token constructor with the last two arguments 0. Its birth date
        // comes from column 10, while isRecordHashValid passes 0.
        Token token = new Token(seed, nickname, serialNumber, birthDate,
                expiryDate, prnLength, prnPeriod, otpMode, pinType, deviceBindingData, algorithmId, maxTxCount, signCount, lastTxTime, 0, 0);
        SecureKeyHolder.destroyBytes(rootseed);

        String whereClause = "SERIALNUMBER" + "=?";
        // The value hashed with the metadata is token.owner's bytes encrypted under the master
        // key, not the stored ROOTSEED blob. The plain bytes are wiped right after encryption.
        byte[] key = token.owner.getBytes();
        byte[] encryptedKey = CryptoProvider.getInstance().crypto.encrypt(key, keyManager.createKeystore().readKey(db));
        SecureKeyHolder.destroyBytes(key);
        byte[] tokenHash = computeTokenRecordHash(token, encryptedKey, 0, db);
        ContentValues args = new ContentValues();
        args.put("TOKENHASH", tokenHash);
        // Matches the row by the serial number from the rebuilt metadata, which came from column 0
        // of the same row.
        db.update(DATABASE_TABLE_TOKENS, args, whereClause,
                new String[]{token.metadata.getSerialNumber().toString()});

        return true;
    }

    /**
     * Produces a keyed hash of the token's serialized metadata followed by the given blob. The key
     * comes from the keystore on every call. Version 0 hashes TokenMetadata.serialize. Any other
     * value hashes the serializeV2 form after it passes through TokenMetadata2. A null blob throws
     * InvalidParameterException before the keystore is read.
     */
    public final byte[] computeTokenRecordHash(Token token, byte[] encryptedKey, int version, SQLiteDatabase db) throws CryptoInitializationException, DecryptFailException, DeserializationException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "computeTokenRecordHash", "start");
        if (encryptedKey == null) {
            throw new InvalidParameterException();
        }

        try {
            TokenMetadata metadata = token.metadata;

            HashAccumulator hashAccumulator = null;

            if (version == 0) {
                hashAccumulator = new HashAccumulator(keyManager.createKeystore().readKey(db));
                hashAccumulator.update(metadata.serialize());
            } else {
                hashAccumulator = new HashAccumulator(keyManager.createKeystore().readKey(db));
                TokenMetadata2 metadata2 = new TokenMetadata2(metadata.serializeV2());
                hashAccumulator.update(metadata2.serialize());
            }
            // The blob is appended after the metadata. Changing either the content or the order
            // changes every hash, which would make all stored TOKENHASH values fail in
            // isRecordHashValid.
            hashAccumulator.update(encryptedKey);

            return hashAccumulator.doFinal();
        } catch (com.rsa.mfasecuridlib.exception.SerializationException | com.rsa.securidlib.exceptions.SerializationException e) {
            SecurIdHelper.logErrorWithCause(TAG, "SerializationException", e);
            throw new InvalidParameterException();
        } catch (com.rsa.securidlib.exceptions.DeserializationException e) {
            SecurIdHelper.logErrorWithCause(TAG, "DeserializationException", e);
            throw new DeserializationException();
        } catch (com.rsa.mfasecuridlib.exception.InvalidParameterException e) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidParameterException", e);
            throw new InvalidParameterException();
        } catch (com.rsa.mfasecuridlib.exception.CryptoInitializationException e) {
            SecurIdHelper.logErrorWithCause(TAG, "CryptoInitializationException", e);
            throw new CryptoInitializationException();
        }
    }

    /**
     * Adds the KEYVALUEHWSN column to datas by copying the three existing columns plus a NULL into
     * a temporary table, then recreating datas with four columns and copying the rows back.
     * Because the new column is filled with NULL for every row, the keystore load that follows
     * sees the old three key values unchanged. Keystore exceptions are logged and not rethrown, so
     * the schema change still commits.
     */
    public final void upgradeOld3ToNew4DataTableSchema(SQLiteDatabase db) {
        SecurIdHelper.logVerbose(TAG, "upgradeOld3ToNew4_DataTableSchema", "start");
        db.execSQL("create temporary table " +
                DATABASE_TABLE_DATAS +
                "_temp(" +
                "KEYVALUEIMEI" +
                " " +
                "blob" +
                " null, " +
                "KEYVALUEMAC" +
                " " +
                "blob" +
                " null, " +
                "KEYVALUEALTIMEI" +
                " " +
                "blob" +
                " null, " +
                "KEYVALUEHWSN" +
                " " +
                "blob" +
                " null);");

        // The table is not altered in place because the copy goes through the temporary table. The
        // literal null fills KEYVALUEHWSN for every existing row.
        db.execSQL("insert into " +
                DATABASE_TABLE_DATAS + "_temp select " +
                "KEYVALUEIMEI" + "," +
                "KEYVALUEMAC" + "," +
                "KEYVALUEALTIMEI" + ",null from " +
                DATABASE_TABLE_DATAS +
                ";");
        db.execSQL("drop table " +
                DATABASE_TABLE_DATAS +
                ";");
        db.execSQL("create table " +
                DATABASE_TABLE_DATAS + "(" +
                "KEYVALUEIMEI" +
                " " +
                "blob" +
                " null, " +
                "KEYVALUEMAC" +
                " " +
                "blob" +
                " null, " +
                "KEYVALUEALTIMEI" +
                " " +
                "blob" +
                " null, " +
                "KEYVALUEHWSN" +
                " " +
                "blob" +
                " null);");
        db.execSQL("insert into " +
                DATABASE_TABLE_DATAS + " select " +
                "KEYVALUEIMEI" + "," +
                "KEYVALUEMAC" + "," +
                "KEYVALUEALTIMEI" + "," +
                "KEYVALUEHWSN" + " from " +
                DATABASE_TABLE_DATAS + "_temp;");
        db.execSQL("drop table " +
                DATABASE_TABLE_DATAS + "_temp;");
        // load runs only after the four-column table exists, so the keystore reads the new layout.
        if (keyManager != null) {
            try {
                SecurIdHelper.logVerbose(KeyManager3.TAG, "updateKeyOld3ToNew4", "start");
                keyManager.createKeystore().load(db);
            } catch (DeviceIDInaccessibleException e) {
                SecurIdHelper.logErrorWithCause(TAG, "DeviceIDInaccessibleException", e);
            } catch (SecurIDLibException e) {
                SecurIdHelper.logErrorWithCause(TAG, "SecurIDLibException", e);
            }
        }
    }

    /**
     * Logs only. It takes no database, performs no schema change for tokens between versions 3 and
     * 4, and the second onUpgrade stage falls through it.
     */
    public final void upgradeOld3ToNew4TokenTableSchema() {
        SecurIdHelper.logVerbose(TAG, "upgradeOld3ToNew4_TokenTableSchema", "start");
    }

    public final void upgradeOld5ToNew6TokenTableSchema(SQLiteDatabase db) {
        // Adds DEVICECOMPLIANCE and DISABLED (both default 0) through the same copy, drop and
        // rename sequence, copying the other fifteen columns by name. verifyTokens then rewrites
        // every hash against the new 17-column layout. Any failure, including a DatabaseException
        // from verifyTokens, is wrapped in RuntimeException so onUpgrade's second transaction
        // rolls back.
        SecurIdHelper.logVerbose(TAG, "upgradeOld5ToNew6_TokenTableSchema", "start");

        try {
            final String DATABASE_CREATE_TOKENS = "create table " +
                    DATABASE_TABLE_TOKENS +
                    "_temp ( " +
                    "SERIALNUMBER" + " " + "text" + " primary key not null," +
                    "NICKNAME" + " " + "text" + " not null," +
                    "EXPIRATIONDATE" + " " + "text" + " not null," +
                    "PINTYPE" + " " + "integer" + " not null," +
                    "PRNPERIOD" + " " + "integer" + " not null," +
                    "PRNLENGTH" + " " + "integer" + " not null," +
                    "ROOTSEED" + " " + "blob" + " not null," +
                    "OTPMODE" + " " + "integer" + " not null," +
                    "DEVICEBINDINGDATA" + " " + "text" + " not null," +
                    "ALGORITHM" + " " + "integer" + " default " + "1" + " not null," +
                    "BIRTHDATE" + " " + "integer" + " default 0" + " not null," +
                    "MAXTXCOUNT" + " " + "integer" + " default 0" + " not null," +
                    "SIGNATURECOUNT" + " " + "integer" + " default 0" + " not null," +
                    "LASTTXTIME" + " " + "integer" + " default 0" + " not null," +
                    "DEVICECOMPLIANCE" + " " + "integer" + " default 0" + " not null," +
                    "DISABLED" + " " + "integer" + " default 0" + " not null," +
                    "TOKENHASH" + " " + "blob" + " not null );";
            db.execSQL(DATABASE_CREATE_TOKENS);

            final String DATABASE_INSERT_TOKENS = "insert into " +
                    DATABASE_TABLE_TOKENS +
                    "_temp ( " +
                    "SERIALNUMBER" + ", " +
                    "NICKNAME" + ", " +
                    "EXPIRATIONDATE" + ", " +
                    "PINTYPE" + ", " +
                    "PRNPERIOD" + ", " +
                    "PRNLENGTH" + ", " +
                    "ROOTSEED" + ", " +
                    "OTPMODE" + ", " +
                    "DEVICEBINDINGDATA" + ", " +
                    "ALGORITHM" + ", " +
                    "BIRTHDATE" + ", " +
                    "MAXTXCOUNT" + ", " +
                    "SIGNATURECOUNT" + ", " +
                    "LASTTXTIME" + ", " +
                    "TOKENHASH" +
                    " )  select p." + "SERIALNUMBER" + ", p." +
                    "NICKNAME" + ", p." +
                    "EXPIRATIONDATE" + ", p." +
                    "PINTYPE" + ", p." +
                    "PRNPERIOD" + ", p." +
                    "PRNLENGTH" + ", p." +
                    "ROOTSEED" + ", p." +
                    "OTPMODE" + ", p." +
                    "DEVICEBINDINGDATA" + ", p." +
                    "ALGORITHM" + ", p." +
                    "BIRTHDATE" + ", p." +
                    "MAXTXCOUNT" + ", p." +
                    "SIGNATURECOUNT" + ", p." +
                    "LASTTXTIME" + ", p." +
                    "TOKENHASH" + " from " +
                    DATABASE_TABLE_TOKENS + " p;";
            db.execSQL(DATABASE_INSERT_TOKENS);

            db.execSQL("drop table " + DATABASE_TABLE_TOKENS + ";");
            db.execSQL("alter table " + DATABASE_TABLE_TOKENS + "_temp rename to " + DATABASE_TABLE_TOKENS + ";");

            // This call must follow the rename. updateHash reads TOKENHASH at index 16, which
            // holds only once the two new columns sit before it.
            verifyTokens(db, 2); // update hash for token in old version
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "upgradeOld5ToNew6_TokenTableSchema", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Rewrites every token record through TokenRecordStore with a cached key. A token whose record
     * is not found is logged and skipped. Any other failure is wrapped in RuntimeException so
     * onUpgrade's fourth transaction rolls back. The cached key is cleared in the finally block on
     * success and failure alike.
     */
    public final void upgradeOld6ToNew7TokenData(SQLiteDatabase db) {
        SecurIdHelper.logVerbose(TAG, "upgradeOld6ToNew7_TokenData", "start");

        try {
            // The cached key is set up before any record is read, since reading and updating
            // records follow it.
            KeyManager3.initCachedKey(context, db);
            Vector<Token> dataTokens = null;
            dataTokens = TokenRecordStore.readAllRecords(keyManager, context, db);
            // upgrade token to latest version
            SecurIdHelper.logVerbose(TAG, "upgradeOld6ToNew7_TokenData", "get all records");
            for (Token t : dataTokens) {
                try {
                    SecurIdHelper.logVerbose(TAG, "upgradeOld6ToNew7_TokenData", "updating records" + t.metadata.getSerialNumber());
                    TokenRecordStore.updateTokenRecord(keyManager, context, t.metadata.getSerialNumber(), t, db);
                } catch (TokenNotFoundException ex) {
                    SecurIdHelper.logErrorWithCause(TAG, "TokenNotFoundException", ex);
                }
            }
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "Exception", e);
            throw new RuntimeException(e);
        } finally {
            KeyManager3.clearCachedKey();
        }
    }

    /**
     * Reloads the keystore from the datas table when keyManager is set. A SecurIDLibException is
     * logged and printed, not rethrown, so the third onUpgrade transaction still commits.
     */
    public final void upgradeOld6ToNew7DataKeyStore(SQLiteDatabase db) {
        SecurIdHelper.logVerbose(TAG, "upgradeOld6ToNew7_DataKeyStore", "start");
        if (keyManager != null) {
            SecurIdHelper.logVerbose(KeyManager3.TAG, "updateToHWKeystore", "start");
            int sdkVersion = Build.VERSION.SDK_INT;
            try {
                SecurIdHelper.logVerbose(KeyManager3.TAG, "updateToHWKeystore", "processing");
                keyManager.createKeystore().load(db);
            } catch (SecurIDLibException e) {
                SecurIdHelper.logErrorWithCause(KeyManager3.TAG, "SecurIDLibException", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only for a new database file. It records the current settings (PBKDF biometric key
     * algorithm, keystore version 1, device ID version 1), the same values onUpgrade gives an
     * oldVersion of 8 or more. It then creates both tables at the latest layout.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        SecurIdHelper.logVerbose(TAG, "onCreate", "start");
        AppSettings.getInstance(context).setBiometricKeyAlg("PBKDF");
        AppSettings.getInstance(context).setKeystoreVersion(1);
        AppSettings.getInstance(context).setDeviceIdVersion(1);
        // Unlike the upgrade rebuilds, these columns have no defaults, so every insert into the
        // new table must supply all seventeen values.
        final String DATABASE_CREATE_TOKENS = "create table " +
                DATABASE_TABLE_TOKENS +
                " (" +
                "SERIALNUMBER" + " " + "text" + " primary key not null," +
                "NICKNAME" + " " + "text" + " not null," +
                "EXPIRATIONDATE" + " " + "text" + " not null," +
                "PINTYPE" + " " + "integer" + " not null," +
                "PRNPERIOD" + " " + "integer" + " not null," +
                "PRNLENGTH" + " " + "integer" + " not null," +
                "ROOTSEED" + " " + "blob" + " not null," +
                "OTPMODE" + " " + "integer" + " not null," +
                "DEVICEBINDINGDATA" + " " + "text" + " not null," +
                "ALGORITHM" + " " + "integer" + " not null," +
                "BIRTHDATE" + " " + "integer" + " not null," +
                "MAXTXCOUNT" + " " + "integer" + " not null," +
                "SIGNATURECOUNT" + " " + "integer" + " not null," +
                "LASTTXTIME" + " " + "integer" + " not null," +
                "DEVICECOMPLIANCE" + " " + "integer" + " not null," +
                "DISABLED" + " " + "integer" + " not null," +
                "TOKENHASH" + " " + "blob" + " not null);";
        db.execSQL(DATABASE_CREATE_TOKENS);

        final String DATABASE_CREATE_DATAS = "create table " +
                DATABASE_TABLE_DATAS +
                " (" +
                "KEYVALUEIMEI" +
                " " +
                "blob" +
                "  null," +
                "KEYVALUEMAC" +
                " " +
                "blob" +
                "  null," +
                "KEYVALUEALTIMEI" +
                " " +
                "blob" +
                "  null," +
                "KEYVALUEHWSN" +
                " " +
                "blob" +
                "  null);";
        db.execSQL(DATABASE_CREATE_DATAS);

        // The keystore is saved only after datas exists. With keyManager null, or when save throws
        // one of the two caught types, the tables are still created and no key is stored.
        if (keyManager != null) {
            try {
                SecurIdHelper.logVerbose(KeyManager3.TAG, "initKey", "start");
                keyManager.createKeystore().save(db);
            } catch (DeviceIDInaccessibleException e) {
                SecurIdHelper.logErrorWithCause(TAG, "DeviceIDInaccessibleException", e);
            } catch (SecurIDLibException e) {
                SecurIdHelper.logErrorWithCause(TAG, "SecurIDException", e);
            }
        }
    }

    /**
     * Brings an older database up to version 8 in four stages, each wrapped in its own
     * transaction. A stage that throws is logged and rolled back, and the next stage still runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SecurIdHelper.logVerbose(TAG, "onUpgrade", "start oldVersion=" + oldVersion + " ;newVersion=" + newVersion);

        // Each upgrade stage runs in its own transaction

        AppSettings.getInstance(context).setBiometricKeyAlg(oldVersion < 5 ? "AES128" : "PBKDF");
        // Settings are chosen from the old version before any stage runs. Example: oldVersion 4
        // gives AES128, keystore version 0 and device ID version 0. oldVersion 7 gives PBKDF, 1
        // and 0.
        AppSettings.getInstance(context).setKeystoreVersion(oldVersion < 7 ? 0 : 1);
        AppSettings.getInstance(context).setDeviceIdVersion(oldVersion < 8 ? 0 : 1);

        // ///////////////////////////
        // Upgrade existing schemas //
        // ///////////////////////////
        // Update datas metadata changes
        db.beginTransaction();
        try {
            // Version 1 moves the single DATAVALUE column into KEYVALUEIMEI with two NULL columns,
            // then falls into case 2 to add KEYVALUEHWSN. Versions 2 and 3 run only the 3-to-4
            // step, and version 4 or later changes nothing.
            switch (oldVersion) {
                case 1:
                    SecurIdHelper.logVerbose(TAG, "upgradeOld1ToNew2_DataTableSchema", "start");
                    db.execSQL("create temporary table " +
                            DATABASE_TABLE_DATAS +
                            "_temp(" +
                            "KEYVALUEIMEI" +
                            " " +
                            "blob" +
                            " null, " +
                            "KEYVALUEMAC" +
                            " " +
                            "blob" +
                            " null, " +
                            "KEYVALUEALTIMEI" +
                            " " +
                            "blob" +
                            " null);");

                    db.execSQL("insert into " +
                            DATABASE_TABLE_DATAS +
                            "_temp select DATAVALUE,null,null from " +
                            DATABASE_TABLE_DATAS +
                            ";");
                    db.execSQL("drop table " +
                            DATABASE_TABLE_DATAS +
                            ";");
                    db.execSQL("create table " +
                            DATABASE_TABLE_DATAS +
                            "(" +
                            "KEYVALUEIMEI" +
                            " " +
                            "blob" +
                            " null, " +
                            "KEYVALUEMAC" +
                            " " +
                            "blob" +
                            " null, " +
                            "KEYVALUEALTIMEI" +
                            " " +
                            "blob" +
                            " null);");
                    db.execSQL("insert into " +
                            DATABASE_TABLE_DATAS +
                            " select " +
                            "KEYVALUEIMEI" +
                            "," +
                            "KEYVALUEMAC" +
                            "," +
                            "KEYVALUEALTIMEI" +
                            " from " +
                            DATABASE_TABLE_DATAS +
                            "_temp;");
                    db.execSQL("drop table " +
                            DATABASE_TABLE_DATAS +
                            "_temp;");
                case 2:
                    SecurIdHelper.logVerbose(TAG, "upgradeOld2ToNew3_DataTableSchema", "start");
                    upgradeOld3ToNew4DataTableSchema(db);
                    break;
                case 3:
                    upgradeOld3ToNew4DataTableSchema(db);
                    break;
                default:
                    break;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "onUpgrade transaction 1", e);
        }
        // endTransaction commits only if setTransactionSuccessful ran. After a caught exception it
        // rolls this stage back.
        db.endTransaction();

        // Update tokens table schema changes
        db.beginTransaction();
        try {
            // Every case falls through. Version 1 runs the 2-to-3, 3-to-4 and 5-to-6 token steps;
            // versions 2 and 3 run the same steps; versions 4 and 5 run only the 5-to-6 rebuild;
            // version 6 or later runs nothing. The rebuild methods log and rethrow their
            // exceptions, so a rebuild that stops partway rolls back this stage.
            switch (oldVersion) {
                case 1:
                    SecurIdHelper.logVerbose(TAG, "upgradeOld1ToNew2_TokenTableSchema", "start");
                case 2:
                    upgradeOld2ToNew3TokenTableSchema(db);
                case 3:
                    upgradeOld3ToNew4TokenTableSchema();
                case 4:
                    // reload hash by create hash with RootSeed
                case 5:
                    upgradeOld5ToNew6TokenTableSchema(db);
                default:
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "onUpgrade transaction 2", e);
        }
        db.endTransaction();

        // Update data key store
        db.beginTransaction();
        try {
            // Versions 1 to 4 update the biometric key algorithm and then fall through into the
            // hardware keystore migration; versions 5 and 6 run only the migration. Exceptions
            // from createKeystore().setup other than the two caught types reach the outer catch and
            // roll back this stage.
            switch (oldVersion) {
                case 1:
                case 2:
                case 3:
                case 4:
                    SecurIdHelper.logVerbose(TAG, "upgradeOld4ToNew5_DataKeyStore", "start");
                    if (keyManager != null) {
                        try {
                            SecurIdHelper.logVerbose(KeyManager3.TAG, "updateBioKeyAlgoritmCrytpo", "start");
                            keyManager.createKeystore().setup(keyManager.context, db);
                        } catch (DeviceIDInaccessibleException e) {
                            SecurIdHelper.logErrorWithCause(TAG, "DeviceIDInaccessibleException", e);
                        } catch (InvalidParameterException e) {
                            SecurIdHelper.logErrorWithCause(TAG, "InvalidParameterException", e);
                        }
                    }
                case 5:
                case 6:
                    upgradeOld6ToNew7DataKeyStore(db);
                default:
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "onUpgrade transaction 3", e);
        }
        db.endTransaction();

        db.beginTransaction();
        try {
            // Versions 1 to 6 all rewrite their token records under the current keystore. A
            // database at version 7 gets only the settings changes made at the top of this method.
            switch (oldVersion) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    upgradeOld6ToNew7TokenData(db);
                default:
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SecurIdHelper.logErrorWithCause(TAG, "onUpgrade transaction 4", e);
        }
        // Rolls back the token rewrite if upgradeOld6ToNew7TokenData threw. Changes committed by
        // the three earlier stages stay in place.
        db.endTransaction();
    }
}
