/*
 * Room data-access object for the authenticator table. It maps ServerRecord fields to columns and
 * back: priority to id, label to uuid, token to friendly_name, version to type and expiresIn to
 * pin_protected. The constructor prepares the statement adapters once against the given
 * RoomDatabase. Each write method wraps its adapter call in its own transaction, so a multi-record
 * call keeps all rows or none. Reads take a pooled RoomSQLiteQuery, walk a cursor by column name
 * and release both in a finally block; every write keys rows by priority.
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

public final class AuthenticatorDao implements RecordDao2 {
    /**
     * Owns the connection and transactions; the adapters and the shared statement below all
     * compile against it, so they act on the same database.
     */
    public final RoomDatabase database;
    public final EntityInsertionAdapter<ServerRecord> insertionAdapter;
    public final EntityDeletionOrUpdateAdapter<ServerRecord> deletionAdapter;
    public final EntityDeletionOrUpdateAdapter<ServerRecord> updateAdapter;
    public final SharedSQLiteStatement deleteAllStatement;

    public AuthenticatorDao(RoomDatabase database) {
        this.database = database;
        // Parameters follow the INSERT column order: id, uuid, friendly_name, type, pin_protected,
        // with null strings bound explicitly as SQL NULL.
        insertionAdapter = new EntityInsertionAdapter<ServerRecord>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, ServerRecord record) {
                statement.bindLong(1, record.priority);
                String uuid = record.label;
                if (uuid == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, uuid);
                }
                String friendlyName = record.token;
                if (friendlyName == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, friendlyName);
                }
                statement.bindLong(4, record.version);
                statement.bindLong(5, record.expiresIn);
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) turns a priority of 0 into NULL, so that record is inserted without
                // an explicit id, while any nonzero priority is written as the id as given; OR
                // ABORT makes a constraint conflict throw instead of replacing a row.
                return "INSERT OR ABORT INTO `authenticator` (`id`,`uuid`,`friendly_name`,`type`,`pin_protected`) VALUES (nullif(?, 0),?,?,?,?)";
            }
        };
        // Only the key is bound, so the row whose id equals the record's priority is removed
        // whatever the other fields hold.
        deletionAdapter = new EntityDeletionOrUpdateAdapter<ServerRecord>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, ServerRecord record) {
                statement.bindLong(1, record.priority);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `authenticator` WHERE `id` = ?";
            }
        };
        // Priority is bound twice, as the new id (parameter 1) and as the WHERE key (parameter 6),
        // so an update rewrites the other four columns of the matching row and leaves its id as it
        // was.
        updateAdapter = new EntityDeletionOrUpdateAdapter<ServerRecord>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, ServerRecord record) {
                statement.bindLong(1, record.priority);
                String uuid = record.label;
                if (uuid == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, uuid);
                }
                String friendlyName = record.token;
                if (friendlyName == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, friendlyName);
                }
                statement.bindLong(4, record.version);
                statement.bindLong(5, record.expiresIn);
                statement.bindLong(6, record.priority);
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `authenticator` SET `id` = ?,`uuid` = ?,`friendly_name` = ?,`type` = ?,`pin_protected` = ? WHERE `id` = ?";
            }
        };
        // One compiled statement reused by every deleteAll call; each acquire must be paired with
        // a release.
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM authenticator";
            }
        };
    }

    @Override
    public long insert(ServerRecord record2) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        long insertAndReturnId;
        try {
            insertAndReturnId = insertionAdapter.insertAndReturnId(record2);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return insertAndReturnId;
    }

    @Override
    public ServerRecord getById(int id) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM authenticator WHERE id = ?", 1);
        query.bindLong(1, id);
        database.assertNotSuspendingTransaction();
        ServerRecord result = null;
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uuid");
            int friendlyNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendly_name");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int pinProtectedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pin_protected");
            if (cursor.moveToFirst()) {
                result = new ServerRecord();
                result.priority = cursor.getInt(idIndex);
                if (cursor.isNull(uuidIndex)) {
                    result.label = null;
                } else {
                    result.label = cursor.getString(uuidIndex);
                }
                result.token = !cursor.isNull(friendlyNameIndex) ? cursor.getString(friendlyNameIndex) : null;
                result.version = cursor.getInt(typeIndex);
                result.expiresIn = cursor.getInt(pinProtectedIndex);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return result;
    }

    @Override
    public List<ServerRecord> getAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM authenticator", 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        ArrayList<ServerRecord> list;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uuid");
            int friendlyNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendly_name");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int pinProtectedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pin_protected");
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ServerRecord record = new ServerRecord();
                record.priority = cursor.getInt(idIndex);
                if (cursor.isNull(uuidIndex)) {
                    record.label = null;
                } else {
                    record.label = cursor.getString(uuidIndex);
                }
                if (cursor.isNull(friendlyNameIndex)) {
                    record.token = null;
                } else {
                    record.token = cursor.getString(friendlyNameIndex);
                }
                record.version = cursor.getInt(typeIndex);
                record.expiresIn = cursor.getInt(pinProtectedIndex);
                list.add(record);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return list;
    }

    @Override
    public List<Long> insertAll(ServerRecord... record2Array) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        List<Long> list;
        try {
            list = insertionAdapter.insertAndReturnIdsList(record2Array);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return list;
    }

    @Override
    public int delete(ServerRecord... record2Array) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        int count;
        try {
            count = deletionAdapter.handleMultiple(record2Array) + 0;
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(statement);
        }
    }

    @Override
    public void update(ServerRecord... record2Array) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            updateAdapter.handleMultiple(record2Array);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
