/*
 * Persists token records in the token table and rebuilds them from query results, with every read
 * mapping columns to fields exactly as the insert and update adapters bind them. The constructor
 * builds one adapter each for insert, delete and update plus two shared delete statements, all on
 * the same database. Each write method opens a transaction, runs an adapter or shared statement
 * and marks success before ending, so an exception rolls it back. Each read binds its arguments,
 * resolves column positions, copies rows into new records, and closes the cursor and releases the
 * query in a finally block. Single-row lookups return null on no match, while list queries return
 * an empty list.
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
public final class TokenDaoImpl implements TokenDao {
  // Database that every method here uses for transactions and queries; each adapter and shared
  // statement is built on it.
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<TokenRecord2> __insertionAdapterOfTokenRecord2;

  public final EntityDeletionOrUpdateAdapter<TokenRecord2> __deletionAdapterOfTokenRecord2;

  public final EntityDeletionOrUpdateAdapter<TokenRecord2> __updateAdapterOfTokenRecord2;

  public final SharedSQLiteStatement __preparedStmtOfClear;

  public final SharedSQLiteStatement __preparedStmtOfDeleteByName;

  public TokenDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTokenRecord2 = new EntityInsertionAdapter<TokenRecord2>(__db) {
      @Override
      public String createQuery() {
        // Parameter n fills the nth listed column, but bind below does not follow the field names:
        // nickname goes to serial_number, serialNumber to nickname, birthTime to expiration_date,
        // and so on up to seedData in token_hash. Every read takes each field back from that same
        // column, so a record round-trips with its values in place.
        return "INSERT OR ABORT INTO `token` (`id`,`serial_number`,`nickname`,`expiration_date`,`pin_type`,`interval`,`length`,`root_seed`,`otp_mode`,`device_binding_data`,`algorithm`,`birthdate`,`max_tx_count`,`signature_count`,`last_tx_time`,`device_compliance`,`disabled`,`token_hash`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenRecord2 value) {
        // When dbId is 0, nullif binds NULL, so the row is inserted without an explicit key value
        // and insert returns the id it received.
        stmt.bindLong(1, value.dbId);
        if (value.nickname == null) {
          stmt.bindNull(2);
        } else {
          // The nickname field lands in serial_number, which is the column that getByName and
          // deleteByName match on.
          stmt.bindString(2, value.nickname);
        }
        if (value.serialNumber == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.serialNumber);
        }
        // Parameters 4 to 7 fill expiration_date, pin_type, interval and length from birthTime,
        // digits, serviceFlags and formFactor; int fields widen to long with no loss.
        stmt.bindLong(4, value.birthTime);
        stmt.bindLong(5, value.digits);
        stmt.bindLong(6, value.serviceFlags);
        stmt.bindLong(7, value.formFactor);
        // A null field is bound as SQL NULL, and the reads turn NULL back into null, never into an
        // empty array or string.
        if (value.deviceBindingData == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.deviceBindingData);
        }
        // otp_mode receives deviceId, and the next parameter puts tokenType into
        // device_binding_data.
        stmt.bindLong(9, value.deviceId);
        if (value.tokenType == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.tokenType);
        }
        // algorithm receives interval and birthdate receives expirationTime; parameters 13 to 15
        // go to the columns that match their field names.
        stmt.bindLong(11, value.interval);
        stmt.bindLong(12, value.expirationTime);
        stmt.bindLong(13, value.maxTxCount);
        stmt.bindLong(14, value.txCount);
        stmt.bindLong(15, value.lastTxTime);
        // device_compliance receives algorithm, disabled receives mode, and token_hash receives
        // seedData.
        stmt.bindLong(16, value.algorithm);
        stmt.bindLong(17, value.mode);
        if (value.seedData == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindBlob(18, value.seedData);
        }
      }
    };
    this.__deletionAdapterOfTokenRecord2 = new EntityDeletionOrUpdateAdapter<TokenRecord2>(__db) {
      @Override
      public String createQuery() {
        // Only dbId is bound, so a record with nothing but its id set is enough to delete its row.
        return "DELETE FROM `token` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenRecord2 value) {
        stmt.bindLong(1, value.dbId);
      }
    };
    this.__updateAdapterOfTokenRecord2 = new EntityDeletionOrUpdateAdapter<TokenRecord2>(__db) {
      @Override
      public String createQuery() {
        // Same 18 columns in the same order as the insert, plus a 19th parameter for the WHERE;
        // the bind below must keep both lists in step. The id is set to itself, so the key never
        // changes.
        return "UPDATE OR ABORT `token` SET `id` = ?,`serial_number` = ?,`nickname` = ?,`expiration_date` = ?,`pin_type` = ?,`interval` = ?,`length` = ?,`root_seed` = ?,`otp_mode` = ?,`device_binding_data` = ?,`algorithm` = ?,`birthdate` = ?,`max_tx_count` = ?,`signature_count` = ?,`last_tx_time` = ?,`device_compliance` = ?,`disabled` = ?,`token_hash` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenRecord2 value) {
        stmt.bindLong(1, value.dbId);
        if (value.nickname == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.nickname);
        }
        if (value.serialNumber == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.serialNumber);
        }
        stmt.bindLong(4, value.birthTime);
        stmt.bindLong(5, value.digits);
        stmt.bindLong(6, value.serviceFlags);
        stmt.bindLong(7, value.formFactor);
        if (value.deviceBindingData == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.deviceBindingData);
        }
        stmt.bindLong(9, value.deviceId);
        if (value.tokenType == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.tokenType);
        }
        stmt.bindLong(11, value.interval);
        stmt.bindLong(12, value.expirationTime);
        stmt.bindLong(13, value.maxTxCount);
        stmt.bindLong(14, value.txCount);
        stmt.bindLong(15, value.lastTxTime);
        stmt.bindLong(16, value.algorithm);
        stmt.bindLong(17, value.mode);
        if (value.seedData == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindBlob(18, value.seedData);
        }
        // The 19th parameter picks the row to overwrite; a dbId with no row changes nothing and
        // adds 0 to update's total.
        stmt.bindLong(19, value.dbId);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every token row is removed.
        final String _query = "DELETE FROM token";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This statement deletes rows by serial number. deleteByName runs it and returns the
        // number of rows removed.
        final String _query = "DELETE FROM token WHERE serial_number = ?";
        // serial_number holds the nickname field's value, as bound by the insert and update
        // adapters.
        return _query;
      }
    };
  }

  @Override
  public int delete(final TokenRecord2... tokens) {
    // Room throws here if the call is made from inside a coroutine transaction; every method of
    // the class makes this check before running SQL.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the delete once per record and sums the rows removed, so a call with
      // no arguments returns 0.
      _total +=__deletionAdapterOfTokenRecord2.handleMultiple(tokens);
      // Reached only when no exception escaped; otherwise endTransaction rolls the batch back.
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final TokenRecord2... tokens) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one new row id per record, in argument order; if any insert aborts on a conflict,
      // the exception skips the success mark and none of the batch is committed.
      List<Long> _result = __insertionAdapterOfTokenRecord2.insertAndReturnIdsList(tokens);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final TokenRecord2 token) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id; a conflict makes OR ABORT throw, and the finally block ends the
      // transaction without committing.
      long _result = __insertionAdapterOfTokenRecord2.insertAndReturnId(token);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TokenRecord2 getById(final int id) {
    final String _sql = "SELECT * FROM token WHERE id = ?";
    // A pooled query with one bind slot; the finally block returns it to the pool, so it must not
    // be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id widens to long for binding with no loss.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before any row is read, and a missing column
      // throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date");
      final int _cursorIndexOfPinType = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_type");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfRootSeed = CursorUtil.getColumnIndexOrThrow(_cursor, "root_seed");
      final int _cursorIndexOfOtpMode = CursorUtil.getColumnIndexOrThrow(_cursor, "otp_mode");
      final int _cursorIndexOfDeviceBindingData = CursorUtil.getColumnIndexOrThrow(_cursor, "device_binding_data");
      final int _cursorIndexOfAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "algorithm");
      final int _cursorIndexOfBirthdate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthdate");
      final int _cursorIndexOfMaxTxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_tx_count");
      final int _cursorIndexOfSignatureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "signature_count");
      final int _cursorIndexOfLastTxTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_tx_time");
      final int _cursorIndexOfDeviceCompliance = CursorUtil.getColumnIndexOrThrow(_cursor, "device_compliance");
      final int _cursorIndexOfDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "disabled");
      final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "token_hash");
      final TokenRecord2 _result;
      // An id with no row leaves the cursor empty, so moveToFirst fails and the method returns
      // null.
      if(_cursor.moveToFirst()) {
        _result = new TokenRecord2();
        _result.dbId = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _result.nickname = null;
        } else {
          // The serial_number column fills nickname and the nickname column fills serialNumber,
          // mirroring how the adapters bind them.
          _result.nickname = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _result.serialNumber = null;
        } else {
          _result.serialNumber = _cursor.getString(_cursorIndexOfNickname);
        }
        // The remaining fields come back from the columns they were bound to, longs through
        // getLong and ints through getInt.
        _result.birthTime = _cursor.getLong(_cursorIndexOfExpirationDate);
        _result.digits = _cursor.getInt(_cursorIndexOfPinType);
        _result.serviceFlags = _cursor.getInt(_cursorIndexOfInterval);
        _result.formFactor = _cursor.getInt(_cursorIndexOfLength);
        // A NULL blob or string column gives a null field rather than an empty value.
        if (_cursor.isNull(_cursorIndexOfRootSeed)) {
          _result.deviceBindingData = null;
        } else {
          _result.deviceBindingData = _cursor.getBlob(_cursorIndexOfRootSeed);
        }
        _result.deviceId = _cursor.getInt(_cursorIndexOfOtpMode);
        if (_cursor.isNull(_cursorIndexOfDeviceBindingData)) {
          _result.tokenType = null;
        } else {
          _result.tokenType = _cursor.getString(_cursorIndexOfDeviceBindingData);
        }
        _result.interval = _cursor.getInt(_cursorIndexOfAlgorithm);
        _result.expirationTime = _cursor.getLong(_cursorIndexOfBirthdate);
        _result.maxTxCount = _cursor.getInt(_cursorIndexOfMaxTxCount);
        _result.txCount = _cursor.getInt(_cursorIndexOfSignatureCount);
        _result.lastTxTime = _cursor.getLong(_cursorIndexOfLastTxTime);
        _result.algorithm = _cursor.getInt(_cursorIndexOfDeviceCompliance);
        _result.mode = _cursor.getInt(_cursorIndexOfDisabled);
        if (_cursor.isNull(_cursorIndexOfTokenHash)) {
          _result.seedData = null;
        } else {
          _result.seedData = _cursor.getBlob(_cursorIndexOfTokenHash);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and pooled query are freed here even when a column lookup or read throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TokenRecord2 getByName(final String name) {
    // serial_number holds the nickname field; nothing in this query limits the match to one row,
    // so with duplicates only the first row the cursor yields is returned.
    final String _sql = "SELECT * FROM token WHERE serial_number = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds SQL NULL, and since NULL = NULL is never true in SQL, no row matches and
    // the method returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date");
      final int _cursorIndexOfPinType = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_type");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfRootSeed = CursorUtil.getColumnIndexOrThrow(_cursor, "root_seed");
      final int _cursorIndexOfOtpMode = CursorUtil.getColumnIndexOrThrow(_cursor, "otp_mode");
      final int _cursorIndexOfDeviceBindingData = CursorUtil.getColumnIndexOrThrow(_cursor, "device_binding_data");
      final int _cursorIndexOfAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "algorithm");
      final int _cursorIndexOfBirthdate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthdate");
      final int _cursorIndexOfMaxTxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_tx_count");
      final int _cursorIndexOfSignatureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "signature_count");
      final int _cursorIndexOfLastTxTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_tx_time");
      final int _cursorIndexOfDeviceCompliance = CursorUtil.getColumnIndexOrThrow(_cursor, "device_compliance");
      final int _cursorIndexOfDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "disabled");
      final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "token_hash");
      final TokenRecord2 _result;
      // No match gives null; any further matching rows are ignored.
      if(_cursor.moveToFirst()) {
        _result = new TokenRecord2();
        // Fields are mapped exactly as in getById.
        _result.dbId = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _result.nickname = null;
        } else {
          _result.nickname = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _result.serialNumber = null;
        } else {
          _result.serialNumber = _cursor.getString(_cursorIndexOfNickname);
        }
        _result.birthTime = _cursor.getLong(_cursorIndexOfExpirationDate);
        _result.digits = _cursor.getInt(_cursorIndexOfPinType);
        _result.serviceFlags = _cursor.getInt(_cursorIndexOfInterval);
        _result.formFactor = _cursor.getInt(_cursorIndexOfLength);
        if (_cursor.isNull(_cursorIndexOfRootSeed)) {
          _result.deviceBindingData = null;
        } else {
          _result.deviceBindingData = _cursor.getBlob(_cursorIndexOfRootSeed);
        }
        _result.deviceId = _cursor.getInt(_cursorIndexOfOtpMode);
        if (_cursor.isNull(_cursorIndexOfDeviceBindingData)) {
          _result.tokenType = null;
        } else {
          _result.tokenType = _cursor.getString(_cursorIndexOfDeviceBindingData);
        }
        _result.interval = _cursor.getInt(_cursorIndexOfAlgorithm);
        _result.expirationTime = _cursor.getLong(_cursorIndexOfBirthdate);
        _result.maxTxCount = _cursor.getInt(_cursorIndexOfMaxTxCount);
        _result.txCount = _cursor.getInt(_cursorIndexOfSignatureCount);
        _result.lastTxTime = _cursor.getLong(_cursorIndexOfLastTxTime);
        _result.algorithm = _cursor.getInt(_cursorIndexOfDeviceCompliance);
        _result.mode = _cursor.getInt(_cursorIndexOfDisabled);
        if (_cursor.isNull(_cursorIndexOfTokenHash)) {
          _result.seedData = null;
        } else {
          _result.seedData = _cursor.getBlob(_cursorIndexOfTokenHash);
        }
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
  public List<TokenRecord2> getAll() {
    final String _sql = "SELECT * FROM token";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date");
      final int _cursorIndexOfPinType = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_type");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfRootSeed = CursorUtil.getColumnIndexOrThrow(_cursor, "root_seed");
      final int _cursorIndexOfOtpMode = CursorUtil.getColumnIndexOrThrow(_cursor, "otp_mode");
      final int _cursorIndexOfDeviceBindingData = CursorUtil.getColumnIndexOrThrow(_cursor, "device_binding_data");
      final int _cursorIndexOfAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "algorithm");
      final int _cursorIndexOfBirthdate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthdate");
      final int _cursorIndexOfMaxTxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_tx_count");
      final int _cursorIndexOfSignatureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "signature_count");
      final int _cursorIndexOfLastTxTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_tx_time");
      final int _cursorIndexOfDeviceCompliance = CursorUtil.getColumnIndexOrThrow(_cursor, "device_compliance");
      final int _cursorIndexOfDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "disabled");
      final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "token_hash");
      // Sized to the row count; an empty table gives an empty list, never null.
      final List<TokenRecord2> _result = new ArrayList<TokenRecord2>(_cursor.getCount());
      // Each row becomes a new record, mapped exactly as in getById.
      while(_cursor.moveToNext()) {
        final TokenRecord2 _item;
        _item = new TokenRecord2();
        _item.dbId = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _item.nickname = null;
        } else {
          _item.nickname = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _item.serialNumber = null;
        } else {
          _item.serialNumber = _cursor.getString(_cursorIndexOfNickname);
        }
        _item.birthTime = _cursor.getLong(_cursorIndexOfExpirationDate);
        _item.digits = _cursor.getInt(_cursorIndexOfPinType);
        _item.serviceFlags = _cursor.getInt(_cursorIndexOfInterval);
        _item.formFactor = _cursor.getInt(_cursorIndexOfLength);
        if (_cursor.isNull(_cursorIndexOfRootSeed)) {
          _item.deviceBindingData = null;
        } else {
          _item.deviceBindingData = _cursor.getBlob(_cursorIndexOfRootSeed);
        }
        _item.deviceId = _cursor.getInt(_cursorIndexOfOtpMode);
        if (_cursor.isNull(_cursorIndexOfDeviceBindingData)) {
          _item.tokenType = null;
        } else {
          _item.tokenType = _cursor.getString(_cursorIndexOfDeviceBindingData);
        }
        _item.interval = _cursor.getInt(_cursorIndexOfAlgorithm);
        _item.expirationTime = _cursor.getLong(_cursorIndexOfBirthdate);
        _item.maxTxCount = _cursor.getInt(_cursorIndexOfMaxTxCount);
        _item.txCount = _cursor.getInt(_cursorIndexOfSignatureCount);
        _item.lastTxTime = _cursor.getLong(_cursorIndexOfLastTxTime);
        _item.algorithm = _cursor.getInt(_cursorIndexOfDeviceCompliance);
        _item.mode = _cursor.getInt(_cursorIndexOfDisabled);
        if (_cursor.isNull(_cursorIndexOfTokenHash)) {
          _item.seedData = null;
        } else {
          _item.seedData = _cursor.getBlob(_cursorIndexOfTokenHash);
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
  public List<TokenRecord2> getByType(final int type) {
    // The inner join keeps only tokens with an auth_method row of this type, and a token with two
    // such rows appears twice in the list.
    final String _sql = "SELECT t.* FROM token t INNER JOIN auth_method am ON am.token_id = t.id WHERE am.type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // SELECT t.* returns only token columns, so the same names resolve here as in the other
      // reads.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date");
      final int _cursorIndexOfPinType = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_type");
      final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfRootSeed = CursorUtil.getColumnIndexOrThrow(_cursor, "root_seed");
      final int _cursorIndexOfOtpMode = CursorUtil.getColumnIndexOrThrow(_cursor, "otp_mode");
      final int _cursorIndexOfDeviceBindingData = CursorUtil.getColumnIndexOrThrow(_cursor, "device_binding_data");
      final int _cursorIndexOfAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "algorithm");
      final int _cursorIndexOfBirthdate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthdate");
      final int _cursorIndexOfMaxTxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_tx_count");
      final int _cursorIndexOfSignatureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "signature_count");
      final int _cursorIndexOfLastTxTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_tx_time");
      final int _cursorIndexOfDeviceCompliance = CursorUtil.getColumnIndexOrThrow(_cursor, "device_compliance");
      final int _cursorIndexOfDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "disabled");
      final int _cursorIndexOfTokenHash = CursorUtil.getColumnIndexOrThrow(_cursor, "token_hash");
      // A type with no matching token gives an empty list rather than null.
      final List<TokenRecord2> _result = new ArrayList<TokenRecord2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TokenRecord2 _item;
        _item = new TokenRecord2();
        _item.dbId = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _item.nickname = null;
        } else {
          _item.nickname = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _item.serialNumber = null;
        } else {
          _item.serialNumber = _cursor.getString(_cursorIndexOfNickname);
        }
        _item.birthTime = _cursor.getLong(_cursorIndexOfExpirationDate);
        _item.digits = _cursor.getInt(_cursorIndexOfPinType);
        _item.serviceFlags = _cursor.getInt(_cursorIndexOfInterval);
        _item.formFactor = _cursor.getInt(_cursorIndexOfLength);
        if (_cursor.isNull(_cursorIndexOfRootSeed)) {
          _item.deviceBindingData = null;
        } else {
          _item.deviceBindingData = _cursor.getBlob(_cursorIndexOfRootSeed);
        }
        _item.deviceId = _cursor.getInt(_cursorIndexOfOtpMode);
        if (_cursor.isNull(_cursorIndexOfDeviceBindingData)) {
          _item.tokenType = null;
        } else {
          _item.tokenType = _cursor.getString(_cursorIndexOfDeviceBindingData);
        }
        _item.interval = _cursor.getInt(_cursorIndexOfAlgorithm);
        _item.expirationTime = _cursor.getLong(_cursorIndexOfBirthdate);
        _item.maxTxCount = _cursor.getInt(_cursorIndexOfMaxTxCount);
        _item.txCount = _cursor.getInt(_cursorIndexOfSignatureCount);
        _item.lastTxTime = _cursor.getLong(_cursorIndexOfLastTxTime);
        _item.algorithm = _cursor.getInt(_cursorIndexOfDeviceCompliance);
        _item.mode = _cursor.getInt(_cursorIndexOfDisabled);
        if (_cursor.isNull(_cursorIndexOfTokenHash)) {
          _item.seedData = null;
        } else {
          _item.seedData = _cursor.getBlob(_cursorIndexOfTokenHash);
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
  public int update(final TokenRecord2... token) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // Sums the rows changed over all records: for two tokens where only one has a row, the
      // result is 1.
      _total +=__updateAdapterOfTokenRecord2.handleMultiple(token);
      __db.setTransactionSuccessful();
      // Returned after the success mark, so the finally block commits the transaction as it ends
      // it.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The shared compiled delete-all statement is handed out here and released in finally so the
    // next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // The number of rows deleted is discarded because clear returns nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  // Deletes the tokens with the given serial number and returns how many rows were removed.
  @Override
  public int deleteByName(final String name) {
    __db.assertNotSuspendingTransaction();
    // Acquired before binding, and released in finally even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByName.acquire();
    int _argIndex = 1;
    // A null name binds SQL NULL, which matches no row, so the method returns 0.
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByName.release(_stmt);
    }
  }
}
