/*
 * Persists StoredRecord2 rows, an integer id and a nullable byte blob, in table jundcuwucp through
 * Room's generated-style adapters and statements. The constructor builds an insert adapter, a
 * delete adapter, an update adapter and a delete-all statement, all bound to the same
 * RoomDatabase. Each write method runs its adapter inside a database transaction that commits only
 * when the adapter returns without throwing. getAll reads rows back with a cursor, mapping column
 * pcwwrzakww to id and cxojxetduk to data.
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
 * Room implementation of {@link TokenDao2} performing the CRUD operations
 * with the database.
 */
public final class BlobDao implements TokenDao2 {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<StoredRecord2> insertAdapter;
    public final EntityDeletionOrUpdateAdapter<StoredRecord2> deleteAdapter;
    public final EntityDeletionOrUpdateAdapter<StoredRecord2> updateAdapter;
    public final SharedSQLiteStatement deleteAllStatement;

    public BlobDao(RoomDatabase database) {
        this.database = database;
        // Binds id to the first placeholder and data to the second, with a null array bound as SQL
        // NULL; nullif(?, 0) turns an id of 0 into NULL so a new record is inserted without an
        // explicit key, and OR ABORT makes a conflict throw instead of replacing a row.
        insertAdapter = new EntityInsertionAdapter<StoredRecord2>(database) {
            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, StoredRecord2 value) {
                statement.bindLong(1, value.id);
                byte[] data = value.data;
                if (data == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, data);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `jundcuwucp` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
            }
        };
        // Only id is bound, because the DELETE matches on pcwwrzakww alone.
        deleteAdapter = new EntityDeletionOrUpdateAdapter<StoredRecord2>(database) {
            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, StoredRecord2 value) {
                statement.bindLong(1, value.id);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `jundcuwucp` WHERE `pcwwrzakww` = ?";
            }
        };
        // id is bound twice: placeholder 1 rewrites the key column to the same value and
        // placeholder 3 selects the row, so a record whose id matches no row changes nothing.
        updateAdapter = new EntityDeletionOrUpdateAdapter<StoredRecord2>(database) {
            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, StoredRecord2 value) {
                statement.bindLong(1, value.id);
                byte[] data = value.data;
                if (data == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, data);
                }
                statement.bindLong(3, value.id);
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `jundcuwucp` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
            }
        };
        // Shared statement with no placeholders, acquired and released by deleteAll without any
        // binding.
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM jundcuwucp";
            }
        };
    }

    @Override
    public int update(StoredRecord2... tokens) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        int count;
        try {
            count = updateAdapter.handleMultiple(tokens);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    @Override
    public long insert(StoredRecord2 token) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        long insertAndReturnId;
        try {
            insertAndReturnId = insertAdapter.insertAndReturnId(token);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return insertAndReturnId;
    }

    @Override
    public List<StoredRecord2> getAll() {
        // The pooled query and the cursor are released in finally even if a column lookup throws;
        // an empty table yields an empty list.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM jundcuwucp", 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(database, query, false, null);
        ArrayList<StoredRecord2> list;
        try {
            // getColumnIndexOrThrow fails before any row is read if either column is missing.
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pcwwrzakww");
            int dataIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "cxojxetduk");
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                StoredRecord2 record = new StoredRecord2();
                // The key column is read with getInt, so each record's id holds an int value.
                record.id = cursor.getInt(idIndex);
                if (cursor.isNull(dataIndex)) {
                    record.data = null;
                } else {
                    record.data = cursor.getBlob(dataIndex);
                }
                list.add(record);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return list;
    }

    @Override
    public int delete(StoredRecord2... tokens) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        int count;
        try {
            count = deleteAdapter.handleMultiple(tokens);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released after endTransaction in
        // finally, so the shared instance goes back to Room even when the delete throws.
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
    public List<Long> insertAll(StoredRecord2... tokens) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        List<Long> list;
        try {
            list = insertAdapter.insertAndReturnIdsList(tokens);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return list;
    }
}
