/*
 * Stores token records in the "tokens" SQLite table, one row per SERIALNUMBER, and converts
 * between rows and Token objects through a TokenDatabase converter that shares this store's
 * KeyManager3. Instance methods get the writable database from dbHelper, run one query, update or
 * delete, and close the helper in a finally block. The static methods work on a database the
 * caller passes in and leave it open. Every read, update and delete locks on
 * TokenRecordStore.class, so calls from any instance run one at a time. Serial numbers must be 1
 * to 12 ASCII digits; SQLException becomes DatabaseException.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.Enumeration;
import java.util.Vector;

public class TokenRecordStore implements TokenStore {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.za";

    /**
     * Created once in the constructor and handed to both recordConverter and dbHelper, so row
     * conversion and the helper use the same key manager instance.
     */
    public KeyManager3 encryptor;
    public TokenDatabaseHelper dbHelper;
    /**
     * Reassigned from dbHelper.getWritableDatabase() at the start of each instance operation
     * rather than kept from the constructor.
     */
    public SQLiteDatabase database;
    public TokenDatabase recordConverter;
    /**
     * Holds the open cursor of listTokens or findToken between the query and closeCursor in their
     * finally blocks; it is null when no query is in progress.
     */
    public Cursor cursor;

    /**
     * A null context is rejected before any helper, key manager or converter is built.
     */
    public TokenRecordStore(final Context context) throws InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "constructor", "start");
        if (null == context)
        {
            SecurIdHelper.logWarn(TAG, "constructor", "context is null");
            throw new InvalidParameterException();
        }

        this.dbHelper = TokenDatabaseHelper.getInstance(context);
        this.encryptor = new KeyManager3(context);
        this.recordConverter = new TokenDatabase(context, this.encryptor);

        this.cursor = null;

        // Set before the getWritableDatabase call below, so the helper already holds this key
        // manager when the database is first opened.
        this.dbHelper.setKeyManager(this.encryptor);

        // Opens the database once during construction; the returned handle is discarded, and each
        // method fetches its own.
        this.dbHelper.getWritableDatabase();
    }

    /**
     * Reads every row of the caller's database and builds Tokens with a fresh converter over the
     * given encryptor. Only the cursor is closed here; the database stays open and belongs to the
     * caller. An empty table returns an empty Vector, not null.
     */
    public static Vector<Token> readAllRecords(final KeyManager3 encryptor,
                                               final Context context,
                                               final SQLiteDatabase database)
            throws CryptoInitializationException, DatabaseException, DecryptFailException,
            EncryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "getAllTokenRecords", "start");
        // Locks the same class monitor as the instance methods, so a static read cannot interleave
        // with a save or delete.
        synchronized (TokenRecordStore.class) {
            Vector<Token> returnValue = new Vector<>();
            Cursor cursor = null;
            TokenDatabase tokenDatabaseContentConverter =
                    new TokenDatabase(context, encryptor);

            try {
                if (database == null) {
                    SecurIdHelper.logWarn(TAG, "getAllTokenRecords", "database is null");
                    throw new DatabaseException();
                }

                cursor = database.query(
                        "tokens", null, null, null, null, null, null);
                if (null == cursor) {
                    SecurIdHelper.logWarn(TAG, "getAllTokenRecords", "cursor is null");
                    throw new DatabaseException();
                }

                if (cursor.getCount() > 0) { // Some tokens are stored in database
                    // The cursor is placed on the first row before the converter reads it.
                    cursor.moveToFirst();
                    returnValue = tokenDatabaseContentConverter.createAllTokensFromDatabase(cursor);
                } else {
                    returnValue.clear();
                }
            } catch (SQLException e) {
                SecurIdHelper.logErrorWithCause(TAG,"SQLException",e);
                throw new DatabaseException();
            } finally {
                SecurIdHelper.logVerbose(TAG,"getAllTokenRecords","cleacursor");
                // Runs on success and on every exception, including decrypt failures thrown by the
                // converter, so the cursor is never left open.
                if (null != cursor) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            SecurIdHelper.logVerbose(TAG, "getAllTokenRecords", "end " + returnValue.size());
            return returnValue;
        }
    }

    /**
     * Static form of saveToken that writes to a database supplied by the caller. It only rewrites
     * an existing row and never inserts one.
     */
    public static void updateTokenRecord(
            final KeyManager3 encryptor,
            final Context context,
            final Object serialNumber,
            final Token value,
            final SQLiteDatabase database)
            throws CryptoInitializationException, DatabaseException, DecryptFailException,
            EncryptFailException, InvalidParameterException, TokenNotFoundException {
        SecurIdHelper.logVerbose(TAG, "updateTokenRecord", "start");
        // Example: "000123456789" (12 digits) passes; "1234567890123" (13 digits), "" and "12a4"
        // all throw InvalidParameterException.
        synchronized (TokenRecordStore.class) {
            // Serial numbers are 1 to 12 ASCII digits
            if (null == serialNumber || serialNumber.toString().length() > 12 || serialNumber.toString().length() == 0 || !isNumeric(serialNumber.toString())) {
                SecurIdHelper.logWarn(TAG, "updateTokenRecord", "data is null");
                throw new InvalidParameterException();
            }

            TokenDatabase tokenDatabaseContentConverter = new TokenDatabase(context, encryptor);
            try {
                ContentValues values = new ContentValues();
                // The token is converted to column values before the database is touched, so a
                // conversion failure writes nothing.
                tokenDatabaseContentConverter.tokenToDatabaseContent(value, values);

                String selection = "SERIALNUMBER" + "=?";
                String[] whereArgs = {serialNumber.toString()};

                int count = database.update(
                        "tokens",
                        values,
                        selection,
                        whereArgs);

                // update returns the number of rows matched; zero means no row has that serial
                // number, which is reported rather than treated as success.
                if (0 == count) {
                    SecurIdHelper.logWarn(TAG,"updateTokenRecord","token not found");
                    throw new TokenNotFoundException();
                }
            } catch (SQLException e) {
                SecurIdHelper.logWarn(TAG,"updateTokenRecord","helper is null");
                throw new DatabaseException();
            }
        }
        SecurIdHelper.logVerbose(TAG, "updateTokenRecord", "end");
    }

    // True when every byte of the string is an ASCII digit
    public static boolean isNumeric(String str) {
        // getBytes uses the platform default charset; a non-ASCII character encodes to bytes
        // outside '0'..'9', so it is rejected. Example: "12a" gives bytes 49, 50, 97, and 97 is
        // above '9' (57), so the result is false. An empty string returns true, which is why
        // callers check for length 0 separately.
        byte chars[] = str.getBytes();
        for (int c = 0; c < chars.length; c++) {
            if (chars[c] >= (byte) '0' && chars[c] <= (byte) '9') {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an Enumeration of each stored token's metadata field, in cursor row order. The full
     * Token objects are wiped and dropped before returning, so only metadata leaves this method.
     * An empty table gives an empty enumeration.
     */
    @Override
    public Enumeration listTokens()
            throws CryptoInitializationException, DatabaseException, DecryptFailException,
            EncryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "getAllTokenMetadata", "start");
        synchronized (TokenRecordStore.class) {
            Vector<Token> returnValue = new Vector<>();

            try {
                if (this.dbHelper != null) {
                    this.database = this.dbHelper.getWritableDatabase();
                    if (null == this.database) {
                        SecurIdHelper.logWarn(TAG,"getAllTokenMetadata","database is null");
                        throw new DatabaseException();
                    }

                    this.cursor = this.database.query(
                            "tokens", null, null, null, null, null, null);
                    if (null == this.cursor) {
                        SecurIdHelper.logWarn(TAG,"getAllTokenMetadata","cursor is null");
                        throw new DatabaseException();
                    }

                    if (this.cursor.getCount() > 0) { // Some tokens are stored in database
                        this.cursor.moveToFirst();
                        returnValue = this.recordConverter.createAllTokensFromDatabase(this.cursor);
                    } else {
                        SecurIdHelper.logVerbose(TAG,"getAllTokenMetadata","clear");
                        returnValue.clear();
                    }
                } else {
                    SecurIdHelper.logWarn(TAG,"getAllTokenMetadata","helper is null");
                    throw new DatabaseException();
                }
            } catch (SQLException e) {
                SecurIdHelper.logErrorWithCause(TAG,"SQLException",e);
                throw new DatabaseException();
            } finally {
                // The cursor is closed and the helper released whether the read succeeded or
                // threw.
                closeCursor();

                if (dbHelper != null) {
                    dbHelper.close();
                }
            }

            Vector metadata = new Vector<>();
            metadata.clear();
            for (int i = 0; i < returnValue.size(); i++) {
                metadata.addElement((returnValue.elementAt(i)).metadata);
            }

            SecurIdHelper.logVerbose(TAG, "getAllTokenMetadata", "end size" + returnValue.size());
            // Runs only after every metadata reference has been copied into the separate vector
            // above.
            for (int i = 0; i < returnValue.size(); i++) {
                returnValue.elementAt(i).owner.wipe();
            }
            returnValue.clear();
            // The metadata vector is local, so nothing else can modify it while the enumeration is
            // read.
            return metadata.elements();
        }
    }

    /**
     * Opens the database, delegates to readAllRecords, and closes the helper even if the read
     * throws. The nested synchronized block in readAllRecords takes the same monitor again, which
     * Java's reentrant locks allow.
     */
    public Vector<Token> readRecords(final Context context)
            throws CryptoInitializationException, DatabaseException, DecryptFailException,
            EncryptFailException, InvalidParameterException {
        synchronized (TokenRecordStore.class) {
            try {
                this.database = this.dbHelper.getWritableDatabase();
                return TokenRecordStore.readAllRecords(encryptor, context, this.database);
            } finally {
                this.dbHelper.close();
            }
        }
    }

    /**
     * Removes the single row for a serial number; the same 1 to 12 digit rule applies as for
     * saveToken and findToken.
     */
    @Override
    public void deleteToken(Object serialNumber)
            throws DatabaseException, InvalidParameterException, TokenNotFoundException {
        SecurIdHelper.logVerbose(TAG, "deleteTokenRecord", "start");
        synchronized (TokenRecordStore.class) {
            if (serialNumber.toString().length() > 12 || serialNumber.toString().length() == 0 || !isNumeric(serialNumber.toString())) {
                SecurIdHelper.logWarn(TAG, "deleteTokenRecord", "invalid data");
                throw new InvalidParameterException();
            }

            try {
                if (this.dbHelper != null) {
                    this.database = this.dbHelper.getWritableDatabase();
                    if (null == this.database) {
                        SecurIdHelper.logWarn(TAG,"deleteTokenRecord","database is null");
                        throw new DatabaseException();
                    }

                    String selection = "SERIALNUMBER" + "=?";
                    String[] whereArgs = {serialNumber.toString()};
                    // delete returns the number of rows removed; zero becomes
                    // TokenNotFoundException.
                    int count = this.database.delete(
                            "tokens",
                            selection,
                            whereArgs);
                    if (0 == count) {
                        SecurIdHelper.logWarn(TAG,"deleteTokenRecord","token not found");
                        throw new TokenNotFoundException();
                    }
                } else {
                    SecurIdHelper.logWarn(TAG, "deleteTokenRecord", "helper is null");
                    throw new DatabaseException();
                }
            } catch (SQLException e) {
                SecurIdHelper.logErrorWithCause(TAG,"SQLException",e);
                throw new DatabaseException();
            } finally {
                if (this.dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
        SecurIdHelper.logVerbose(TAG, "deleteTokenRecord", "end");
    }

    /**
     * Rewrites the existing row for a serial number with the converted token; a missing row raises
     * TokenNotFoundException instead of being inserted.
     */
    @Override
    public void saveToken(Object serialNumber, Token value)
            throws CryptoInitializationException, DatabaseException, DecryptFailException,
            EncryptFailException, InvalidParameterException, TokenNotFoundException {
        SecurIdHelper.logVerbose(TAG, "updateTokenRecord", "start");
        synchronized (TokenRecordStore.class) {
            if (serialNumber.toString().length() > 12 || serialNumber.toString().length() == 0 || !isNumeric(serialNumber.toString())) {
                SecurIdHelper.logWarn(TAG, "updateTokenRecord", "data is null");
                throw new InvalidParameterException();
            }

            try {
                if (this.dbHelper != null) {
                    ContentValues values = new ContentValues();
                    // Conversion happens before the database is opened; if it throws, the finally
                    // block still closes the helper.
                    this.recordConverter.tokenToDatabaseContent(value, values);

                    this.database = this.dbHelper.getWritableDatabase();
                    if (null == this.database) {
                        SecurIdHelper.logWarn(TAG,"updateTokenRecord","database is null");
                        throw new DatabaseException();
                    }

                    String selection = "SERIALNUMBER" + "=?";
                    String[] whereArgs = {serialNumber.toString()};

                    int count = this.database.update(
                            "tokens",
                            values,
                            selection,
                            whereArgs);

                    if (0 == count) {
                        SecurIdHelper.logWarn(TAG,"updateTokenRecord","token not found");
                        throw new TokenNotFoundException();
                    }
                } else {
                    SecurIdHelper.logWarn(TAG,"updateTokenRecord","helper is null");
                    throw new DatabaseException();
                }
            } catch (SQLException e) {
                SecurIdHelper.logErrorWithCause(TAG,"SQLException",e);
                throw new DatabaseException();
            } finally {
                if (this.dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
        SecurIdHelper.logVerbose(TAG, "updateTokenRecord", "end");
    }

    /**
     * Looks up one token by serial number. If several rows matched, only the first would be
     * converted.
     */
    @Override
    public Token findToken(Object serialNumber)
            throws CryptoInitializationException, DatabaseException, DecryptFailException,
            EncryptFailException, InvalidParameterException, TokenNotFoundException {
        SecurIdHelper.logVerbose(TAG, "getTokenRecord", "start");
        synchronized (TokenRecordStore.class) {
            if (serialNumber.toString().length() > 12 || serialNumber.toString().length() == 0 || !isNumeric(serialNumber.toString())) {
                SecurIdHelper.logWarn(TAG, "getTokenRecord", "data is null");
                throw new InvalidParameterException();
            }

            Token token;
            try {
                if (this.dbHelper != null) {
                    this.database = this.dbHelper.getWritableDatabase();
                    if (null == this.database) {
                        SecurIdHelper.logWarn(TAG,"getTokenRecord","database is null");
                        throw new DatabaseException();
                    }

                    String selection = "SERIALNUMBER" + "=?";
                    String[] whereArgs = {serialNumber.toString()};
                    this.cursor = this.database.query(
                            "tokens", null, selection, whereArgs, null, null, null);
                    if (null == this.cursor) {
                        SecurIdHelper.logWarn(TAG,"getTokenRecord","cursor is null");
                        throw new DatabaseException();
                    }

                    // An empty result is reported as TokenNotFoundException, never as a null
                    // token.
                    if (0 == this.cursor.getCount()) {
                        SecurIdHelper.logWarn(TAG,"getTokenRecord","token not found");
                        throw new TokenNotFoundException();
                    }

                    this.cursor.moveToFirst();

                    token = this.recordConverter.createTokenFromDatabase(this.cursor);
                } else {
                    SecurIdHelper.logWarn(TAG,"getTokenRecord","helper is null");
                    throw new DatabaseException();
                }
            } catch (SQLException e) {
                SecurIdHelper.logErrorWithCause(TAG,"SQLException",e);
                throw new DatabaseException();
            } finally {
                // Closed only after createTokenFromDatabase has finished reading the row.
                closeCursor();

                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
            SecurIdHelper.logVerbose(TAG, "getTokenRecord", "end");
            return token;
        }
    }

    /**
     * Safe to call repeatedly: setting the field to null makes later calls do nothing.
     */
    public final void closeCursor() {
        if (null != this.cursor) {
            if (!this.cursor.isClosed()) {
                this.cursor.close();
            }
            this.cursor = null;
        }
    }
}
