/*
 * Stores SyncEntry objects in the table sync_time through Room's prepared-statement helpers. The
 * field-to-column mapping is: offset→id, retries→server_id, issuer→server_time,
 * wrappedKey→device_time, expiresAt→differencee. The insert and update adapters are built once in
 * the constructor and reused. Every write runs inside its own transaction and commits only if the
 * statement returns. deleteById and getById match on the server_id column, not on id. Both reads
 * close their cursor, and every method first asserts that no suspending transaction is open.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncTimeDaoImpl implements TokenDao10 {
    public final androidx.room.RoomDatabase __db;

    // Shared by insert and insertAll, so both bind the five columns identically.
    public final androidx.room.EntityInsertionAdapter<SyncEntry> __insertionAdapterOfTimeSyncEntry;

    public final androidx.room.EntityDeletionOrUpdateAdapter<SyncEntry> __updateAdapterOfTimeSyncEntry;

    public final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteById;

    public final androidx.room.SharedSQLiteStatement __preparedStmtOfClear;

    public SyncTimeDaoImpl(androidx.room.RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTimeSyncEntry = new androidx.room.EntityInsertionAdapter<SyncEntry>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) inserts an offset of 0 as NULL, leaving the table to assign the id.
                // OR ABORT makes a conflicting id throw.
                return "INSERT OR ABORT INTO `sync_time` (`id`,`server_id`,`server_time`,`device_time`,`differencee`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, SyncEntry value) {
                // Placeholder order matches the column list: offset is the id, and retries fills
                // server_id.
                stmt.bindLong(1, value.offset);
                stmt.bindLong(2, value.retries);
                // Null issuer and wrappedKey are stored as SQL NULL; the readers turn NULL
                // back into null.
                if (value.issuer == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.issuer);
                }
                if (value.wrappedKey == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.wrappedKey);
                }
                // expiresAt is stored whole as a long in differencee; getAll and getById read it
                // back with getLong.
                stmt.bindLong(5, value.expiresAt);
            }
        };
        this.__updateAdapterOfTimeSyncEntry = new androidx.room.EntityDeletionOrUpdateAdapter<SyncEntry>(__db) {
            @Override
            public String createQuery() {
                // The WHERE id is bound from the same value.offset, so an entry only updates the row
                // that already has its id.
                return "UPDATE OR ABORT `sync_time` SET `id` = ?,`server_id` = ?,`server_time` = ?,`device_time` = ?,`differencee` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, SyncEntry value) {
                stmt.bindLong(1, value.offset);
                stmt.bindLong(2, value.retries);
                if (value.issuer == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.issuer);
                }
                if (value.wrappedKey == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.wrappedKey);
                }
                stmt.bindLong(5, value.expiresAt);
                // The sixth placeholder is the WHERE id and must equal the first, or the row would
                // be moved to a new id.
                stmt.bindLong(6, value.offset);
            }
        };
        // Despite its name, this statement deletes by server_id, so every row sharing that
        // server_id is removed.
        this.__preparedStmtOfDeleteById = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM sync_time WHERE server_id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfClear = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM sync_time";
                return _query;
            }
        };
    }

    // Returns the row id of the new row, which is the assigned id when offset was 0.
    @Override
    public long insert(final SyncEntry timeSyncEntry) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfTimeSyncEntry.insertAndReturnId(timeSyncEntry);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // handleMultiple runs one update per entry in a single transaction. Entries whose id has no
    // row change nothing, and one abort rolls back them all.
    @Override
    public void update(final SyncEntry... timeSyncEntry) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfTimeSyncEntry.handleMultiple(timeSyncEntry);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Returns how many rows were deleted: 0 when no row has that server_id, or 2 when two rows
    // share it.
    @Override
    public int deleteById(final int id) {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction begins, and released in
        // finally after it ends, so the pooled statement is returned even if the delete throws.
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        _stmt.bindLong(1, id);
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    // Deletes every row of sync_time in one transaction, reusing the shared statement like
    // deleteById.
    @Override
    public void clear() {
        __db.assertNotSuspendingTransaction();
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

    // Returns every row as a new SyncEntry, or an empty list, never null, when the table is empty.
    @Override
    public List<SyncEntry> getAll() {
        final String _sql = "SELECT * FROM sync_time";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            // Each column index is looked up by name, so a missing column throws before any row is
            // read.
            final int _cursorIndexOfSyncServerId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            final int _cursorIndexOfServerTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "server_time");
            final int _cursorIndexOfDeviceTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "device_time");
            final int _cursorIndexOfTimeDifference = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "differencee");
            final List<SyncEntry> _result = new ArrayList<SyncEntry>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final SyncEntry _item;
                _item = new SyncEntry();
                // id and server_id are read with getInt although written with bindLong, so values
                // outside the int range would not round-trip.
                _item.offset = _cursor.getInt(_cursorIndexOfId);
                _item.retries = _cursor.getInt(_cursorIndexOfSyncServerId);
                // NULL server_time and device_time come back as null fields, mirroring the null
                // checks in bind.
                if (_cursor.isNull(_cursorIndexOfServerTime)) {
                    _item.issuer = null;
                } else {
                    _item.issuer = _cursor.getString(_cursorIndexOfServerTime);
                }
                if (_cursor.isNull(_cursorIndexOfDeviceTime)) {
                    _item.wrappedKey = null;
                } else {
                    _item.wrappedKey = _cursor.getString(_cursorIndexOfDeviceTime);
                }
                _item.expiresAt = _cursor.getLong(_cursorIndexOfTimeDifference);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Looks up by the server_id column. When several rows share that server_id, only the first row
    // the cursor returns is used; when none match, the result is null.
    @Override
    public SyncEntry getById(final int id) {
        final String _sql = "SELECT * FROM sync_time WHERE server_id = ?";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Room query arguments are 1-based, so the single placeholder is index 1.
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfSyncServerId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            final int _cursorIndexOfServerTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "server_time");
            final int _cursorIndexOfDeviceTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "device_time");
            final int _cursorIndexOfTimeDifference = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "differencee");
            final SyncEntry _result;
            if(_cursor.moveToFirst()) {
                _result = new SyncEntry();
                _result.offset = _cursor.getInt(_cursorIndexOfId);
                _result.retries = _cursor.getInt(_cursorIndexOfSyncServerId);
                if (_cursor.isNull(_cursorIndexOfServerTime)) {
                    _result.issuer = null;
                } else {
                    _result.issuer = _cursor.getString(_cursorIndexOfServerTime);
                }
                if (_cursor.isNull(_cursorIndexOfDeviceTime)) {
                    _result.wrappedKey = null;
                } else {
                    _result.wrappedKey = _cursor.getString(_cursorIndexOfDeviceTime);
                }
                _result.expiresAt = _cursor.getLong(_cursorIndexOfTimeDifference);
            } else {
                // No matching row gives null rather than an empty entry, so callers must check for
                // it.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns new ids in argument order. If any insert aborts, the whole batch rolls back.
    @Override
    public List<Long> insertAll(final SyncEntry... timeSyncEntry) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            List<Long> _result = __insertionAdapterOfTimeSyncEntry.insertAndReturnIdsList(timeSyncEntry);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }
}
