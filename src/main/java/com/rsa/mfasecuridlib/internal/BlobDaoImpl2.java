/*
 * Stores encrypted byte payloads through Room. Each entity maps its id to the key column and its
 * data to the blob column of one table. The constructor builds one insert, delete and update
 * adapter and one shared delete-all statement, and every method reuses them against the same
 * database. Each write runs in its own transaction that commits only when the statement returns
 * without throwing. Reads turn each cursor row back into a new entity.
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
 * DAO implementation class for encrypted serialized data
 */
public final class BlobDaoImpl2 implements ItemStore {
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<BlobEntity> __insertionAdapterOfBlobEntity;
    public final EntityDeletionOrUpdateAdapter<BlobEntity> __deletionAdapterOfBlobEntity;
    public final EntityDeletionOrUpdateAdapter<BlobEntity> __updateAdapterOfBlobEntity;
    public final SharedSQLiteStatement __preparedStmtOfDeleteAllBlobEntity;

    public BlobDaoImpl2(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfBlobEntity = new EntityInsertionAdapter<BlobEntity>(database) {
            @Override
            public String createQuery() {
                // nullif turns a bound id of 0 into NULL, so an entity still at id 0 is inserted
                // without an explicit key, while any other id is written as given. OR ABORT makes
                // a key clash throw instead of replacing the existing row.
                return "INSERT OR ABORT INTO `sxepdrxwmx` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, BlobEntity value) {
                statement.bindLong(1, (long)value.id);
                byte[] encrypted = value.data;
                // A null data array is written as SQL NULL; the isNull check in getItems turns it
                // back into null, so a missing payload survives the round trip.
                if (encrypted == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, encrypted);
                }
            }
        };

        this.__deletionAdapterOfBlobEntity = new EntityDeletionOrUpdateAdapter<BlobEntity>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `sxepdrxwmx` WHERE `pcwwrzakww` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, BlobEntity value) {
                statement.bindLong(1, (long) value.id);
            }
        };
        this.__updateAdapterOfBlobEntity = new EntityDeletionOrUpdateAdapter<BlobEntity>(database) {
            @Override
            public String createQuery() {
                // The id is bound both as the new value and as the WHERE key, so the key never
                // changes: an entity with id 5 runs SET id = 5 WHERE id = 5. An id with no
                // matching row updates nothing and raises no error.
                return "UPDATE OR ABORT `sxepdrxwmx` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, BlobEntity value) {
                statement.bindLong(1, (long) value.id);
                byte[] encrypted = value.data;
                if (encrypted == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, encrypted);
                }

                statement.bindLong(3, (long) value.id);
            }
        };
        this.__preparedStmtOfDeleteAllBlobEntity = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM sxepdrxwmx";
            }
        };
    }

    @Override
    public int deleteItems(BlobEntity... statements) {
        // Room's check that no suspending transaction is in progress; every method here runs it
        // before its blocking database work.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        int result;
        try {
            // handleMultiple runs the delete once per entity and sums the affected rows. An id
            // with no row adds 0, so the result can be smaller than the number of entities passed.
            result = this.__deletionAdapterOfBlobEntity.handleMultiple(statements) + 0;
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return result;
    }

    @Override
    public long insertItem(BlobEntity entity) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        long _result;
        try {
            _result = this.__insertionAdapterOfBlobEntity.insertAndReturnId(entity);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return _result;
    }

    @Override
    public List<BlobEntity> getItems() {
        // The query takes no arguments; the finally below releases it back to Room and closes the
        // cursor, even when reading a row throws.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sxepdrxwmx", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = androidx.room.util.DBUtil.query(this.__db, _statement, false, null);

        ArrayList<BlobEntity> _result;
        try {
            // Throws if the table lacks the column, so a schema mismatch fails here instead of
            // filling entities with wrong data.
            int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "pcwwrzakww");
            int _cursorIndexOfData = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "cxojxetduk");
            // Presized to the row count; an empty table gives an empty list, never null.
            _result = new ArrayList<>(_cursor.getCount());

            while(_cursor.moveToNext()) {
                BlobEntity _item = new BlobEntity();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfData)) {
                    _item.data = null;
                } else {
                    _item.data = _cursor.getBlob(_cursorIndexOfData);
                }

                _result.add(_item);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    @Override
    public List<Long> insertItems(BlobEntity... entities) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        List<Long> inserted;
        try {
            // Returns one id per entity in array order. If one insert aborts, the exception skips
            // setTransactionSuccessful and the whole batch is rolled back.
            inserted = this.__insertionAdapterOfBlobEntity.insertAndReturnIdsList(entities);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return inserted;
    }

    @Override
    public void clear() {
        this.__db.assertNotSuspendingTransaction();
        // The shared compiled statement is acquired here and released in finally, so it is handed
        // back for reuse even when the delete throws.
        androidx.sqlite.db.SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteAllBlobEntity.acquire();
        this.__db.beginTransaction();

        try {
            stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAllBlobEntity.release(stmt);
        }

    }

    @Override
    public void updateItems(BlobEntity... items) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            // All updates share one transaction, so a failure on any entity also undoes the
            // updates made before it.
            this.__updateAdapterOfBlobEntity.handleMultiple(items);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }
}
