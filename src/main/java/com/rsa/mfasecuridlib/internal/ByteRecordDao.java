/*
 * Implements ItemDao for ByteRecord rows on a Room database, each row an integer key plus a
 * nullable blob. The constructor builds the insert, delete and update adapters once and every
 * write reuses them. Each write wraps its adapter call in a transaction that is marked successful
 * only after the call returns, so an exception skips setTransactionSuccessful and endTransaction
 * in the finally block rolls the work back. findAll selects every row and maps each one back to a
 * ByteRecord; a null data field is bound as SQL NULL and read back as null.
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

// ---------------------------------------------------------------
// ByteRecordDao
// Room DAO for ByteRecord rows, each an id and an optional blob
// ---------------------------------------------------------------
public final class ByteRecordDao implements ItemDao {
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<ByteRecord> __insertionAdapterOfByteRecord;
    public final EntityDeletionOrUpdateAdapter<ByteRecord> __deletionAdapterOfByteRecord;
    public final EntityDeletionOrUpdateAdapter<ByteRecord> __updateAdapterOfByteRecord;

    public ByteRecordDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfByteRecord = new EntityInsertionAdapter<ByteRecord>(__db) {
            @Override
            public String createQuery() {
                // nullif sends an id of 0 as NULL instead of 0, while any other id is written as
                // given; OR ABORT makes a conflicting key fail the statement, which throws out of
                // insert and rolls back the transaction.
                return "INSERT OR ABORT INTO `yhuyzcrcqi` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ByteRecord value) {
                stmt.bindLong(1, value.id);
                if (value.data == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.data);
                }
            }
        };
        this.__deletionAdapterOfByteRecord = new EntityDeletionOrUpdateAdapter<ByteRecord>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched on the key alone, so only value.id matters when deleting.
                return "DELETE FROM `yhuyzcrcqi` WHERE `pcwwrzakww` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ByteRecord value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfByteRecord = new EntityDeletionOrUpdateAdapter<ByteRecord>(__db) {
            @Override
            public String createQuery() {
                // The key is bound twice, as the new value and in the WHERE clause, so an update
                // rewrites the blob but leaves the row under the same key.
                return "UPDATE OR ABORT `yhuyzcrcqi` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ByteRecord value) {
                stmt.bindLong(1, value.id);
                if (value.data == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.data);
                }
                stmt.bindLong(3, value.id);
            }
        };
        // Delete-all statement, created but not kept
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM yhuyzcrcqi";
            }
        };
    }

    @Override
    public long insert(ByteRecord record) {
        // Room's guard against running this blocking call inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        long id;
        try {
            id = this.__insertionAdapterOfByteRecord.insertAndReturnId(record);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
        return id;
    }

    @Override
    public List<Long> insertAll(ByteRecord... byteRecords) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        List<Long> results;
        try {
            // All records share one transaction: if any insert aborts, none stay, and the returned
            // ids follow the argument order.
            results = this.__insertionAdapterOfByteRecord.insertAndReturnIdsList(byteRecords);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
        return results;
    }

    @Override
    public void delete(ByteRecord... byteRecords) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__deletionAdapterOfByteRecord.handleMultiple(byteRecords);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int update(ByteRecord... byteRecords) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        int result;
        try {
            // handleMultiple sums the rows each record changed, so records whose key matches no
            // row add 0 to the result.
            result = this.__updateAdapterOfByteRecord.handleMultiple(byteRecords) + 0;
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
        return result;
    }

    @Override
    public List<ByteRecord> findAll() {
        // The query has no bind arguments, hence 0.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM yhuyzcrcqi", 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor cursor = androidx.room.util.DBUtil.query(this.__db, statement, false, null);
        try {
            // dataIndex holds the key column's index and valueIndex the blob column's;
            // getColumnIndexOrThrow throws if either column is absent.
            final int dataIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pcwwrzakww");
            final int valueIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "cxojxetduk");
            final List<ByteRecord> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final ByteRecord item = new ByteRecord();
                item.id = cursor.getInt(dataIndex);
                if (cursor.isNull(valueIndex)) {
                    item.data = null;
                } else {
                    item.data = cursor.getBlob(valueIndex);
                }
                result.add(item);
            }
            return result;
        } finally {
            // Runs even when mapping throws, so the cursor is closed and the pooled query released
            // on every path.
            cursor.close();
            statement.release();
        }
    }
}
