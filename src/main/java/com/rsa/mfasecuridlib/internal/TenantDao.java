/*
 * Maps NotificationPayload objects to rows of the `tenant` table and back, using Room adapters,
 * pooled queries and one shared statement. Each payload field has one column: status is `id`,
 * requestId is `name`, userId is `alias` and deviceId is `tenant_id`. Every write method runs
 * inside a transaction that is marked successful only after its adapter or statement call returns,
 * so a throwing row rolls back the whole batch. The three readers copy cursor columns into new
 * payloads by looked-up index, and always close the cursor and release the pooled query in
 * finally.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of the tenant table queries
 */
public final class TenantDao implements TokenDao11 {
    /**
     * Every adapter, statement and query in this class runs against this database, which also
     * supplies the transaction calls.
     */
    public final RoomDatabase database;
    public final EntityInsertionAdapter<NotificationPayload> insertionAdapter;
    public final EntityDeletionOrUpdateAdapter<NotificationPayload> deletionAdapter;
    public final EntityDeletionOrUpdateAdapter<NotificationPayload> updateAdapter;
    public final SharedSQLiteStatement deleteAllStatement;

    /**
     * Builds the three entity adapters and the delete-all statement once; Room reuses each
     * compiled statement across calls while it is not in use.
     */
    public TenantDao(RoomDatabase database) {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter<NotificationPayload>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, NotificationPayload value) {
                // Placeholders follow the column order of createQuery: 1 id, 2 name, 3 alias, 4
                // tenant_id; a null string goes through bindNull, since bindString does not accept
                // null.
                stmt.bindLong(1, value.status);
                String name = value.requestId;
                if (name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, name);
                }
                String alias = value.userId;
                if (alias == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, alias);
                }
                String tenantId = value.deviceId;
                if (tenantId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, tenantId);
                }
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) turns a status of 0 into NULL, so a payload inserted with status 0
                // gets its id from SQLite when `id` is an integer primary key; OR ABORT makes a
                // conflicting row throw, and the enclosing transaction then rolls back.
                return "INSERT OR ABORT INTO `tenant` (`id`,`name`,`alias`,`tenant_id`) VALUES (nullif(?, 0),?,?,?)";
            }
        };
        deletionAdapter = new EntityDeletionOrUpdateAdapter<NotificationPayload>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, NotificationPayload value) {
                // Only the id is bound, so rows are matched on status alone and the other payload
                // fields are ignored.
                stmt.bindLong(1, value.status);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `tenant` WHERE `id` = ?";
            }
        };
        updateAdapter = new EntityDeletionOrUpdateAdapter<NotificationPayload>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, NotificationPayload value) {
                stmt.bindLong(1, value.status);
                String name = value.requestId;
                if (name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, name);
                }
                String alias = value.userId;
                if (alias == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, alias);
                }
                String tenantId = value.deviceId;
                if (tenantId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, tenantId);
                }
                // status is bound twice, as the new `id` at placeholder 1 and as the WHERE key at
                // 5, so an update never moves a row to another id, and a payload whose status
                // matches no row changes nothing.
                stmt.bindLong(5, value.status);
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `tenant` SET `id` = ?,`name` = ?,`alias` = ?,`tenant_id` = ? WHERE `id` = ?";
            }
        };
        // Empties the whole table; with no placeholders, one compiled instance serves every call.
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM tenant";
            }
        };
    }

    @Override
    public int deleteTokens(NotificationPayload... tokens) {
        // Room throws here when the calling thread is inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        int total;
        try {
            // handleMultiple runs the DELETE once per payload and sums the affected rows, so the
            // result counts only payloads whose id existed; an empty array returns 0.
            total = deletionAdapter.handleMultiple(tokens);
            database.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, so an exception
            // from the adapter rolls back every deletion in the batch.
            database.endTransaction();
        }
        return total;
    }

    @Override
    public long insertToken(NotificationPayload token) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        long insertedId;
        try {
            // Returns the rowid of the new row, for example the id SQLite assigned when status was
            // 0; a constraint conflict throws instead.
            insertedId = insertionAdapter.insertAndReturnId(token);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return insertedId;
    }

    @Override
    public NotificationPayload findTokenById(int id) {
        // The pooled query has one argument slot; it must be released in finally so the object
        // goes back to Room's pool.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM tenant WHERE id = ?", 1);
        query.bindLong(1, id);
        database.assertNotSuspendingTransaction();
        NotificationPayload result = null;
        // false means the cursor is not copied into memory first, and null means no cancellation
        // signal.
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            // Columns are looked up by name, not by fixed position; a missing column throws
            // IllegalArgumentException before any row is read.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int aliasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "alias");
            int tenantIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tenant_id");
            // Only the first matching row is read; when none matches, result stays null and the
            // caller gets null.
            if (cursor.moveToFirst()) {
                result = new NotificationPayload();
                result.status = cursor.getInt(idIndex);
                if (cursor.isNull(nameIndex)) {
                    result.requestId = null;
                } else {
                    result.requestId = cursor.getString(nameIndex);
                }
                if (cursor.isNull(aliasIndex)) {
                    result.userId = null;
                } else {
                    result.userId = cursor.getString(aliasIndex);
                }
                if (cursor.isNull(tenantIdIndex)) {
                    result.deviceId = null;
                } else {
                    result.deviceId = cursor.getString(tenantIdIndex);
                }
            }
        } finally {
            cursor.close();
            query.release();
        }
        return result;
    }

    @Override
    public NotificationPayload findTokenBySerial(String serialNumber) {
        // Searches the `name` column, which holds requestId.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM tenant WHERE name =?", 1);
        // A null serial binds SQL NULL, and `name = NULL` is never true in SQL, so a null argument
        // returns null even when rows have a NULL name.
        if (serialNumber == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, serialNumber);
        }
        database.assertNotSuspendingTransaction();
        NotificationPayload result = null;
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int aliasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "alias");
            int tenantIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tenant_id");
            if (cursor.moveToFirst()) {
                result = new NotificationPayload();
                result.status = cursor.getInt(idIndex);
                if (cursor.isNull(nameIndex)) {
                    result.requestId = null;
                } else {
                    result.requestId = cursor.getString(nameIndex);
                }
                if (cursor.isNull(aliasIndex)) {
                    result.userId = null;
                } else {
                    result.userId = cursor.getString(aliasIndex);
                }
                if (cursor.isNull(tenantIdIndex)) {
                    result.deviceId = null;
                } else {
                    result.deviceId = cursor.getString(tenantIdIndex);
                }
            }
        } finally {
            cursor.close();
            query.release();
        }
        return result;
    }

    @Override
    public List<NotificationPayload> findAllTokens() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM tenant", 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        ArrayList<NotificationPayload> list;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int aliasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "alias");
            int tenantIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tenant_id");
            // getCount only pre-sizes the list; an empty table yields an empty list, never null.
            list = new ArrayList<>(cursor.getCount());
            // The cursor starts before the first row, so the first moveToNext lands on row one and
            // the loop visits each row once.
            while (cursor.moveToNext()) {
                NotificationPayload item = new NotificationPayload();
                item.status = cursor.getInt(idIndex);
                if (cursor.isNull(nameIndex)) {
                    item.requestId = null;
                } else {
                    item.requestId = cursor.getString(nameIndex);
                }
                if (cursor.isNull(aliasIndex)) {
                    item.userId = null;
                } else {
                    item.userId = cursor.getString(aliasIndex);
                }
                if (cursor.isNull(tenantIdIndex)) {
                    item.deviceId = null;
                } else {
                    item.deviceId = cursor.getString(tenantIdIndex);
                }
                list.add(item);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return list;
    }

    @Override
    public List<Long> insertTokens(NotificationPayload... tokens) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        List<Long> ids;
        try {
            // Inserts the payloads in order inside one transaction and returns their rowids in the
            // same order; one conflict aborts and rolls back the whole batch.
            ids = insertionAdapter.insertAndReturnIdsList(tokens);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return ids;
    }

    @Override
    public void deleteAllTokens() {
        database.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in finally, so it
        // returns to the pool even when the delete throws.
        SupportSQLiteStatement stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(stmt);
        }
    }

    @Override
    public int countTokens() {
        int count = 0;
        // count is only the fallback for a cursor with no first row; COUNT(*) yields one row, so
        // the value normally comes from column 0.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM tenant", 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : count;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public void updateTokens(NotificationPayload... tokens) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The affected-row count from handleMultiple is discarded, so callers cannot tell
            // whether any payload matched an existing id.
            updateAdapter.handleMultiple(tokens);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
