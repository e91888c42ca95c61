/*
 * Room data access for BlobRecord rows, each an integer id and a nullable byte array. Three
 * adapters bind a record's fields into prepared delete, insert and update statements. Each write
 * method wraps its adapter call in a transaction that is marked successful only after the call
 * returns, so an exception rolls back the whole batch. getAll reads every row through a cursor.
 * Every method first checks that it is not running inside a suspending transaction.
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

public final class BlobRecordDao2 implements RecordDao5 {

    /**
     * Shared by the adapters and all methods; every write opens and ends its transaction on it.
     */
    public final RoomDatabase database;

    public final EntityDeletionOrUpdateAdapter<BlobRecord> deleteAdapter;

    public final EntityInsertionAdapter<BlobRecord> insertAdapter;

    public final EntityDeletionOrUpdateAdapter<BlobRecord> updateAdapter;

    public class DeleteAdapter extends EntityDeletionOrUpdateAdapter {
        public DeleteAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object item) {
            // Delete matches on the id alone, so the data array plays no part.
            statement.bindLong(1, ((BlobRecord) item).id);
        }

        @Override
        public String createQuery() {
            return "DELETE FROM `eeahplkzow` WHERE `pcwwrzakww` = ?";
        }
    }

    public class InsertAdapter extends EntityInsertionAdapter {
        public InsertAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object item) {
            KeyBlob record = (BlobRecord) item;
            // Position 1 is the id. Position 2 is the data, bound as SQL NULL when the array is
            // null.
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
            // nullif(?, 0) stores NULL in place of an id of 0, while a nonzero id is inserted as
            // given. OR ABORT makes a conflicting row fail the statement.
            return "INSERT OR ABORT INTO `eeahplkzow` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
        }
    }

    public class UpdateAdapter extends EntityDeletionOrUpdateAdapter {
        public UpdateAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object item) {
            KeyBlob record = (BlobRecord) item;
            statement.bindLong(1, record.id);
            byte[] data = record.data;
            if (data == null) {
                statement.bindNull(2);
            } else {
                statement.bindBlob(2, data);
            }
            // The id is bound twice: position 1 sets the column and position 3 selects the row, so
            // each record rewrites the row carrying its own id.
            statement.bindLong(3, record.id);
        }

        @Override
        public String createQuery() {
            return "UPDATE OR ABORT `eeahplkzow` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
        }
    }

    public BlobRecordDao2(final RoomDatabase database) {
        this.database = database;
        // The adapters are created once here and reused by every call.
        this.deleteAdapter = new DeleteAdapter(database);
        this.insertAdapter = new InsertAdapter(database);
        this.updateAdapter = new UpdateAdapter(database);
        new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM eeahplkzow";
            }
        };
    }

    @Override
    public long insert(BlobRecord blobRecord) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns the id of the new row. A thrown insert skips setTransactionSuccessful, so
            // endTransaction rolls it back.
            long insertAndReturnId = this.insertAdapter.insertAndReturnId(blobRecord);
            this.database.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<Long> insertAll(BlobRecord... blobRecords) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Ids are returned in the same order as the arguments, and one failing record rolls
            // back the whole batch.
            List<Long> insertAndReturnIdsList = this.insertAdapter.insertAndReturnIdsList(blobRecords);
            this.database.setTransactionSuccessful();
            return insertAndReturnIdsList;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<BlobRecord> getAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM eeahplkzow", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(this.database, query, false, null);
        try {
            // Column positions are looked up by name once; a missing column throws before any row
            // is read.
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pcwwrzakww");
            int dataIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "cxojxetduk");
            ArrayList<BlobRecord> records = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                BlobRecord record = new BlobRecord();
                record.id = cursor.getInt(idIndex);
                if (cursor.isNull(dataIndex)) {
                    // A NULL data column becomes a null array, matching how the adapters bind a
                    // null array.
                    record.data = null;
                } else {
                    record.data = cursor.getBlob(dataIndex);
                }
                records.add(record);
            }
            return records;
        } finally {
            // The cursor is closed and the query released even when reading throws.
            cursor.close();
            query.release();
        }
    }

    @Override
    public void update(BlobRecord... blobRecords) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Rows are matched by each record's id; a record with no matching row changes nothing
            // and raises no error.
            this.updateAdapter.handleMultiple(blobRecords);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int deleteAll(BlobRecord... blobRecords) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns the number of rows deleted summed over all records; a record with no row
            // adds 0.
            int handleMultiple = this.deleteAdapter.handleMultiple(blobRecords) + 0;
            this.database.setTransactionSuccessful();
            return handleMultiple;
        } finally {
            this.database.endTransaction();
        }
    }
}
