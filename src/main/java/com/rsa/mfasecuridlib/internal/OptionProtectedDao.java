/*
 * Room data access object for the option_protected table, mapping each RemotePayload field to one
 * column. Inserts and updates go through adapters built once in the constructor, while reads
 * compile their SQL per call. Every write runs in its own transaction, so a failure rolls back
 * that call's rows. Lookups and deletes select rows by authenticator_id, not by id.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class OptionProtectedDao implements TokenDao6 {
  /**
   * The database that every statement, cursor and transaction in this class runs against.
   */
  public final androidx.room.RoomDatabase __db;

  /**
   * Uses INSERT OR ABORT, so a constraint violation throws and the surrounding transaction is not
   * marked successful.
   */
  public final androidx.room.EntityInsertionAdapter<RemotePayload> __insertionAdapterOfRemotePayload;

  public final androidx.room.EntityDeletionOrUpdateAdapter<RemotePayload> __updateAdapterOfRemotePayload;

  public final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteById;

  public OptionProtectedDao(final androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRemotePayload = new androidx.room.EntityInsertionAdapter<RemotePayload>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a firstCode of 0 into NULL, letting the database generate the id that
        // insert then returns.
        return "INSERT OR ABORT INTO `option_protected` (`id`,`authenticator_id`,`fido_feature`,`qrcode_feature`,`defend_feature`,`shield_feature`,`defend_license`,`defend_timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, RemotePayload value) {
        // Column mapping: firstCode to id, secondCode to authenticator_id, label to fido_feature,
        // title to qrcode_feature, detail to defend_feature, summary to shield_feature, tag to
        // defend_license, timestamp to defend_timestamp. The update binder and both readers must
        // keep this same order.
        stmt.bindLong(1, value.firstCode);
        stmt.bindLong(2, value.secondCode);
        // Null strings are bound as SQL NULL, because bindString rejects a null value.
        if (value.label == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.label);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.detail == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.detail);
        }
        if (value.summary == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.summary);
        }
        if (value.tag == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.tag);
        }
        stmt.bindLong(8, value.timestamp);
      }
    };
    this.__updateAdapterOfRemotePayload = new androidx.room.EntityDeletionOrUpdateAdapter<RemotePayload>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column, including id, on the row whose id matches the ninth parameter.
        return "UPDATE OR ABORT `option_protected` SET `id` = ?,`authenticator_id` = ?,`fido_feature` = ?,`qrcode_feature` = ?,`defend_feature` = ?,`shield_feature` = ?,`defend_license` = ?,`defend_timestamp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, RemotePayload value) {
        stmt.bindLong(1, value.firstCode);
        stmt.bindLong(2, value.secondCode);
        if (value.label == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.label);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.detail == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.detail);
        }
        if (value.summary == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.summary);
        }
        if (value.tag == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.tag);
        }
        stmt.bindLong(8, value.timestamp);
        // The WHERE parameter is firstCode again. For example, an entity with firstCode 7 updates
        // the row with id 7 and writes 7 back into id.
        stmt.bindLong(9, value.firstCode);
      }
    };
    new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM option_protected";
        return _query;
      }
    };
    // Removes every row for one authenticator_id, not a single row by id.
    this.__preparedStmtOfDeleteById = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM option_protected WHERE authenticator_id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final RemotePayload entity) {
    // Room's guard against running this blocking call from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // On failure the exception propagates, and the finally block ends the transaction without
      // success, which rolls the insert back.
      long _result = __insertionAdapterOfRemotePayload.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RemotePayload> findAll() {
    // Returns every row in the table; an empty table gives an empty list.
    final String _sql = "SELECT * FROM option_protected";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are resolved by name, so getColumnIndexOrThrow throws if the table lacks one of
      // these columns.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAuthenticatorId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "authenticator_id");
      final int _cursorIndexOfFidoFeature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "fido_feature");
      final int _cursorIndexOfQrcodeFeature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "qrcode_feature");
      final int _cursorIndexOfDefendFeature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "defend_feature");
      final int _cursorIndexOfShieldFeature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "shield_feature");
      final int _cursorIndexOfDefendLicense = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "defend_license");
      final int _cursorIndexOfDefendTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "defend_timestamp");
      // The list is presized to the cursor's row count.
      final List<RemotePayload> _result = new ArrayList<RemotePayload>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RemotePayload _item;
        _item = new RemotePayload();
        // id and authenticator_id are read as int and defend_timestamp as long; the five text
        // columns keep NULL as null.
        _item.firstCode = _cursor.getInt(_cursorIndexOfId);
        _item.secondCode = _cursor.getInt(_cursorIndexOfAuthenticatorId);
        if (_cursor.isNull(_cursorIndexOfFidoFeature)) {
          _item.label = null;
        } else {
          _item.label = _cursor.getString(_cursorIndexOfFidoFeature);
        }
        if (_cursor.isNull(_cursorIndexOfQrcodeFeature)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfQrcodeFeature);
        }
        if (_cursor.isNull(_cursorIndexOfDefendFeature)) {
          _item.detail = null;
        } else {
          _item.detail = _cursor.getString(_cursorIndexOfDefendFeature);
        }
        if (_cursor.isNull(_cursorIndexOfShieldFeature)) {
          _item.summary = null;
        } else {
          _item.summary = _cursor.getString(_cursorIndexOfShieldFeature);
        }
        if (_cursor.isNull(_cursorIndexOfDefendLicense)) {
          _item.tag = null;
        } else {
          _item.tag = _cursor.getString(_cursorIndexOfDefendLicense);
        }
        _item.timestamp = _cursor.getLong(_cursorIndexOfDefendTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> insertAll(final RemotePayload... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities are inserted in one transaction, so either every row is stored or none is.
      // The returned ids follow the argument order.
      List<Long> _result = __insertionAdapterOfRemotePayload.insertAndReturnIdsList(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final int id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is reused across calls and handed back in the finally block.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // No matching rows is not an error; the delete simply affects zero rows.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public RemotePayload findById(final int id) {
    // Matches on authenticator_id. With no ORDER BY, if several rows match, which one moveToFirst
    // picks is left to SQLite.
    final String _sql = "SELECT * FROM option_protected WHERE authenticator_id = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAuthenticatorId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "authenticator_id");
      final int _cursorIndexOfFidoFeature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "fido_feature");
      final int _cursorIndexOfQrcodeFeature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "qrcode_feature");
      final int _cursorIndexOfDefendFeature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "defend_feature");
      final int _cursorIndexOfShieldFeature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "shield_feature");
      final int _cursorIndexOfDefendLicense = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "defend_license");
      final int _cursorIndexOfDefendTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "defend_timestamp");
      final RemotePayload _result;
      if (_cursor.moveToFirst()) {
        _result = new RemotePayload();
        _result.firstCode = _cursor.getInt(_cursorIndexOfId);
        _result.secondCode = _cursor.getInt(_cursorIndexOfAuthenticatorId);
        if (_cursor.isNull(_cursorIndexOfFidoFeature)) {
          _result.label = null;
        } else {
          _result.label = _cursor.getString(_cursorIndexOfFidoFeature);
        }
        if (_cursor.isNull(_cursorIndexOfQrcodeFeature)) {
          _result.title = null;
        } else {
          _result.title = _cursor.getString(_cursorIndexOfQrcodeFeature);
        }
        if (_cursor.isNull(_cursorIndexOfDefendFeature)) {
          _result.detail = null;
        } else {
          _result.detail = _cursor.getString(_cursorIndexOfDefendFeature);
        }
        if (_cursor.isNull(_cursorIndexOfShieldFeature)) {
          _result.summary = null;
        } else {
          _result.summary = _cursor.getString(_cursorIndexOfShieldFeature);
        }
        if (_cursor.isNull(_cursorIndexOfDefendLicense)) {
          _result.tag = null;
        } else {
          _result.tag = _cursor.getString(_cursorIndexOfDefendLicense);
        }
        _result.timestamp = _cursor.getLong(_cursorIndexOfDefendTimestamp);
      } else {
        // No matching row gives null rather than an exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateAll(final RemotePayload... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is updated by its id inside one transaction. An entity whose id matches no row
      // changes nothing.
      __updateAdapterOfRemotePayload.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
