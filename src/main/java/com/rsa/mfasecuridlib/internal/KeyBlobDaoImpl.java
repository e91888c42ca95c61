/*
 * Stores TokenRecord5 rows, each an integer id plus an optional byte blob, in table mljkfobcob
 * through Room. Column pcwwrzakww holds id and column cxojxetduk holds data. The insertion adapter
 * serves both single and batch inserts, the deletion adapter removes rows by id, and a shared
 * statement clears the whole table. Every write runs in its own transaction, and getAll rebuilds
 * objects from the cursor.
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

public final class KeyBlobDaoImpl implements ProfileDao2 {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<TokenRecord5> __insertionAdapterOfTokenRecord5;

  public final EntityDeletionOrUpdateAdapter<TokenRecord5> __deletionAdapterOfTokenRecord5;

  public final SharedSQLiteStatement __preparedStmtOfClear;

  public KeyBlobDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTokenRecord5 = new EntityInsertionAdapter<TokenRecord5>(__db) {
      @Override
      public String createQuery() {
        // nullif maps an id of 0 to NULL, so the database supplies the key for a record that does
        // not have one yet; OR ABORT makes a duplicate id throw.
        return "INSERT OR ABORT INTO `mljkfobcob` (`pcwwrzakww`,`cxojxetduk`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenRecord5 value) {
        stmt.bindLong(1, value.id);
        // A null data array is stored as SQL NULL rather than passed to bindBlob.
        if (value.data == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.data);
        }
      }
    };
    this.__deletionAdapterOfTokenRecord5 = new EntityDeletionOrUpdateAdapter<TokenRecord5>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only, so the data passed in a record does not affect which row is deleted.
        return "DELETE FROM `mljkfobcob` WHERE `pcwwrzakww` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenRecord5 value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM mljkfobcob";
        return _query;
      }
    };
  }

  @Override
  public long insert(TokenRecord5 keyBlob) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTokenRecord5.insertAndReturnId(keyBlob);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TokenRecord5> getAll() {
    final String _sql = "SELECT * FROM mljkfobcob";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column names are resolved once before the loop; a missing column throws before any row is
      // mapped.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "pcwwrzakww");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "cxojxetduk");
      final List<TokenRecord5> _result = new ArrayList<TokenRecord5>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TokenRecord5 _item;
        _item = new TokenRecord5();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // A NULL blob comes back as a null array, which keeps the round trip from insert
        // symmetric.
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
  public List<Long> insertAll(TokenRecord5... keyBlobs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTokenRecord5.insertAndReturnIdsList(keyBlobs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the total number of rows removed. Records whose id has no row add 0, so the result can
   * be smaller than the number of arguments.
   */
  @Override
  public int delete(TokenRecord5... keyBlobs) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __deletionAdapterOfTokenRecord5.handleMultiple(keyBlobs);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Takes the shared statement before the transaction and returns it in finally after
    // endTransaction, so it can be reused even if the delete fails.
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
}
