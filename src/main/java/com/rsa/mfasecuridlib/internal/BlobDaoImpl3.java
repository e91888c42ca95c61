/*
 * Stores records of an integer id and a nullable byte array in the table `wauslkzeom`, using
 * Room's prepared-statement helpers. The constructor builds each insert, update and clear
 * statement once, and every method reuses them. Each write method opens a transaction and commits
 * only if its adapter call returns, so an exception rolls the whole call back. The read method
 * walks a cursor and always closes it. Every method first asserts that no suspending transaction
 * is open, so calls must not come from inside one.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BlobDaoImpl3 implements TokenHistoryDao {
    public final androidx.room.RoomDatabase __db;

    // Used by both insert and insertAll, so single and batch inserts bind columns the same way.
    public final androidx.room.EntityInsertionAdapter<DefaultRecord2> __insertionAdapterOfBlobRecordEntity;

    public final androidx.room.EntityDeletionOrUpdateAdapter<DefaultRecord2> __updateAdapterOfBlobRecordEntity;

    public final androidx.room.SharedSQLiteStatement __preparedStmtOfClear;

    public BlobDaoImpl3(androidx.room.RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfBlobRecordEntity = new androidx.room.EntityInsertionAdapter<DefaultRecord2>(__db) {
            @Override
            public String createQuery() {
                // `nullif(?, 0)` turns an id of 0 into NULL in the insert, so a record left at id
                // 0 lets the table assign its key, and insert returns the row id it got. OR ABORT
                // makes a constraint conflict, such as a duplicate id, throw and end the
                // statement.
                return "INSERT OR ABORT INTO `wauslkzeom` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, DefaultRecord2 value) {
                stmt.bindLong(1, value.id);
                // A null data array is stored as SQL NULL; getAll turns NULL back into null.
                if (value.data == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.data);
                }
            }
        };
        //noinspection deprecation
        new androidx.room.EntityDeletionOrUpdateAdapter<DefaultRecord2>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `wauslkzeom` WHERE `pcwwrzakww` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, DefaultRecord2 value) {
                stmt.bindLong(1, value.id);
            }
        };
        // The same id is bound as both the new id and the WHERE key, so an update can change only
        // the data of a row that already has that id. A record with no matching row changes
        // nothing and raises no error.
        this.__updateAdapterOfBlobRecordEntity = new androidx.room.EntityDeletionOrUpdateAdapter<DefaultRecord2>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `wauslkzeom` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, DefaultRecord2 value) {
                stmt.bindLong(1, value.id);
                if (value.data == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.data);
                }
                // Third placeholder is the WHERE id; it must equal the first, or the update would
                // move the row to a new key.
                stmt.bindLong(3, value.id);
            }
        };
        //noinspection deprecation
        this.__preparedStmtOfClear = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause: every row in the table is deleted.
                final String _query = "DELETE FROM wauslkzeom";
                return _query;
            }
        };
    }

    // Returns the row id of the new row. If the insert aborts, setTransactionSuccessful is skipped
    // and endTransaction rolls back.
    @Override
    public long insert(final DefaultRecord2 DefaultRecord2) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfBlobRecordEntity.insertAndReturnId(DefaultRecord2);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clear() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in finally after
        // endTransaction, so it goes back to Room's pool even when the delete throws.
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClear.release(_stmt);
        }
    }

    // handleMultiple runs the update once per record inside one transaction, so either all updates
    // commit or none do. An empty argument list commits an empty transaction.
    @Override
    public void update(final DefaultRecord2... DefaultRecord2) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfBlobRecordEntity.handleMultiple(DefaultRecord2);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Reads every row in table order, with no filter and no explicit transaction.
    @Override
    public List<DefaultRecord2> getAll() {
        final String _sql = "SELECT * FROM wauslkzeom";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false asks Room not to copy the cursor into memory; null means the query cannot be
        // cancelled.
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfKeyId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "pcwwrzakww");
            final int _cursorIndexOfKeyBlobs = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "cxojxetduk");
            // Sized from the row count, so an empty table gives an empty list, not null.
            final List<DefaultRecord2> _result = new ArrayList<DefaultRecord2>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DefaultRecord2 _item;
                _item = new DefaultRecord2();
                // The id is read with getInt although it is written with bindLong, so ids above
                // the int range would not round-trip.
                _item.id = _cursor.getInt(_cursorIndexOfKeyId);
                if (_cursor.isNull(_cursorIndexOfKeyBlobs)) {
                    _item.data = null;
                } else {
                    _item.data = _cursor.getBlob(_cursorIndexOfKeyBlobs);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query object is released back to Room's pool, on
            // both the normal and the exception path.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns the new row ids in the same order as the arguments. If any insert aborts, the whole
    // batch rolls back and no ids are returned.
    @Override
    public List<Long> insertAll(final DefaultRecord2... DefaultRecord2) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            List<Long> _result = __insertionAdapterOfBlobRecordEntity.insertAndReturnIdsList(DefaultRecord2);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }
}
