/*
 * Persists key records in the crypto_key table through Room and reads them back either by type or
 * all at once. The constructor compiles one insert adapter, one update adapter and two shared
 * delete statements, and each public method drives one of them. Write methods all keep the same
 * order: the suspension check, then beginTransaction, the statement, setTransactionSuccessful, and
 * endTransaction in finally. Reads close their cursor and release their query in finally, whatever
 * happens while mapping rows.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO implementation class for crypto key operations
 */
public final class CryptoKeyDaoImpl implements TokenStore2 {
    /**
     * Maps KeyValueRecord to crypto_key columns: offset to id, rounds to type, identifier to
     * value and windowSize to status. Each write runs in its own transaction and commits only if
     * nothing throws. endTransaction in finally rolls it back otherwise.
     */
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<KeyValueRecord> __insertionAdapterOfCrypto;
    public final SharedSQLiteStatement __preparedStmtOfDeleteByType;
    public final SharedSQLiteStatement __preparedStmtOfDeleteAllCryptoKeys;
    public final EntityDeletionOrUpdateAdapter<KeyValueRecord> __updateAdapterOfCrypto;

    public CryptoKeyDaoImpl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfCrypto = new EntityInsertionAdapter<KeyValueRecord>(database) {
            @Override
            public String createQuery() {
                // nullif turns a bound offset of 0 into NULL, so a record still at 0 is inserted
                // without an explicit id, while any other offset is written as the id. OR ABORT
                // makes a clash on an existing id throw instead of overwriting the row.
                return "INSERT OR ABORT INTO `crypto_key` (`id`,`type`,`value`,`status`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, KeyValueRecord value) {
                statement.bindLong(1, (long) value.offset);
                statement.bindLong(2, (long) value.rounds);
                // A null identifier is stored as SQL NULL. getToken and getAllTokens check isNull
                // when reading, so the null comes back unchanged.
                if (value.identifier == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.identifier);
                }

                // rounds and windowSize are ints widened to long for binding; reading them back
                // with getInt returns the same values.
                statement.bindLong(4, (long) value.windowSize);
            }
        };

        // Deletion adapter that is created but not kept
        new EntityDeletionOrUpdateAdapter<KeyValueRecord>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `crypto_key` WHERE `id` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, KeyValueRecord value) {
                statement.bindLong(1, (long) value.offset);
            }
        };
        
        this.__preparedStmtOfDeleteByType = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM crypto_key WHERE type = ?";
            }
        };
        this.__preparedStmtOfDeleteAllCryptoKeys = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM crypto_key";
            }
        };
        this.__updateAdapterOfCrypto = new EntityDeletionOrUpdateAdapter<KeyValueRecord>(database) {
            @Override
            public String createQuery() {
                // The id appears in both SET and WHERE. The bind below puts offset in both places,
                // so the key stays the same: a record with offset 4 runs SET id = 4 WHERE id = 4.
                return "UPDATE OR ABORT `crypto_key` SET `id` = ?,`type` = ?,`value` = ?,`status` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, KeyValueRecord value) {
                statement.bindLong(1, (long) value.offset);
                statement.bindLong(2, (long) value.rounds);
                if (value.identifier == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.identifier);
                }

                statement.bindLong(4, (long) value.windowSize);
                statement.bindLong(5, (long) value.offset);
            }
        };
    }

    @Override
    public long addToken(KeyValueRecord token) {
        // Room's guard that no suspending transaction is in progress before this blocking insert.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        long insertedId;
        try {
            // Returns the row id of the new row. For a record inserted with offset 0, this is the
            // only place the assigned id is reported; the record's own offset field stays 0.
            insertedId = this.__insertionAdapterOfCrypto.insertAndReturnId(token);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return insertedId;
    }

    @Override
    public KeyValueRecord getToken(int type) {
        // The type is bound at index 1 before the query runs. The statement is released in the
        // finally, so it returns to Room's pool even if mapping fails.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM crypto_key WHERE type = ?", 1);
        statement.bindLong(1, type);
        this.__db.assertNotSuspendingTransaction();
        KeyValueRecord token;
        Cursor _cursor = androidx.room.util.DBUtil.query(this.__db, statement, false, null);

        try {
            // getColumnIndexOrThrow throws if a column is missing. The columns are therefore
            // resolved by name rather than by position, and a schema mismatch fails before any row
            // is read.
            int _cursorIndexOfOffset = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfRounds = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfIdentifier = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            int _cursorIndexOfWindowSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            KeyValueRecord _result = null;
            // Only the first matching row is read. With no match, null is returned; with several
            // rows of the same type, the rest are ignored. For example, two rows of type 3 give
            // back whichever one the cursor returns first.
            if (_cursor.moveToFirst()) {
                _result = new KeyValueRecord();
                _result.offset = _cursor.getInt(_cursorIndexOfOffset);
                _result.rounds = _cursor.getInt(_cursorIndexOfRounds);
                if (_cursor.isNull(_cursorIndexOfIdentifier)) {
                    _result.identifier = null;
                } else {
                    _result.identifier = _cursor.getString(_cursorIndexOfIdentifier);
                }

                _result.windowSize = _cursor.getInt(_cursorIndexOfWindowSize);
            }

            token = _result;
        } finally {
            _cursor.close();
            statement.release();
        }

        return token;
    }

    @Override
    public List<KeyValueRecord> getAllTokens() {
        // Reads every row regardless of type.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM crypto_key", 0);
        
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = androidx.room.util.DBUtil.query(this.__db, statement, false, null);

        ArrayList<KeyValueRecord> _result;
        try {
            int _cursorIndexOfOffset = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfRounds = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfIdentifier = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            int _cursorIndexOfWindowSize = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            // Presized to the row count; an empty table gives an empty list, never null.
            _result = new ArrayList<>(_cursor.getCount());

            while(_cursor.moveToNext()) {
                KeyValueRecord _item = new KeyValueRecord();
                _item.offset = _cursor.getInt(_cursorIndexOfOffset);
                _item.rounds = _cursor.getInt(_cursorIndexOfRounds);
                if (_cursor.isNull(_cursorIndexOfIdentifier)) {
                    _item.identifier = null;
                } else {
                    _item.identifier = _cursor.getString(_cursorIndexOfIdentifier);
                }

                _item.windowSize = _cursor.getInt(_cursorIndexOfWindowSize);
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            statement.release();
        }

        return _result;
    }

    @Override
    public void removeTokens(KeyValueRecord... tokens) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            this.__updateAdapterOfCrypto.handleMultiple(tokens);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public int deleteByType(int type) {
        this.__db.assertNotSuspendingTransaction();
        // The type is bound on the shared statement before the transaction starts. The finally
        // releases the statement, so the next call can acquire it even after a failure.
        androidx.sqlite.db.SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByType.acquire();
        _stmt.bindLong(1, (long)type);
        this.__db.beginTransaction();

        int deletedRows;
        try {
            // Returns how many rows had the given type. A type with no rows returns 0 rather than
            // throwing.
            deletedRows = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteByType.release(_stmt);
        }

        return deletedRows;
    }

    @Override
    public List<Long> addTokens(KeyValueRecord... tokens) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        List<Long> insertedIds;
        try {
            // One id per record in argument order. If any insert aborts, the exception skips
            // setTransactionSuccessful and the whole batch is rolled back.
            insertedIds = this.__insertionAdapterOfCrypto.insertAndReturnIdsList(tokens);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return insertedIds;
    }

    @Override
    public void clearTokens() {
        this.__db.assertNotSuspendingTransaction();
        // Deletes every row of every type. It acquires and releases the shared statement the same
        // way deleteByType does.
        androidx.sqlite.db.SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAllCryptoKeys.acquire();
        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAllCryptoKeys.release(_stmt);
        }

    }
}
