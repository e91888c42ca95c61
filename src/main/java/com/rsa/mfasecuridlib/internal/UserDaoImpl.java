/*
 * Maps UserRecord objects to and from the `user` table through Room. The insert, delete and update
 * adapters and the clear statement are built once in the constructor. Each write runs in its own
 * transaction. Reads acquire a RoomSQLiteQuery, bind it, and pass it to query or countOf, which
 * read the cursor and then release both the cursor and the statement. Three lookups join `tenant`
 * to the user's tenant_id.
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
 * Room data access for the `user` table. The pair lookups take a user's email and the name of its
 * tenant; getSettingById counts the users of one tenant.
 */
public final class UserDaoImpl implements SettingDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<UserRecord> __insertionAdapterOfUserRecord;

  public final EntityDeletionOrUpdateAdapter<UserRecord> __deletionAdapterOfUserRecord;

  public final EntityDeletionOrUpdateAdapter<UserRecord> __updateAdapterOfUserRecord;

  public final SharedSQLiteStatement __preparedStmtOfClear;

  public UserDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserRecord = new EntityInsertionAdapter<UserRecord>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is bound as NULL through nullif, so an unsaved record does not store 0 and
        // the database assigns the id. OR ABORT makes a conflict throw, and the transaction is
        // then rolled back.
        return "INSERT OR ABORT INTO `user` (`id`,`authenticator_id`,`tenant_id`,`user_id`,`email`,`account_state`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserRecord value) {
        bindUser(stmt, value);
      }
    };
    this.__deletionAdapterOfUserRecord = new EntityDeletionOrUpdateAdapter<UserRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `user` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserRecord value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfUserRecord = new EntityDeletionOrUpdateAdapter<UserRecord>(__db) {
      @Override
      public String createQuery() {
        // The SET list writes every column, id included. The old id goes into the seventh
        // parameter for the WHERE clause.
        return "UPDATE OR ABORT `user` SET `id` = ?,`authenticator_id` = ?,`tenant_id` = ?,`user_id` = ?,`email` = ?,`account_state` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserRecord value) {
        bindUser(stmt, value);
        stmt.bindLong(7, value.id);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user";
      }
    };
  }

  /**
   * Parameters 1 to 6 follow the column order shared by the INSERT and UPDATE statements, so
   * reordering here breaks both.
   */
  private static void bindUser(SupportSQLiteStatement stmt, UserRecord value) {
    stmt.bindLong(1, value.id);
    stmt.bindLong(2, value.authenticatorId);
    stmt.bindLong(3, value.tenantId);
    bindText(stmt, 4, value.userId);
    bindText(stmt, 5, value.email);
    bindText(stmt, 6, value.accountState);
  }

  /**
   * Null strings are bound as SQL NULL instead of being passed to bindString.
   */
  private static void bindText(SupportSQLiteStatement stmt, int index, String text) {
    if (text == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, text);
    }
  }

  @Override
  public long insert(final UserRecord credentialRecord) {
    // Room requires that no suspending transaction is open on this thread before a blocking call.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // write back.
      long _result = __insertionAdapterOfUserRecord.insertAndReturnId(credentialRecord);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final UserRecord... credentialRecordArr) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfUserRecord.insertAndReturnIdsList(credentialRecordArr);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final UserRecord... preferenceRecords) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple deletes each record by id and returns the total number of rows removed; a
      // record with no matching row adds 0.
      int _total = __deletionAdapterOfUserRecord.handleMultiple(preferenceRecords);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UserRecord... credentialRecordArr) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfUserRecord.handleMultiple(credentialRecordArr);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins and released in finally, so
    // it returns to the pool even on failure.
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
    return countOf(RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM user", 0));
  }

  @Override
  public int getSettingById(final int i) {
    // Only rows with the given tenant_id are counted; for example, a tenant with two users returns
    // 2, and an unknown id returns 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM user WHERE tenant_id = ?", 1);
    _statement.bindLong(1, i);
    return countOf(_statement);
  }

  @Override
  public UserRecord getByIdOrNull(final int id) {
    // This matches authenticator_id, not the row id. It gives the first matching user, or null
    // when there is none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user WHERE authenticator_id = ?", 1);
    _statement.bindLong(1, id);
    return first(query(_statement));
  }

  @Override
  public UserRecord getByKey(final String key) {
    // This matches the user_id column as text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user WHERE user_id = ?", 1);
    bindQueryText(_statement, 1, key);
    return first(query(_statement));
  }

  @Override
  public UserRecord findByPair(final String type, final String key) {
    // HomingCallback asks by email and the company id of the tenant (its name)
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT u.* FROM user u INNER JOIN tenant t ON t.id = u.tenant_id WHERE u.email = ? AND t.name = ? LIMIT 1", 2);
    // A null argument is bound as NULL, and `email = NULL` never matches, so a null email or name
    // gives null.
    bindQueryText(_statement, 1, type);
    bindQueryText(_statement, 2, key);
    return first(query(_statement));
  }

  @Override
  public UserRecord findFirstByPair(final String key, final String val) {
    // the tenant as the app names it (UserAccount, the alias)
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT u.* FROM user u INNER JOIN tenant t ON t.id = u.tenant_id WHERE u.email = ? AND t.alias = ? LIMIT 1", 2);
    bindQueryText(_statement, 1, key);
    bindQueryText(_statement, 2, val);
    return first(query(_statement));
  }

  @Override
  public List<UserRecord> getAll() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM user", 0));
  }

  @Override
  public List<UserRecord> getAllByRange(final String key, final String val) {
    // The users of one tenant: MfaSecurID.getAuthenticatorsForTenant passes the tenant name for
    // both, matched against the tenant's name and its alias.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT u.* FROM user u INNER JOIN tenant t ON t.id = u.tenant_id WHERE t.name = ? OR t.alias = ?", 2);
    bindQueryText(_statement, 1, key);
    bindQueryText(_statement, 2, val);
    return query(_statement);
  }

  private static void bindQueryText(RoomSQLiteQuery _statement, int index, String text) {
    if (text == null) {
      _statement.bindNull(index);
    } else {
      _statement.bindString(index, text);
    }
  }

  private static UserRecord first(List<UserRecord> rows) {
    // An empty result gives null; with several rows, only the first in cursor order is returned.
    return rows.isEmpty() ? null : rows.get(0);
  }

  private int countOf(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // If the cursor has no row, the count falls back to 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Column indexes are looked up by name once, before the loop. A result missing any of the six
   * columns throws, and `u.*` keeps the same names as `SELECT *`.
   */
  private List<UserRecord> query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAuthenticatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "authenticator_id");
      final int _cursorIndexOfTenantId = CursorUtil.getColumnIndexOrThrow(_cursor, "tenant_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfAccountState = CursorUtil.getColumnIndexOrThrow(_cursor, "account_state");
      // The list is presized to the cursor's row count.
      final List<UserRecord> _result = new ArrayList<UserRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UserRecord _item = new UserRecord();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.authenticatorId = _cursor.getInt(_cursorIndexOfAuthenticatorId);
        _item.tenantId = _cursor.getInt(_cursorIndexOfTenantId);
        // Text columns are null-checked before reading, so SQL NULL becomes a Java null rather
        // than a string.
        _item.userId = _cursor.isNull(_cursorIndexOfUserId) ? null : _cursor.getString(_cursorIndexOfUserId);
        _item.email = _cursor.isNull(_cursorIndexOfEmail) ? null : _cursor.getString(_cursorIndexOfEmail);
        _item.accountState = _cursor.isNull(_cursorIndexOfAccountState) ? null : _cursor.getString(_cursorIndexOfAccountState);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when reading fails; a released
      // RoomSQLiteQuery goes back to Room's pool and must not be reused.
      _cursor.close();
      _statement.release();
    }
  }
}
