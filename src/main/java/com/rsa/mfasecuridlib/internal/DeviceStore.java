package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
* Store for device data kept in an SQLite database.
*/
public interface DeviceStore
{
	/**
	 * @param context
	 *            - Context.
	 * @param dbHelper
	 *            - database.
	 * @throws DeviceIDInaccessibleException
	 */
	void setup(Context context, SQLiteDatabase dbHelper) throws DeviceIDInaccessibleException;
	/**
	 * @param dbHelper
	 *            - database.
	 * @throws DeviceIDInaccessibleException
	 */
	void load(SQLiteDatabase dbHelper) throws DecryptFailException, DeviceIDInaccessibleException;
	/**
	 * @param dbHelper
	 *            - database.
	 * @throws DeviceIDInaccessibleException
	 */
	void save(SQLiteDatabase dbHelper) throws DecryptFailException, DeviceIDInaccessibleException;
	/**
	 * @param dbHelper
	 *            - database.
	 * @return the stored key bytes
	 */
	byte[] readKey(SQLiteDatabase dbHelper) throws DecryptFailException, InvalidParameterException;
}
