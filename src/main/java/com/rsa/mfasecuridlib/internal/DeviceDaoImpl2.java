/*
 * Reads and writes rows of the enrolled_device table for ServerResponsePayload objects on top of a
 * Room database. Each payload field maps to one column in a fixed order: statusCode to id, round
 * to user_id, recordId to name, label to os_version, extra to push_token, sequence to
 * force_update, flag to app_version, zone to sdk_version and code to app_id. The three adapters
 * and the shared clear statement are built once in the constructor against the same database.
 * Every write method runs them inside its own transaction, and the read methods map cursor rows
 * back into new payload objects.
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

public final class DeviceDaoImpl2 implements EntityDao {
  /**
   * The single database that owns every adapter, pooled query and transaction in this class, so
   * begin and end calls in each method pair up on this one connection.
   */
  public final RoomDatabase __db;

  /**
   * Shared by insert and insertAll, so a change to its SQL or binding order affects both single
   * and batch inserts.
   */
  public final EntityInsertionAdapter<ServerResponsePayload> __insertionAdapterOfServerResponsePayload;

  /**
   * Removes rows by primary key alone; no other field of the passed payload is bound.
   */
  public final EntityDeletionOrUpdateAdapter<ServerResponsePayload> __deletionAdapterOfServerResponsePayload;

  /**
   * Rewrites every column of the row whose id equals the payload's statusCode.
   */
  public final EntityDeletionOrUpdateAdapter<ServerResponsePayload> __updateAdapterOfServerResponsePayload;

  /**
   * A reusable DELETE statement that Room hands out with acquire and takes back with release; only
   * deleteAll uses it.
   */
  public final SharedSQLiteStatement __preparedStmtOfClear;

  public DeviceDaoImpl2(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfServerResponsePayload = new EntityInsertionAdapter<ServerResponsePayload>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a statusCode of 0 into NULL, so a new payload with no id yet leaves the key
        // for SQLite to assign. OR ABORT makes a clash on an existing id throw instead of
        // replacing the row.
        return "INSERT OR ABORT INTO `enrolled_device` (`id`,`user_id`,`name`,`os_version`,`push_token`,`force_update`,`app_version`,`sdk_version`,`app_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerResponsePayload value) {
        // Bind positions follow the column list above one to one, so reordering either the SQL or
        // these calls puts values in the wrong columns.
        stmt.bindLong(1, value.statusCode);
        stmt.bindLong(2, value.round);
        // Android's bindString does not accept null, so each nullable string goes through
        // bindNull, which stores SQL NULL.
        if (value.recordId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.recordId);
        }
        if (value.label == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.label);
        }
        if (value.extra == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.extra);
        }
        stmt.bindLong(6, value.sequence);
        if (value.flag == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.flag);
        }
        if (value.zone == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.zone);
        }
        if (value.code == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.code);
        }
      }
    };
    this.__deletionAdapterOfServerResponsePayload = new EntityDeletionOrUpdateAdapter<ServerResponsePayload>(__db) {
      @Override
      public String createQuery() {
        // Only the key decides which row goes; a payload whose statusCode matches no id deletes
        // nothing.
        return "DELETE FROM `enrolled_device` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerResponsePayload value) {
        stmt.bindLong(1, value.statusCode);
      }
    };
    this.__updateAdapterOfServerResponsePayload = new EntityDeletionOrUpdateAdapter<ServerResponsePayload>(__db) {
      @Override
      public String createQuery() {
        // The SET list includes id itself, so the key column is rewritten along with the data
        // columns.
        return "UPDATE OR ABORT `enrolled_device` SET `id` = ?,`user_id` = ?,`name` = ?,`os_version` = ?,`push_token` = ?,`force_update` = ?,`app_version` = ?,`sdk_version` = ?,`app_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerResponsePayload value) {
        stmt.bindLong(1, value.statusCode);
        stmt.bindLong(2, value.round);
        if (value.recordId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.recordId);
        }
        if (value.label == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.label);
        }
        if (value.extra == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.extra);
        }
        stmt.bindLong(6, value.sequence);
        if (value.flag == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.flag);
        }
        if (value.zone == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.zone);
        }
        if (value.code == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.code);
        }
        // Parameter 10 is the WHERE key and takes the same statusCode as parameter 1, so the row
        // is found by its current id and its id stays the same; for example, a payload with
        // statusCode 7 rewrites only the row whose id is 7.
        stmt.bindLong(10, value.statusCode);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM enrolled_device";
        return _query;
      }
    };
  }

  @Override
  public long insert(ServerResponsePayload deviceData) {
    // Room's guard that throws if this blocking call runs inside a coroutine transaction, where it
    // could deadlock.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite gives the new row. If the insert throws,
      // setTransactionSuccessful is never reached, so the finally block rolls the transaction
      // back.
      long _result = __insertionAdapterOfServerResponsePayload.insertAndReturnId(deviceData);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Commits only when the transaction was marked successful; otherwise the work is discarded.
      __db.endTransaction();
    }
  }

  @Override
  public ServerResponsePayload findById(final int id) {
    // Filters on the user_id column, the one filled from round, using the id argument.
    final String _sql = "SELECT * FROM enrolled_device WHERE user_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // Opens the cursor directly, without copying it and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop. A missing column throws here,
      // before any row is read.
      final int _cursorIndexOfStatusCode = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRound = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "os_version");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "push_token");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "force_update");
      final int _cursorIndexOfFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
      final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_version");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
      final ServerResponsePayload _result;
      // Only the first matching row is mapped and any further matches are ignored. When nothing
      // matches, the method returns null.
      if (_cursor.moveToFirst()) {
        _result = new ServerResponsePayload();
        _result.statusCode = _cursor.getInt(_cursorIndexOfStatusCode);
        _result.round = _cursor.getInt(_cursorIndexOfRound);
        // An explicit NULL check keeps a missing text value as null on the object instead of
        // reading it through getString.
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _result.recordId = null;
        } else {
          _result.recordId = _cursor.getString(_cursorIndexOfRecordId);
        }
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _result.label = null;
        } else {
          _result.label = _cursor.getString(_cursorIndexOfLabel);
        }
        if (_cursor.isNull(_cursorIndexOfExtra)) {
          _result.extra = null;
        } else {
          _result.extra = _cursor.getString(_cursorIndexOfExtra);
        }
        _result.sequence = _cursor.getInt(_cursorIndexOfSequence);
        if (_cursor.isNull(_cursorIndexOfFlag)) {
          _result.flag = null;
        } else {
          _result.flag = _cursor.getString(_cursorIndexOfFlag);
        }
        if (_cursor.isNull(_cursorIndexOfZone)) {
          _result.zone = null;
        } else {
          _result.zone = _cursor.getString(_cursorIndexOfZone);
        }
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _result.code = null;
        } else {
          _result.code = _cursor.getString(_cursorIndexOfCode);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs on both normal return and exception, so the cursor is always closed and the pooled
      // query goes back to Room's cache.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ServerResponsePayload> getAll() {
    final String _sql = "SELECT * FROM enrolled_device";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStatusCode = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRound = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "os_version");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "push_token");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "force_update");
      final int _cursorIndexOfFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
      final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_version");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
      // Presizing with getCount avoids regrowing the list. An empty table yields an empty list,
      // never null.
      final List<ServerResponsePayload> _result = new ArrayList<ServerResponsePayload>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ServerResponsePayload _item;
        _item = new ServerResponsePayload();
        _item.statusCode = _cursor.getInt(_cursorIndexOfStatusCode);
        _item.round = _cursor.getInt(_cursorIndexOfRound);
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _item.recordId = null;
        } else {
          _item.recordId = _cursor.getString(_cursorIndexOfRecordId);
        }
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _item.label = null;
        } else {
          _item.label = _cursor.getString(_cursorIndexOfLabel);
        }
        if (_cursor.isNull(_cursorIndexOfExtra)) {
          _item.extra = null;
        } else {
          _item.extra = _cursor.getString(_cursorIndexOfExtra);
        }
        _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
        if (_cursor.isNull(_cursorIndexOfFlag)) {
          _item.flag = null;
        } else {
          _item.flag = _cursor.getString(_cursorIndexOfFlag);
        }
        if (_cursor.isNull(_cursorIndexOfZone)) {
          _item.zone = null;
        } else {
          _item.zone = _cursor.getString(_cursorIndexOfZone);
        }
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _item.code = null;
        } else {
          _item.code = _cursor.getString(_cursorIndexOfCode);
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
  public void delete(ServerResponsePayload... deviceDataList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each payload by id within one transaction, so a failure partway undoes the earlier
      // deletes as well. The count of affected rows is not returned.
      __deletionAdapterOfServerResponsePayload.handleMultiple(deviceDataList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(ServerResponsePayload... deviceDataList) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple adds up the rows each UPDATE changed. For example, updating three payloads
      // where one id has no row returns 2.
      _total += __updateAdapterOfServerResponsePayload.handleMultiple(deviceDataList);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ServerResponsePayload> findByStatus(final int status) {
    // Uses the same user_id filter as findById, but collects every matching row instead of only
    // the first.
    final String _sql = "SELECT * FROM enrolled_device WHERE user_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStatusCode = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRound = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "os_version");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "push_token");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "force_update");
      final int _cursorIndexOfFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
      final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "sdk_version");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
      final List<ServerResponsePayload> _result = new ArrayList<ServerResponsePayload>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ServerResponsePayload _item;
        _item = new ServerResponsePayload();
        _item.statusCode = _cursor.getInt(_cursorIndexOfStatusCode);
        _item.round = _cursor.getInt(_cursorIndexOfRound);
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _item.recordId = null;
        } else {
          _item.recordId = _cursor.getString(_cursorIndexOfRecordId);
        }
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _item.label = null;
        } else {
          _item.label = _cursor.getString(_cursorIndexOfLabel);
        }
        if (_cursor.isNull(_cursorIndexOfExtra)) {
          _item.extra = null;
        } else {
          _item.extra = _cursor.getString(_cursorIndexOfExtra);
        }
        _item.sequence = _cursor.getInt(_cursorIndexOfSequence);
        if (_cursor.isNull(_cursorIndexOfFlag)) {
          _item.flag = null;
        } else {
          _item.flag = _cursor.getString(_cursorIndexOfFlag);
        }
        if (_cursor.isNull(_cursorIndexOfZone)) {
          _item.zone = null;
        } else {
          _item.zone = _cursor.getString(_cursorIndexOfZone);
        }
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _item.code = null;
        } else {
          _item.code = _cursor.getString(_cursorIndexOfCode);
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
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared pool before the transaction opens and goes back only
    // after endTransaction, so it stays reusable even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // Has no WHERE clause, so every row in the table is removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<Long> insertAll(ServerResponsePayload... timestampEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All inserts share one transaction: if one of them aborts on a conflict, none are kept. The
      // returned ids follow argument order, one per entity.
      List<Long> _result = __insertionAdapterOfServerResponsePayload.insertAndReturnIdsList(timestampEntities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
