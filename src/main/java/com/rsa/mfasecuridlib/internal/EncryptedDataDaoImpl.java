/*
 * Room data-access object for a two-column table of StoredRecord entities, holding the id in the
 * first column and a byte-array payload in the second. Insert, update, delete and clear each run
 * in their own transaction, which rolls back on any exception, and getAll copies every row into a
 * new StoredRecord.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.util.DBUtil;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class EncryptedDataDaoImpl implements MethodDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<StoredRecord> __insertionAdapterOfStoredRecord;

  public final EntityDeletionOrUpdateAdapter<StoredRecord> __deletionAdapterOfStoredRecord;

  public final EntityDeletionOrUpdateAdapter<StoredRecord> __updateAdapterOfStoredRecord;

  public final SharedSQLiteStatement __preparedStmtOfClear;

  public EncryptedDataDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) stores an id of 0 as NULL so the database assigns the id, which insert returns;
    // a conflicting id aborts and throws.
    this.__insertionAdapterOfStoredRecord = new EntityInsertionAdapter<StoredRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `rmoonqnxkk` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoredRecord value) {
        stmt.bindLong(1, value.id);
        // A null payload is stored as SQL NULL and comes back as null from getAll.
        if (value.data == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.data);
        }
      }
    };
    this.__deletionAdapterOfStoredRecord = new EntityDeletionOrUpdateAdapter<StoredRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `rmoonqnxkk` WHERE `pcwwrzakww` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoredRecord value) {
        stmt.bindLong(1, value.id);
      }
    };
    // id is bound twice, as the new value and in the WHERE clause, so an update changes the data
    // but never moves a row to another id; a record with no matching row changes nothing.
    this.__updateAdapterOfStoredRecord = new EntityDeletionOrUpdateAdapter<StoredRecord>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `rmoonqnxkk` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoredRecord value) {
        stmt.bindLong(1, value.id);
        if (value.data == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.data);
        }
        stmt.bindLong(3, value.id);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM rmoonqnxkk";
        return _query;
      }
    };
  }

  @Override
  public long insert(final StoredRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfStoredRecord.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<StoredRecord> getAll() {
    final String _sql = "SELECT * FROM rmoonqnxkk";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "pcwwrzakww");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "cxojxetduk");
      // Rows come back in whatever order SQLite returns them, since there is no ORDER BY; an empty
      // table yields an empty list.
      final List<StoredRecord> _result = new ArrayList<StoredRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StoredRecord _item;
        _item = new StoredRecord();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfData)) {
          _item.data = null;
        } else {
          _item.data = _cursor.getBlob(_cursorIndexOfData);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final StoredRecord... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfStoredRecord.handleMultiple(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final StoredRecord... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // Counts only the rows the UPDATE actually changed, so records whose id is absent add 0.
      _total += __updateAdapterOfStoredRecord.handleMultiple(records);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and released in finally after the
    // transaction ends, so the pool gets it back even on failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<Long> insertAll(final StoredRecord... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole batch, so an aborted insert discards the earlier ones
      // too; ids come back in argument order.
      List<Long> _result = __insertionAdapterOfStoredRecord.insertAndReturnIdsList(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
