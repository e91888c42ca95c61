/*
 * Stores ServerMessage objects in the transport_crypto_key table through Room adapters, shared
 * statements and cursor queries, each write inside a database transaction that commits only when
 * the adapter or statement returns without throwing. The bind and read code fix the mapping:
 * attempts to id, retryCount to server_id, instanceKey to server_key, sessionToken to
 * transport_key and encryptedPayload to security_id. Deletes and updates by object match on id,
 * while findById and deleteById match on server_id. Pooled queries and statements are released in
 * finally blocks.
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
 * Room implementation of {@link TransportCryptoKeyDao} performing the CRUD operations
 * on the transport_crypto_key table.
 */
public final class TransportCryptoKeyDao2 implements TransportCryptoKeyDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<ServerMessage> insertAdapter;
    public final EntityDeletionOrUpdateAdapter<ServerMessage> deleteAdapter;
    public final EntityDeletionOrUpdateAdapter<ServerMessage> updateAdapter;
    public final SharedSQLiteStatement deleteByServerIdStatement;
    public final SharedSQLiteStatement deleteAllStatement;

    public TransportCryptoKeyDao2(RoomDatabase database) {
        this.database = database;
        // Placeholders 1 to 5 follow the column list in createQuery; nullif(?, 0) turns an
        // attempts value of 0 into NULL so the row is inserted without an explicit id, and each
        // null string binds as SQL NULL.
        insertAdapter = new EntityInsertionAdapter<ServerMessage>(database) {
            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, ServerMessage value) {
                statement.bindLong(1, value.attempts);
                statement.bindLong(2, value.retryCount);
                String instanceKey = value.instanceKey;
                if (instanceKey == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, instanceKey);
                }
                String sessionToken = value.sessionToken;
                if (sessionToken == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, sessionToken);
                }
                String encryptedPayload = value.encryptedPayload;
                if (encryptedPayload == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, encryptedPayload);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `transport_crypto_key` (`id`,`server_id`,`server_key`,`transport_key`,`security_id`) VALUES (nullif(?, 0),?,?,?,?)";
            }
        };
        // Only attempts is bound, because the DELETE matches the id column alone.
        deleteAdapter = new EntityDeletionOrUpdateAdapter<ServerMessage>(database) {
            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, ServerMessage value) {
                statement.bindLong(1, value.attempts);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `transport_crypto_key` WHERE `id` = ?";
            }
        };
        // attempts is bound at 1 to rewrite id and again at 6 to pick the row, so the id stays the
        // same and a message whose attempts matches no row updates nothing.
        updateAdapter = new EntityDeletionOrUpdateAdapter<ServerMessage>(database) {
            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, ServerMessage value) {
                statement.bindLong(1, value.attempts);
                statement.bindLong(2, value.retryCount);
                String instanceKey = value.instanceKey;
                if (instanceKey == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, instanceKey);
                }
                String sessionToken = value.sessionToken;
                if (sessionToken == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, sessionToken);
                }
                String encryptedPayload = value.encryptedPayload;
                if (encryptedPayload == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, encryptedPayload);
                }
                statement.bindLong(6, value.attempts);
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `transport_crypto_key` SET `id` = ?,`server_id` = ?,`server_key` = ?,`transport_key` = ?,`security_id` = ? WHERE `id` = ?";
            }
        };
        // Placeholder 1 takes a server_id value, which deleteById binds before running the
        // statement.
        deleteByServerIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM transport_crypto_key WHERE server_id=?";
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM transport_crypto_key";
            }
        };
    }

    @Override
    public long insert(ServerMessage serverMessage) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        long insertAndReturnId;
        try {
            insertAndReturnId = insertAdapter.insertAndReturnId(serverMessage);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return insertAndReturnId;
    }

    @Override
    public ServerMessage findById(int requestId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM transport_crypto_key WHERE server_id = ?", 1);
        query.bindLong(1, requestId);
        database.assertNotSuspendingTransaction();
        ServerMessage result = null;
        Cursor cursor = androidx.room.util.DBUtil.query(database, query, false, null);
        try {
            // Column indexes are resolved once before reading, and getColumnIndexOrThrow fails if
            // any of the five columns is missing.
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int serverIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int serverKeyIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "server_key");
            int transportKeyIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "transport_key");
            int securityIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "security_id");
            if (cursor.moveToFirst()) {
                result = new ServerMessage();
                result.attempts = cursor.getInt(idIndex);
                result.retryCount = cursor.getInt(serverIdIndex);
                if (cursor.isNull(serverKeyIndex)) {
                    result.instanceKey = null;
                } else {
                    result.instanceKey = cursor.getString(serverKeyIndex);
                }
                if (cursor.isNull(transportKeyIndex)) {
                    result.sessionToken = null;
                } else {
                    result.sessionToken = cursor.getString(transportKeyIndex);
                }
                if (cursor.isNull(securityIdIndex)) {
                    result.encryptedPayload = null;
                } else {
                    result.encryptedPayload = cursor.getString(securityIdIndex);
                }
            }
        } finally {
            cursor.close();
            query.release();
        }
        return result;
    }

    @Override
    public List<ServerMessage> getAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM transport_crypto_key", 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(database, query, false, null);
        ArrayList<ServerMessage> list;
        try {
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int serverIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "server_id");
            int serverKeyIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "server_key");
            int transportKeyIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "transport_key");
            int securityIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "security_id");
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ServerMessage item = new ServerMessage();
                item.attempts = cursor.getInt(idIndex);
                item.retryCount = cursor.getInt(serverIdIndex);
                if (cursor.isNull(serverKeyIndex)) {
                    item.instanceKey = null;
                } else {
                    item.instanceKey = cursor.getString(serverKeyIndex);
                }
                if (cursor.isNull(transportKeyIndex)) {
                    item.sessionToken = null;
                } else {
                    item.sessionToken = cursor.getString(transportKeyIndex);
                }
                if (cursor.isNull(securityIdIndex)) {
                    item.encryptedPayload = null;
                } else {
                    item.encryptedPayload = cursor.getString(securityIdIndex);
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
    public void update(ServerMessage... serverMessages) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            updateAdapter.handleMultiple(serverMessages);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<Long> insertAll(ServerMessage... serverMessages) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        List<Long> list;
        try {
            list = insertAdapter.insertAndReturnIdsList(serverMessages);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return list;
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        // Acquired before the transaction and released after endTransaction in finally, so the
        // shared statement goes back to Room even if the delete throws.
        androidx.sqlite.db.SupportSQLiteStatement statement = deleteAllStatement.acquire();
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
    public void deleteById(int requestId) {
        database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement statement = deleteByServerIdStatement.acquire();
        statement.bindLong(1, requestId);
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteByServerIdStatement.release(statement);
        }
    }

    @Override
    public int count() {
        // COUNT(*) yields a single row, so the 0 fallback applies only if the cursor has no first
        // row.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM transport_crypto_key", 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(database, query, false, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public int delete(ServerMessage... serverMessages) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        int count;
        try {
            count = deleteAdapter.handleMultiple(serverMessages);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }
}
