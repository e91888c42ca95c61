/*
 * Room data-access code for PolicyRecord rows, each an int id plus a nullable blob. It is built
 * around four prepared statements created once in the constructor: insert, delete by id, update by
 * id and delete all. Every write opens a transaction, marks it successful only after the statement
 * returns, and ends it in finally, so an exception rolls the write back. getAll reads the whole
 * table into new PolicyRecord objects through a cursor that is closed in every case.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class RecordDao6 implements PolicyDao {
    public final SharedSQLiteStatement __preparedStmtOfClear;
    public final EntityDeletionOrUpdateAdapter<PolicyRecord> __upsertionAdapterOfPolicyRecord;
    public final RoomDatabase __db;
    public final EntityDeletionOrUpdateAdapter<PolicyRecord> __deletionAdapterOfPolicyRecord;
    public final EntityInsertionAdapter<PolicyRecord> __insertionAdapterOfPolicyRecord;

    public RecordDao6(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPolicyRecord = new EntityInsertionAdapter<PolicyRecord>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 is bound through nullif and reaches the table as NULL; OR ABORT makes
                // a constraint conflict fail the statement with an exception.
                return "INSERT OR ABORT INTO `pycxrfkxhr` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final PolicyRecord entity) {
                statement.bindLong(1, entity.id);
                // Null data is bound as SQL NULL rather than passed to bindBlob.
                if (entity.data == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, entity.data);
                }
            }
        };
        this.__deletionAdapterOfPolicyRecord = new EntityDeletionOrUpdateAdapter<PolicyRecord>(__db) {
            @Override
            public String createQuery() {
                // Only the id identifies the row, so a record with just its id set is enough to
                // delete.
                return "DELETE FROM `pycxrfkxhr` WHERE `pcwwrzakww` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final PolicyRecord entity) {
                statement.bindLong(1, entity.id);
            }
        };
        this.__upsertionAdapterOfPolicyRecord = new EntityDeletionOrUpdateAdapter<PolicyRecord>(__db) {
            @Override
            public String createQuery() {
                // The id is bound both as the new value and in the WHERE clause, so the key never
                // changes; a record whose id has no row updates nothing.
                return "UPDATE OR ABORT `pycxrfkxhr` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final PolicyRecord entity) {
                statement.bindLong(1, entity.id);
                if (entity.data == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, entity.data);
                }
                statement.bindLong(3, entity.id);
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM pycxrfkxhr";
            }
        };
    }

    @Override
    public long insert(final PolicyRecord authenticator) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            final long _result = this.__insertionAdapterOfPolicyRecord.insertAndReturnId(authenticator);
            // Skipped when the insert throws, so endTransaction then rolls back instead of
            // committing.
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<PolicyRecord> getAll() {
        final String _sql = "SELECT * FROM pycxrfkxhr";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop; a missing column
            // throws instead of reading the wrong one.
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "pcwwrzakww");
            final int _cursorIndexOfData = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "cxojxetduk");
            // Sized from the row count; an empty table yields an empty list, not null.
            final List<PolicyRecord> _result = new ArrayList<PolicyRecord>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PolicyRecord _item;
                _item = new PolicyRecord();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                // A NULL blob column becomes a null data field, mirroring how bind writes null
                // data.
                if (_cursor.isNull(_cursorIndexOfData)) {
                    _item.data = null;
                } else {
                    _item.data = _cursor.getBlob(_cursorIndexOfData);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query object released even if reading throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void update(final PolicyRecord... authenticators) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Each record runs the update statement in turn inside the same transaction; the row
            // count from handleMultiple is not passed on.
            this.__upsertionAdapterOfPolicyRecord.handleMultiple(authenticators);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<Long> insertAll(final PolicyRecord... authenticators) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // All ids come from one transaction, in the order of the arguments; a failing record
            // aborts and rolls back the whole batch.
            final List<Long> _result = this.__insertionAdapterOfPolicyRecord.insertAndReturnIdsList(authenticators);
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int delete(final PolicyRecord... authenticators) {
        this.__db.assertNotSuspendingTransaction();
        int _total = 0;
        this.__db.beginTransaction();
        try {
            // Sums the rows actually deleted, so ids with no matching row add 0; for example
            // deleting ids 3 and 99 where only 3 exists returns 1.
            _total += this.__deletionAdapterOfPolicyRecord.handleMultiple(authenticators);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void clear() {
        this.__db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and handed back in finally,
        // after endTransaction.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClear.release(_stmt);
        }
    }
}
