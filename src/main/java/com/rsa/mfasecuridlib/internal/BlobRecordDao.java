/*
 * Room data-access object for table keeuoijayy, storing TokenRecord4 objects as an integer key
 * pcwwrzakww taken from id and a binary column cxojxetduk taken from data. The constructor
 * prepares insert, delete-by-key and update-by-key adapters plus a shared delete-all statement.
 * Each write method runs its adapter inside one transaction that is marked successful only after
 * the call returns, so a throwing call leaves the table as it was. getAll is the only read and
 * maps every row back into a new TokenRecord4.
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

public final class BlobRecordDao implements ProfileDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<TokenRecord4> insertionAdapter;
    public final EntityDeletionOrUpdateAdapter<TokenRecord4> deletionAdapter;
    public final EntityDeletionOrUpdateAdapter<TokenRecord4> updateAdapter;
    public final SharedSQLiteStatement deleteAllStatement;

    public BlobRecordDao(RoomDatabase database) {
        this.database = database;
        // A null data array is bound as SQL NULL and read back as null by getAll, so a record can
        // round-trip without a payload.
        insertionAdapter = new EntityInsertionAdapter<TokenRecord4>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, TokenRecord4 record) {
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
                // An id of 0 becomes NULL through nullif, so no explicit key is written; any other
                // id is stored as given, and a key conflict aborts with an exception.
                return "INSERT OR ABORT INTO `keeuoijayy` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
            }
        };
        deletionAdapter = new EntityDeletionOrUpdateAdapter<TokenRecord4>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, TokenRecord4 record) {
                statement.bindLong(1, record.id);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `keeuoijayy` WHERE `pcwwrzakww` = ?";
            }
        };
        // id fills both the SET key and the WHERE key, so for the row with that id only data is
        // effectively rewritten.
        updateAdapter = new EntityDeletionOrUpdateAdapter<TokenRecord4>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, TokenRecord4 record) {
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
                return "UPDATE OR ABORT `keeuoijayy` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM keeuoijayy";
            }
        };
    }

    @Override
    public int delete(TokenRecord4... tokenRecord4Array) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        int count;
        try {
            count = deletionAdapter.handleMultiple(tokenRecord4Array) + 0;
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    @Override
    public long insert(TokenRecord4 tokenRecord4) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        long insertAndReturnId;
        try {
            insertAndReturnId = insertionAdapter.insertAndReturnId(tokenRecord4);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return insertAndReturnId;
    }

    @Override
    public List<TokenRecord4> getAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM keeuoijayy", 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        ArrayList<TokenRecord4> list;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pcwwrzakww");
            int dataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cxojxetduk");
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                TokenRecord4 record = new TokenRecord4();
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
    public void update(TokenRecord4... tokenRecord4s) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            updateAdapter.handleMultiple(tokenRecord4s);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<Long> insertAll(TokenRecord4... tokenRecord4s) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        List<Long> list;
        try {
            list = insertionAdapter.insertAndReturnIdsList(tokenRecord4s);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return list;
    }
}
