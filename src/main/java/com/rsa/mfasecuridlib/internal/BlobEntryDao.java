/*
 * Room data-access object for a table of integer ids and nullable byte blobs, mapped to
 * DefaultResponse. The constructor prepares insert, update and delete adapters plus a shared
 * delete-all statement over that one table. Each write method runs its work inside its own
 * transaction and ends it in a finally block, so an exception rolls the write back. findAllRecords
 * reads every row through a cursor into a new list.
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

public final class BlobEntryDao implements RecordDao7 {
    public final RoomDatabase database;

    public final EntityInsertionAdapter<DefaultResponse> insertAdapter;

    public final EntityDeletionOrUpdateAdapter<DefaultResponse> deleteAdapter;

    public final SharedSQLiteStatement deleteAllStatement;

    public final EntityDeletionOrUpdateAdapter<DefaultResponse> updateAdapter;

    public BlobEntryDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<DefaultResponse>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so the database assigns the key. For
                // example, id 0 inserts a row under a new key, while id 5 inserts under key 5 and
                // aborts if that key already exists.
                return "INSERT OR ABORT INTO `uayzgpynmx` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final DefaultResponse entity) {
                statement.bindLong(1, entity.id);
                // A null blob is bound with bindNull and comes back as null in findAllRecords.
                if (entity.data == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, entity.data);
                }
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<DefaultResponse>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `uayzgpynmx` WHERE `pcwwrzakww` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final DefaultResponse entity) {
                statement.bindLong(1, entity.id);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<DefaultResponse>(database) {
            @Override
            public String createQuery() {
                // The id is both set and matched, so the key never changes. Records with no
                // matching row are skipped and add nothing to the count.
                return "UPDATE OR ABORT `uayzgpynmx` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final DefaultResponse entity) {
                statement.bindLong(1, entity.id);
                if (entity.data == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, entity.data);
                }
                statement.bindLong(3, entity.id);
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM uayzgpynmx";
            }
        };
    }

    @Override
    public long insertRecord(final DefaultResponse record) {
        // Throws if called from inside a coroutine transaction, since this method blocks.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        long l;
        try {
            l = this.insertAdapter.insertAndReturnId(record);
            // Reached only if the insert succeeded; without this call, endTransaction rolls the
            // insert back.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return l;
    }

    @Override
    public List<Long> insertRecords(final DefaultResponse... records) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        List<Long> result;
        try {
            // All records are inserted in one transaction, so a single failure rolls back the
            // whole batch and no ids are returned.
            result = this.insertAdapter.insertAndReturnIdsList(records);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }

    @Override
    public int updateRecords(final DefaultResponse... records) {
        this.database.assertNotSuspendingTransaction();
        int result = 0;
        this.database.beginTransaction();
        try {
            // handleMultiple returns the number of rows changed. For example, updating three
            // records of which two exist returns 2.
            result += this.updateAdapter.handleMultiple(records);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }

    @Override
    public void deleteRecords(final DefaultResponse... record) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.deleteAdapter.handleMultiple(record);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAllRecords() {
        this.database.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in the finally
        // block after it ends, so it is handed back even when the delete fails.
        final SupportSQLiteStatement statement = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(statement);
        }
    }

    @Override
    public List<DefaultResponse> findAllRecords() {
        // The query takes no arguments, and the statement is released together with the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM uayzgpynmx", 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "pcwwrzakww");
            final int _cursorIndexOfBytes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "cxojxetduk");
            // Presized from the row count so the list does not grow while rows are read.
            final List<DefaultResponse> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DefaultResponse _item;
                _item = new DefaultResponse();
                final int tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.id = tmpId;
                final byte[] tmpBytes;
                if (_cursor.isNull(_cursorIndexOfBytes)) {
                    tmpBytes = null;
                } else {
                    tmpBytes = _cursor.getBlob(_cursorIndexOfBytes);
                }
                _item.data = tmpBytes;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
