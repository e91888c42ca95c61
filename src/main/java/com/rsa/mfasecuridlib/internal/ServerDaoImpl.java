/*
 * Persists TokenRecord objects in the SQLite table server through Room, wrapping each write in a
 * transaction and turning each read's cursor rows into TokenRecord objects. The constructor builds
 * reusable statement adapters over one RoomDatabase; insert, insertAll, update, delete and
 * deleteAll go through them, while the find methods and count build their own pooled queries.
 * Record fields map to columns by position, not by name: id to id, revision to tenant_id, name to
 * url, value to public_key and expiry to device_id, and every read and write keeps that same
 * pairing.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.List;

public final class ServerDaoImpl implements TokenDao8
{
	/**
	 * Database every adapter and query here runs against; all transactions begin and end on it.
	 */
	public final RoomDatabase __database;

	public final EntityInsertionAdapter<TokenRecord> __insertionAdapterOfTokenRecord;

	public final EntityDeletionOrUpdateAdapter<TokenRecord> __deletionAdapterOfTokenRecord;

	public final EntityDeletionOrUpdateAdapter<TokenRecord> __updateAdapterOfTokenRecord;

	public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

	public ServerDaoImpl(RoomDatabase __db) {
		this.__database = __db;
		this.__insertionAdapterOfTokenRecord = new EntityInsertionAdapter<TokenRecord>(__db) {
			@Override
			public String createQuery() {
				// nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new row id; any
				// other id is stored as given, and OR ABORT fails the statement on a constraint
				// conflict.
				return "INSERT OR ABORT INTO `server` (`id`,`tenant_id`,`url`,`public_key`,`device_id`) VALUES (nullif(?, 0),?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, TokenRecord value) {
				// Parameter indexes follow the column list in the query, so these binds must stay
				// in that order; null strings are bound as SQL NULL.
				statement.bindLong(1, value.id);
				statement.bindLong(2, value.revision);
				if (value.name == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, value.name);
				}
				if (value.value == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, value.value);
				}
				statement.bindLong(5, value.expiry);
			}
		};
		this.__deletionAdapterOfTokenRecord = new EntityDeletionOrUpdateAdapter<TokenRecord>(__db) {
			@Override
			public String createQuery() {
				// Deletes match on id alone, so only a record's id matters to delete.
				return "DELETE FROM `server` WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, TokenRecord value) {
				statement.bindLong(1, value.id);
			}
		};
		this.__updateAdapterOfTokenRecord = new EntityDeletionOrUpdateAdapter<TokenRecord>(__db) {
			@Override
			public String createQuery() {
				// The id appears twice, index 1 setting it and index 6 selecting the row, both
				// bound from the same value, so update cannot change a row's id.
				return "UPDATE OR ABORT `server` SET `id` = ?,`tenant_id` = ?,`url` = ?,`public_key` = ?,`device_id` = ? WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, TokenRecord value) {
				statement.bindLong(1, value.id);
				statement.bindLong(2, value.revision);
				if (value.name == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, value.name);
				}
				if (value.value == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, value.value);
				}
				statement.bindLong(5, value.expiry);
				statement.bindLong(6, value.id);
			}
		};
		this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// One shared statement, reused across deleteAll calls, that clears every row of
				// the table.
				return "DELETE FROM server";
			}
		};
	}

	@Override
	public long insert(final TokenRecord server) {
		// Room rejects this blocking call inside a suspending transaction; the write then runs in
		// its own transaction, committed only if setTransactionSuccessful is reached, so an insert
		// that throws leaves nothing written.
		__database.assertNotSuspendingTransaction();
		__database.beginTransaction();
		try {
			// Returns the row id SQLite assigned, for example the newly generated id when the
			// record's id was 0.
			long _result = __insertionAdapterOfTokenRecord.insertAndReturnId(server);
			__database.setTransactionSuccessful();
			return _result;
		} finally {
			__database.endTransaction();
		}
	}

	@Override
	public TokenRecord findById(final int id) {
		final String _sql = "SELECT * FROM server WHERE id = ?";
		// Borrows a pooled query with one argument slot; the finally block closes the cursor and
		// returns the query to the pool.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, id);
		__database.assertNotSuspendingTransaction();
		// Runs the query without copying the cursor and without a cancellation signal.
		final Cursor _cursor = DBUtil.query(__database, _statement, false, null);
		try {
			// Column indexes are looked up by name and throw if a column is missing; each column
			// is read back into the same field it was written from.
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "tenant_id");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
			final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "public_key");
			final int _cursorIndexOfExpiry = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
			final TokenRecord _result;
			// Only the first row is read; with no match the method returns null.
			if (_cursor.moveToFirst()) {
				_result = new TokenRecord();
				_result.id = _cursor.getInt(_cursorIndexOfId);
				_result.revision = _cursor.getInt(_cursorIndexOfRevision);
				if (_cursor.isNull(_cursorIndexOfName)) {
					_result.name = null;
				} else {
					_result.name = _cursor.getString(_cursorIndexOfName);
				}
				if (_cursor.isNull(_cursorIndexOfValue)) {
					_result.value = null;
				} else {
					_result.value = _cursor.getString(_cursorIndexOfValue);
				}
				_result.expiry = _cursor.getInt(_cursorIndexOfExpiry);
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
	public TokenRecord findByName(final String name) {
		// Matches the server whose tenant_id points at a tenant row with the given name; a null
		// name is bound as NULL, which equals nothing in SQL, so it finds no row.
		final String _sql = "SELECT s.* FROM server s INNER JOIN tenant t ON t.id = s.tenant_id  WHERE t.name = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		if (name == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, name);
		}
		__database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__database, _statement, false, null);
		try {
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "tenant_id");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
			final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "public_key");
			final int _cursorIndexOfExpiry = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
			final TokenRecord _result;
			// If several servers share that tenant, only the first row the cursor returns is used.
			if (_cursor.moveToFirst()) {
				_result = new TokenRecord();
				_result.id = _cursor.getInt(_cursorIndexOfId);
				_result.revision = _cursor.getInt(_cursorIndexOfRevision);
				if (_cursor.isNull(_cursorIndexOfName)) {
					_result.name = null;
				} else {
					_result.name = _cursor.getString(_cursorIndexOfName);
				}
				if (_cursor.isNull(_cursorIndexOfValue)) {
					_result.value = null;
				} else {
					_result.value = _cursor.getString(_cursorIndexOfValue);
				}
				_result.expiry = _cursor.getInt(_cursorIndexOfExpiry);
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
	public List<TokenRecord> findAll() {
		final String _sql = "SELECT * FROM server";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		__database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__database, _statement, false, null);
		try {
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "tenant_id");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
			final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "public_key");
			final int _cursorIndexOfExpiry = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
			// Sized to the row count up front; an empty table yields an empty list, not null.
			final List<TokenRecord> _result = new ArrayList<TokenRecord>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final TokenRecord _item;
				_item = new TokenRecord();
				_item.id = _cursor.getInt(_cursorIndexOfId);
				_item.revision = _cursor.getInt(_cursorIndexOfRevision);
				if (_cursor.isNull(_cursorIndexOfName)) {
					_item.name = null;
				} else {
					_item.name = _cursor.getString(_cursorIndexOfName);
				}
				if (_cursor.isNull(_cursorIndexOfValue)) {
					_item.value = null;
				} else {
					_item.value = _cursor.getString(_cursorIndexOfValue);
				}
				_item.expiry = _cursor.getInt(_cursorIndexOfExpiry);
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public void update(final TokenRecord... servers) {
		__database.assertNotSuspendingTransaction();
		__database.beginTransaction();
		try {
			// Each record updates the row with its own id; a record whose id has no row changes
			// nothing, and the count of changed rows is not passed back.
			__updateAdapterOfTokenRecord.handleMultiple(servers);
			__database.setTransactionSuccessful();
		} finally {
			__database.endTransaction();
		}
	}

	@Override
	public TokenRecord findByPosition(final int tenantId) {
		// Looks up by tenant_id, the column the record's revision field maps to; the first
		// matching row wins and no match gives null.
		final String _sql = "SELECT * FROM server WHERE tenant_id = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, tenantId);
		__database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__database, _statement, false, null);
		try {
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "tenant_id");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
			final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "public_key");
			final int _cursorIndexOfExpiry = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
			final TokenRecord _result;
			if (_cursor.moveToFirst()) {
				_result = new TokenRecord();
				_result.id = _cursor.getInt(_cursorIndexOfId);
				_result.revision = _cursor.getInt(_cursorIndexOfRevision);
				if (_cursor.isNull(_cursorIndexOfName)) {
					_result.name = null;
				} else {
					_result.name = _cursor.getString(_cursorIndexOfName);
				}
				if (_cursor.isNull(_cursorIndexOfValue)) {
					_result.value = null;
				} else {
					_result.value = _cursor.getString(_cursorIndexOfValue);
				}
				_result.expiry = _cursor.getInt(_cursorIndexOfExpiry);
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
	public List<Long> insertAll(final TokenRecord... servers) {
		__database.assertNotSuspendingTransaction();
		__database.beginTransaction();
		try {
			// All records go in one transaction, so one conflicting record aborts the batch and
			// none are kept; ids come back in argument order.
			List<Long> _result = __insertionAdapterOfTokenRecord.insertAndReturnIdsList(servers);
			__database.setTransactionSuccessful();
			return _result;
		} finally {
			__database.endTransaction();
		}
	}

	@Override
	public void deleteAll() {
		__database.assertNotSuspendingTransaction();
		// The shared statement is acquired before the transaction and released in the finally
		// block after it ends, so it is returned even if the delete throws.
		final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
		__database.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__database.setTransactionSuccessful();
		} finally {
			__database.endTransaction();
			__preparedStmtOfDeleteAll.release(_stmt);
		}
	}

	@Override
	public int count() {
		final String _sql = "SELECT COUNT(*) FROM server";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		__database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__database, _statement, false, null);
		try {
			final int _result;
			if (_cursor.moveToFirst()) {
				// COUNT(*) yields one row; the 0 fallback covers only a cursor with no row.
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

	@Override
	public int delete(final TokenRecord... servers) {
		__database.assertNotSuspendingTransaction();
		int _total = 0;
		__database.beginTransaction();
		try {
			// handleMultiple returns the number of rows removed; records whose id has no row add 0
			// to the total.
			_total +=__deletionAdapterOfTokenRecord.handleMultiple(servers);
			__database.setTransactionSuccessful();
			return _total;
		} finally {
			__database.endTransaction();
		}
	}
}
