/*
 * Maps ServerSettings objects to rows of the `setting` table by hand. Both adapters use
 * bindSetting for the first four parameters, and getById and getAll both read through query, which
 * turns cursor rows back into objects. Each method first asserts it is not inside a suspending
 * transaction. A write is committed only if it reaches setTransactionSuccessful, so an exception
 * thrown earlier rolls it back.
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

/**
 * Room data access for the `setting` table. Every write runs in its own transaction.
 */
public final class SettingDao2 implements TokenDao9 {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<ServerSettings> __insertionAdapterOfServerSettings;

  public final EntityDeletionOrUpdateAdapter<ServerSettings> __updateAdapterOfServerSettings;

  public final SharedSQLiteStatement __preparedStmtOfClear;

  public SettingDao2(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfServerSettings = new EntityInsertionAdapter<ServerSettings>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite picks the row id: revision 0 gets a new id,
        // while revision 10 is stored as 10. OR ABORT makes a conflicting row fail the statement.
        return "INSERT OR ABORT INTO `setting` (`id`,`type`,`value`,`status`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerSettings value) {
        bindSetting(stmt, value);
      }
    };
    this.__updateAdapterOfServerSettings = new EntityDeletionOrUpdateAdapter<ServerSettings>(__db) {
      @Override
      public String createQuery() {
        // Parameter 5 is bound from the same revision, so the id column keeps its value; a record
        // that matches no row updates nothing.
        return "UPDATE OR ABORT `setting` SET `id` = ?,`type` = ?,`value` = ?,`status` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerSettings value) {
        bindSetting(stmt, value);
        stmt.bindLong(5, value.revision);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM setting";
      }
    };
  }

  private static void bindSetting(SupportSQLiteStatement stmt, ServerSettings value) {
    stmt.bindLong(1, value.revision);
    stmt.bindLong(2, value.priority);
    if (value.label == null) {
      // A null value is bound as SQL NULL, and query reads it back as null.
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.label);
    }
    stmt.bindLong(4, value.status);
  }

  @Override
  public long insert(final ServerSettings settings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the id SQLite gave the new row; a conflict aborts the statement and throws before
      // the commit.
      long _result = __insertionAdapterOfServerSettings.insertAndReturnId(settings);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final ServerSettings... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All records share one transaction, so a failure partway through rolls back the records
      // already inserted.
      List<Long> _result = __insertionAdapterOfServerSettings.insertAndReturnIdsList(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ServerSettings... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfServerSettings.handleMultiple(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it is handed back for reuse even when the delete throws.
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

  // Returns null when no row has this id.
  @Override
  public ServerSettings getById(final int id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM setting WHERE id = ?", 1);
    _statement.bindLong(1, id);
    final List<ServerSettings> _rows = query(_statement);
    // If several rows match, only the first one is returned.
    return _rows.isEmpty() ? null : _rows.get(0);
  }

  @Override
  public List<ServerSettings> getAll() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM setting", 0));
  }

  private List<ServerSettings> query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once per query, so the column order of SELECT * does
      // not matter; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final List<ServerSettings> _result = new ArrayList<ServerSettings>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ServerSettings _item = new ServerSettings();
        _item.revision = _cursor.getInt(_cursorIndexOfId);
        _item.priority = _cursor.getInt(_cursorIndexOfType);
        _item.label = _cursor.isNull(_cursorIndexOfValue) ? null : _cursor.getString(_cursorIndexOfValue);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when reading fails, so getById
      // and getAll must not release it themselves.
      _cursor.close();
      _statement.release();
    }
  }
}
