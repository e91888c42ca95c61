/*
 * Stores records made of a numeric id and an optional byte array in one Room table, turning each
 * record into statement parameters on write and back into a record from a cursor on read. The
 * constructor builds an insert, a delete and an update adapter and one shared delete-all
 * statement, all on the same database. Every write method opens a transaction, runs its adapter or
 * statement and marks success before ending, so an exception leaves the work rolled back. The
 * single read, getAll, runs without a transaction and closes its cursor before returning.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class BlobDaoImpl implements RecordDao {
  // Database that every method here runs its transactions and queries on; the adapters and the
  // shared statement are built on it as well.
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<BlobRecordEntity> __insertionAdapterOfBlobRecordEntity;

  public final EntityDeletionOrUpdateAdapter<BlobRecordEntity> __deletionAdapterOfBlobRecordEntity;

  public final EntityDeletionOrUpdateAdapter<BlobRecordEntity> __updateAdapterOfBlobRecordEntity;

  public final SharedSQLiteStatement __preparedStmtOfClear;

  public BlobDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBlobRecordEntity = new EntityInsertionAdapter<BlobRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so such a record is inserted without an explicit key
        // value; OR ABORT makes a constraint conflict throw.
        return "INSERT OR ABORT INTO `jidgnmwtwr` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlobRecordEntity value) {
        stmt.bindLong(1, value.id);
        // A null byte array is written as SQL NULL and getAll turns NULL back into a null field,
        // so null survives the round trip.
        if (value.data == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.data);
        }
      }
    };
    this.__deletionAdapterOfBlobRecordEntity = new EntityDeletionOrUpdateAdapter<BlobRecordEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `jidgnmwtwr` WHERE `pcwwrzakww` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlobRecordEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfBlobRecordEntity = new EntityDeletionOrUpdateAdapter<BlobRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // The new id and the WHERE id get the same value, so the key never changes, and a record
        // whose id has no row updates nothing.
        return "UPDATE OR ABORT `jidgnmwtwr` SET `pcwwrzakww` = ?,`cxojxetduk` = ? WHERE `pcwwrzakww` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlobRecordEntity value) {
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
        final String _query = "DELETE FROM jidgnmwtwr";
        return _query;
      }
    };
  }

  @Override
  public int deleteBlobs(final BlobRecordEntity... blob) {
    // Room throws here if the call is made from inside a coroutine transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the delete once per record and sums the rows removed, so a call with
      // no arguments gives 0 and an id with no row adds 0.
      _total +=__deletionAdapterOfBlobRecordEntity.handleMultiple(blob);
      // Reached only when no exception escaped; without it endTransaction rolls the work back.
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateBlobs(final BlobRecordEntity... blob) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfBlobRecordEntity.handleMultiple(blob);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final BlobRecordEntity blob) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id given to the new row; on an aborted insert the exception passes through
      // and the finally block ends the transaction without committing.
      long _result = __insertionAdapterOfBlobRecordEntity.insertAndReturnId(blob);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<BlobRecordEntity> getAll() {
    final String _sql = "SELECT * FROM jidgnmwtwr";
    // A pooled query with no bind arguments; it goes back to the pool in the finally block and
    // must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once by name before the loop, and a missing column throws
      // rather than reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "pcwwrzakww");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "cxojxetduk");
      final List<BlobRecordEntity> _result = new ArrayList<BlobRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BlobRecordEntity _item;
        _item = new BlobRecordEntity();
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
  public List<Long> insertBlobs(final BlobRecordEntity... blob) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One id per record, in argument order.
      List<Long> _result = __insertionAdapterOfBlobRecordEntity.insertAndReturnIdsList(blob);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The compiled delete-all statement is shared, so it is acquired here and released in finally
    // even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is dropped because clear returns nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }
}
