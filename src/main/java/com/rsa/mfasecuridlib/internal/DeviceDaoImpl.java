/*
 * Room data-access object for the device table, mapping RequestParams fields to columns as type to
 * id, token to name, deviceKey to sdk_id and flags to status. Each write runs in a database
 * transaction that commits only when setTransactionSuccessful is reached, so an exception rolls
 * the whole call back. Reads bind their arguments to a pooled RoomSQLiteQuery and copy cursor rows
 * into new RequestParams objects. The adapters and the shared statement are built once in the
 * constructor and reused by every call.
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

public final class DeviceDaoImpl implements TokenDao5 {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<RequestParams> __insertionAdapterOfRequestParams;

  public final EntityDeletionOrUpdateAdapter<RequestParams> __deletionAdapterOfRequestParams;

  public final SharedSQLiteStatement __preparedStmtOfClear;

  public DeviceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) stores a type of 0 as NULL so the database picks the id, and insertAndReturnId
    // hands back that row id; OR ABORT makes a constraint conflict throw.
    this.__insertionAdapterOfRequestParams = new EntityInsertionAdapter<RequestParams>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `device` (`id`,`name`,`sdk_id`,`status`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RequestParams value) {
        // Nullable strings go through bindNull because bindString rejects null; the int fields are
        // bound with bindLong.
        stmt.bindLong(1, value.type);
        if (value.token == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.token);
        }
        if (value.deviceKey == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceKey);
        }
        stmt.bindLong(4, value.flags);
      }
    };
    // Deletion matches on id alone, so only the type field of each passed entity matters; an
    // entity whose type has no row removes nothing.
    this.__deletionAdapterOfRequestParams = new EntityDeletionOrUpdateAdapter<RequestParams>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `device` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RequestParams value) {
        stmt.bindLong(1, value.type);
      }
    };
    // The statement is compiled once and handed out through acquire and release, so repeated clear
    // calls reuse it.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM device";
        return _query;
      }
    };
  }

  @Override
  public long insert(final RequestParams requestParams) {
    __db.assertNotSuspendingTransaction();
    // If setTransactionSuccessful is never reached, endTransaction in the finally block rolls
    // back, so a failed insert leaves the table unchanged.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfRequestParams.insertAndReturnId(requestParams);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RequestParams getById(final int id) {
    // Returns null when no row has this id; the column indexes are looked up by name, so the
    // column order of the table does not matter.
    final String _sql = "SELECT * FROM device WHERE id = ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final RequestParams _result;
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDeviceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_id");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      if (_cursor.moveToFirst()) {
        _result = new RequestParams();
        // A NULL name or sdk_id becomes a null field; id and status are read as plain ints.
        _result.type = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.token = null;
        } else {
          _result.token = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceKey)) {
          _result.deviceKey = null;
        } else {
          _result.deviceKey = _cursor.getString(_cursorIndexOfDeviceKey);
        }
        _result.flags = _cursor.getInt(_cursorIndexOfFlags);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released in finally, so they are returned even when a
      // column read throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RequestParams> getAll() {
    final String _sql = "SELECT * FROM device";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDeviceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_id");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // The list is sized to the row count; an empty table yields an empty list, not null.
      final List<RequestParams> _result = new ArrayList<RequestParams>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RequestParams _item;
        _item = new RequestParams();
        _item.type = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.token = null;
        } else {
          _item.token = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceKey)) {
          _item.deviceKey = null;
        } else {
          _item.deviceKey = _cursor.getString(_cursorIndexOfDeviceKey);
        }
        _item.flags = _cursor.getInt(_cursorIndexOfFlags);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> insertAll(final RequestParams... requestParams) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole batch shares one transaction, so if any insert aborts, none of the rows stay;
      // the returned ids follow the argument order.
      List<Long> _result = __insertionAdapterOfRequestParams.insertAndReturnIdsList(requestParams);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final RequestParams... requestParams) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple returns the number of rows actually deleted, so entities that are already
      // gone add 0.
      _total += __deletionAdapterOfRequestParams.handleMultiple(requestParams);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RequestParams getByPosition(final int position) {
    // The argument is matched against the status column, not a row position. When several rows
    // match, only the first row returned is used, and without an ORDER BY which row that is is not
    // fixed.
    final String _sql = "SELECT * FROM device WHERE status = ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, position);
    __db.assertNotSuspendingTransaction();
    final RequestParams _result;
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDeviceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_id");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      if (_cursor.moveToFirst()) {
        _result = new RequestParams();
        _result.type = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.token = null;
        } else {
          _result.token = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceKey)) {
          _result.deviceKey = null;
        } else {
          _result.deviceKey = _cursor.getString(_cursorIndexOfDeviceKey);
        }
        _result.flags = _cursor.getInt(_cursorIndexOfFlags);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back to the pool on failure too.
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
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM device";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row; the 0 fallback covers an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
