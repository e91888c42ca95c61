package com.rsa.mfasecuridlib.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * Base storage of the device key values kept in the "datas" table.
 */
public abstract class BaseKeyValueStore implements DeviceStore {

  public AppSettings helper;

  public BaseKeyValueStore() {
    helper = null;
  }

  public void saveValues(SQLiteDatabase db,
      Vector<byte[]> keyData)
      throws DatabaseException, InvalidParameterException {
    Cursor cursor = null;

    if (db == null) {
      throw new InvalidParameterException();
    }
    try {
      final ContentValues values = new ContentValues();
      if (keyData.size() > 0) {
        values.put("KEYVALUEIMEI", keyData.get(0));
      }
      if (keyData.size() > 1) {
        values.put("KEYVALUEMAC", keyData.get(1));
      }
      if (keyData.size() > 2) {
        values.put("KEYVALUEALTIMEI", keyData.get(2));
      }
      if (keyData.size() > 3) {
        values.put("KEYVALUEHWSN", keyData.get(3));
      }

      cursor = db.query("datas", null, null, null, null, null, null);

      if (cursor.getCount() > 0) {
        if (-1L == db.update("datas", values, "rowid=1", null)) {
          throw new DatabaseException("3014");
        }
      } else if (-1L == db.insert("datas", null, values)) {
        throw new DatabaseException("3015");
      }
    } catch (final SQLException e) {
      throw new DatabaseException("3016");
    } finally {
      closeCursor(cursor);
    }
  }

  public Vector<byte[]> loadValues(SQLiteDatabase db)
      throws DatabaseException {
    final Vector<byte[]> keyData = new Vector<byte[]>(4);
    Cursor cursor = null;
    try {
      if (db == null) {
        throw new DatabaseException("3026");
      }
      cursor = db.query("datas", null, null, null, null, null, null);
      if (cursor.getCount() > 0) {
        if (!cursor.isFirst()) {
          cursor.moveToFirst();
        }
        if (!cursor.isNull(0)) {
          keyData.add(cursor.getBlob(0));
        } else {
          keyData.add(null);
        }
        if (!cursor.isNull(1)) {
          keyData.add(cursor.getBlob(1));
        } else {
          keyData.add(null);
        }
        if (!cursor.isNull(2)) {
          keyData.add(cursor.getBlob(2));
        } else {
          keyData.add(null);
        }
        if (!cursor.isNull(3)) {
          keyData.add(cursor.getBlob(3));
        } else {
          keyData.add(null);
        }
      } else {
        keyData.add(null);
        keyData.add(null);
        keyData.add(null);
        keyData.add(null);
      }
    } catch (final SQLException e) {
      throw new DatabaseException("3027");
    } finally {
      closeCursor(cursor);
    }
    return keyData;
  }

  public final void closeCursor(Cursor cursor) {
    if ((cursor != null) && !cursor.isClosed()) {
      cursor.close();
    }
  }
}
