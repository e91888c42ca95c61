/*
 * Room data-access object for table ujligpxqfb, which stores LegacyAuthenticator objects in the
 * same two column names BlobRecordDao uses: pcwwrzakww for the integer id and cxojxetduk for the
 * byte-array data. Statements are prepared once in the constructor and bound per record. Every
 * write runs inside its own transaction that commits only if the adapter call returns normally.
 * getAll rebuilds objects from a cursor it always closes.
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

public final class SecondBlobRecordDao implements TokenDao4 {
    /**
     * Provides the transactions for every write; all adapters below compile their statements
     * against it.
     */
    public final RoomDatabase database;
    public final EntityInsertionAdapter<LegacyAuthenticator> insertionAdapter;
    public final EntityDeletionOrUpdateAdapter<LegacyAuthenticator> deletionAdapter;
    public final EntityDeletionOrUpdateAdapter<LegacyAuthenticator> updateAdapter;
    public final SharedSQLiteStatement deleteAllStatement;

    public SecondBlobRecordDao(RoomDatabase database) {
        this.database = database;
        // Parameter 1 is the id and parameter 2 the data blob, or SQL NULL when data is null.
        insertionAdapter = new EntityInsertionAdapter<LegacyAuthenticator>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LegacyAuthenticator record) {
                statement.bindLong(1, record.id);
                byte[] data = record.data;
                if (data == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, data);
                }
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) inserts NULL in place of an id of 0 and stores any other id as
                // given; OR ABORT makes a duplicate key throw instead of replacing the row.
                return "INSERT OR ABORT INTO `ujligpxqfb` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
            }
        };
        deletionAdapter = new EntityDeletionOrUpdateAdapter<LegacyAuthenticator>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LegacyAuthenticator record) {
                statement.bindLong(1, record.id);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `ujligpxqfb` WHERE `pcwwrzakww` = ?";
            }
        };
        // The third parameter repeats the id as the WHERE key, so the row keeps its key and only
        // its blob changes.
        updateAdapter = new EntityDeletionOrUpdateAdapter<LegacyAuthenticator>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LegacyAuthenticator record) {
                statement.bindLong(1, record.id);
                byte[] data = record.data;
                if (data == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, data);
                }
                statement.bindLong(3, record.id);
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `ujligpxqfb` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM ujligpxqfb";
            }
        };
    }

    @Override
    public int delete(LegacyAuthenticator... legacyAuthenticatorArray) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        int count;
        try {
            count = deletionAdapter.handleMultiple(legacyAuthenticatorArray) + 0;
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    @Override
    public long insert(LegacyAuthenticator legacyAuthenticator) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        long insertAndReturnId;
        try {
            insertAndReturnId = insertionAdapter.insertAndReturnId(legacyAuthenticator);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return insertAndReturnId;
    }

    @Override
    public List<LegacyAuthenticator> getAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ujligpxqfb", 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        ArrayList<LegacyAuthenticator> list;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pcwwrzakww");
            int dataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cxojxetduk");
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                LegacyAuthenticator record = new LegacyAuthenticator();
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
    public void update(LegacyAuthenticator... legacyAuthenticatorArray) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            updateAdapter.handleMultiple(legacyAuthenticatorArray);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<Long> insertAll(LegacyAuthenticator... legacyAuthenticatorArray) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        List<Long> list;
        try {
            list = insertionAdapter.insertAndReturnIdsList(legacyAuthenticatorArray);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return list;
    }
}
