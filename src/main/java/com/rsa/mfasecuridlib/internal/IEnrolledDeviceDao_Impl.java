/*
 * Room data-access code for one table of encrypted CachedRecord rows, each with an integer id
 * column and a blob data column. The constructor builds the insert, delete and update adapters and
 * the clear statement once, bound to the given RoomDatabase. Every write method checks that it is
 * not called from a suspending transaction, runs inside its own transaction and marks it
 * successful only after the statement finishes. An exception therefore skips
 * setTransactionSuccessful, and endTransaction rolls that call back. getAll reads every row into
 * new CachedRecord objects.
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

public final class IEnrolledDeviceDao_Impl implements IEnrolledDeviceDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<CachedRecord> __insertionAdapterOfCachedRecord;

  public final EntityDeletionOrUpdateAdapter<CachedRecord> __deletionAdapterOfCachedRecord;

  public final EntityDeletionOrUpdateAdapter<CachedRecord> __updateAdapterOfCachedRecord;

  /**
   * One compiled DELETE statement is reused across deleteAll calls. Each call acquires it and
   * gives it back.
   */
  public final SharedSQLiteStatement __preparedStmtOfClear;

  public IEnrolledDeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCachedRecord = new EntityInsertionAdapter<CachedRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so the database picks the key, while a record
        // with id 12 is inserted as 12. OR ABORT makes a clashing id throw instead of replacing
        // the row.
        return "INSERT OR ABORT INTO `ibdvjcwzgq` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CachedRecord value) {
        stmt.bindLong(1, value.id);
        // bindBlob cannot take null, so missing data is stored as SQL NULL instead.
        if (value.data == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.data);
        }
      }
    };
    this.__deletionAdapterOfCachedRecord = new EntityDeletionOrUpdateAdapter<CachedRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ibdvjcwzgq` WHERE `pcwwrzakww` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CachedRecord value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfCachedRecord = new EntityDeletionOrUpdateAdapter<CachedRecord>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, as the value to set and as the row to match, so a row keeps its
        // id and only its data changes.
        return "UPDATE OR ABORT `ibdvjcwzgq` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CachedRecord value) {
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
        final String _query = "DELETE FROM ibdvjcwzgq";
        return _query;
      }
    };
  }

  @Override
  public long insert(final CachedRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the new row, including one the database assigned for an id of 0.
      long _result = __insertionAdapterOfCachedRecord.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<CachedRecord> getAll() {
    final String _sql = "SELECT * FROM ibdvjcwzgq";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "pcwwrzakww");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "cxojxetduk");
      // Sized to the row count so the list does not regrow while filling.
      final List<CachedRecord> _result = new ArrayList<CachedRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CachedRecord _item;
        _item = new CachedRecord();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // A NULL data column comes back as a null array, matching how the adapters store null
        // data.
        if (_cursor.isNull(_cursorIndexOfData)) {
          _item.data = null;
        } else {
          _item.data = _cursor.getBlob(_cursorIndexOfData);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object returned to Room's pool even when reading
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final CachedRecord... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One DELETE runs per record, matched on id alone. A record with no matching row deletes
      // nothing and raises no error.
      __deletionAdapterOfCachedRecord.handleMultiple(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final CachedRecord... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // Adds the rows changed by each record, so two records where only one id exists return 1.
      _total += __updateAdapterOfCachedRecord.handleMultiple(records);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction starts and released in finally, after
    // endTransaction, whether or not the delete succeeded.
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
  public List<Long> insertAll(final CachedRecord... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in the order of the records; with none given, the list is empty.
      List<Long> _result = __insertionAdapterOfCachedRecord.insertAndReturnIdsList(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
