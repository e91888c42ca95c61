/*
 * Implements MfaDatabasePlain on top of Room: it declares fifteen SQLite tables, builds the open
 * helper that creates, checks or drops them, and hands out one lazily built DAO object per getter.
 * Room calls createOpenHelper once and then sends lifecycle events to the delegate inside it.
 * createAllTables runs on a fresh file, dropAllTables on a destructive migration, onValidateSchema
 * after creating or migrating, and onOpen to bind mDatabase and start invalidation tracking.
 * createInvalidationTracker names the same fifteen tables so observers hear about writes, and
 * clearAllTables empties them in one transaction. The fourteen getDaoN methods pass this database
 * to each DAO constructor and cache the result in volatile fields. A table change has to be made
 * in the CREATE, DROP and DELETE lists, the tracker list and onValidateSchema together, and kept
 * in step with the schema version and identity hash.
 */
package com.rsa.mfasecuridlib.internal.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import com.rsa.mfasecuridlib.internal.TokenDao;
import com.rsa.mfasecuridlib.internal.TokenDaoImpl;
import com.rsa.mfasecuridlib.internal.TransportCryptoKeyDao;
import com.rsa.mfasecuridlib.internal.TransportCryptoKeyDao2;
import com.rsa.mfasecuridlib.internal.TokenDao3;
import com.rsa.mfasecuridlib.internal.SettingDao;
import com.rsa.mfasecuridlib.internal.AuthMethodDaoImpl;
import com.rsa.mfasecuridlib.internal.UserDaoImpl;
import com.rsa.mfasecuridlib.internal.RecordDao2;
import com.rsa.mfasecuridlib.internal.AuthenticatorDao;
import com.rsa.mfasecuridlib.internal.TokenStore2;
import com.rsa.mfasecuridlib.internal.CryptoKeyDaoImpl;
import com.rsa.mfasecuridlib.internal.TokenDao5;
import com.rsa.mfasecuridlib.internal.DeviceDaoImpl;
import com.rsa.mfasecuridlib.internal.EntityDao;
import com.rsa.mfasecuridlib.internal.DeviceDaoImpl2;
import com.rsa.mfasecuridlib.internal.TokenDao6;
import com.rsa.mfasecuridlib.internal.OptionProtectedDao;
import com.rsa.mfasecuridlib.internal.TokenDao7;
import com.rsa.mfasecuridlib.internal.PinPolicyDao;
import com.rsa.mfasecuridlib.internal.TokenDao8;
import com.rsa.mfasecuridlib.internal.ServerDaoImpl;
import com.rsa.mfasecuridlib.internal.TokenDao9;
import com.rsa.mfasecuridlib.internal.SettingDao2;
import com.rsa.mfasecuridlib.internal.TokenDao10;
import com.rsa.mfasecuridlib.internal.SyncTimeDaoImpl;
import com.rsa.mfasecuridlib.internal.TokenDao11;
import com.rsa.mfasecuridlib.internal.TenantDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds fourteen DAO caches and supplies the Room hooks for creating, validating, clearing and
 * observing the schema. Every cache starts null and is written under the instance lock by its
 * getter. So as long as only the getters assign the fields, each DAO is built at most once per
 * database object. Callers should therefore get DAOs through the getters.
 */
public final class MfaDatabasePlain_Impl extends MfaDatabasePlain {
  /**
   * Volatile, so the unlocked null check in getDao1 sees a fully constructed object once another
   * thread has published it. getDao1 fills this field with an AuthMethodDaoImpl.
   */
  public volatile TokenDao3 authenticatorDao;

  /**
   * getDao2 stores an AuthenticatorDao here on its first call. It follows the same volatile
   * publication rule as the other caches.
   */
  public volatile RecordDao2 cryptoKeyDao;

  /**
   * getDao3 stores a CryptoKeyDaoImpl here on its first call.
   */
  public volatile TokenStore2 deviceDao;

  /**
   * getDao13 stores a TransportCryptoKeyDao2 here on its first call.
   */
  public volatile TransportCryptoKeyDao userDao;

  /**
   * getDao14 stores a UserDaoImpl here on its first call.
   */
  public volatile SettingDao optionDao;

  /**
   * getDao6 stores an OptionProtectedDao here on its first call.
   */
  public volatile TokenDao6 pinPolicyDao;

  /**
   * getDao5 stores a DeviceDaoImpl2 here on its first call.
   */
  public volatile EntityDao pinCommonDao;

  /**
   * getDao10 stores a SyncTimeDaoImpl here on its first call.
   */
  public volatile TokenDao10 tenantDao;

  /**
   * getDao12 stores a TokenDaoImpl here on its first call.
   */
  public volatile TokenDao tokenDao;

  /**
   * getDao11 stores a TenantDao here on its first call.
   */
  public volatile TokenDao11 transportCryptoKeyDao;

  /**
   * getDao7 stores a PinPolicyDao here on its first call.
   */
  public volatile TokenDao7 serverDao;

  /**
   * getDao8 stores a ServerDaoImpl here on its first call.
   */
  public volatile TokenDao8 settingDao;

  /**
   * getDao9 stores a SettingDao2 here on its first call.
   */
  public volatile TokenDao9 syncTimeDao;

  /**
   * getDao4 stores a DeviceDaoImpl here on its first call.
   */
  public volatile TokenDao5 enrolledDeviceDao;

  /**
   * Room calls this while building the database to learn which tables can be observed. The tracker
   * records writes to the fifteen named tables and notifies observers registered for them. A table
   * left out of this list cannot be observed by name.
   */
  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema declares no FTS tables and no database views, so no
    // table name has to be mapped onto another before tracking.
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // The names match createAllTables in the same order. Keep this list in step with the CREATE
    // statements whenever a table is added or removed.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "authenticator","auth_method","crypto_key","device","enrolled_device","pin_common","pin_policy","server","setting","sync_time","tenant","token","transport_crypto_key","user","option_protected");
  }

  /**
   * Deletes every row from all fifteen tables but keeps the schema, then tries to shrink the file.
   * The call is synchronous and blocks on the writable connection.
   */
  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the database was built to allow main-thread queries,
    // because the deletes, the checkpoint and VACUUM can all take time.
    super.assertNotMainThread();
    // The DELETEs go straight to the writable connection. The transaction, however, is opened
    // through the database object, so Room can refresh its invalidation tracker when the outermost
    // transaction ends.
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction wraps all fifteen DELETEs, so either every table is emptied or none is. If
      // any statement throws, setTransactionSuccessful is never reached and endTransaction rolls
      // everything back.
      super.beginTransaction();
      // No table declares foreign keys, so the delete order does not matter. Because the ids use
      // AUTOINCREMENT, DELETE does not reset their counters: if token ids had reached 7, the first
      // token inserted after a clear gets id 8.
      _db.execSQL("DELETE FROM `authenticator`");
      _db.execSQL("DELETE FROM `auth_method`");
      _db.execSQL("DELETE FROM `crypto_key`");
      _db.execSQL("DELETE FROM `device`");
      _db.execSQL("DELETE FROM `enrolled_device`");
      _db.execSQL("DELETE FROM `pin_common`");
      _db.execSQL("DELETE FROM `pin_policy`");
      _db.execSQL("DELETE FROM `server`");
      _db.execSQL("DELETE FROM `setting`");
      _db.execSQL("DELETE FROM `sync_time`");
      _db.execSQL("DELETE FROM `tenant`");
      _db.execSQL("DELETE FROM `token`");
      _db.execSQL("DELETE FROM `transport_crypto_key`");
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `option_protected`");
      // Reached only when all fifteen DELETEs succeeded. It marks the transaction to commit when
      // endTransaction runs.
      super.setTransactionSuccessful();
    } finally {
      // Placed in finally so the transaction always ends, either committing or rolling back, and
      // the connection is never left open inside it after a failed DELETE. The checkpoint and
      // VACUUM steps below also run after a rollback.
      super.endTransaction();
      // The cursor returned by query is closed at once, because only the checkpoint's effect is
      // wanted and none of its result rows.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // If clearAllTables is called inside an outer transaction, this nested endTransaction does
      // not end it and inTransaction stays true. VACUUM is then skipped, and the file keeps its
      // size until a later clear runs outside any transaction.
      if (!_db.inTransaction()) {
        // VACUUM depends on _db.inTransaction() returning false. After a successful clear it rebuilds the file
        // without the deleted rows' pages. The full WAL checkpoint just before it first copies the
        // committed deletions into the main database file.
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Room calls this once while building the database. The returned helper owns the file and drives
   * the delegate below on create, upgrade, downgrade and open. The delegate's 6 is the schema
   * version: a stored file with another version is migrated or, when no migration path exists and
   * destructive fallback is allowed, rebuilt through dropAllTables and createAllTables.
   */
  @Override
  public androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The two strings after the delegate are the identity hash and the legacy hash. RoomOpenHelper
    // compares them with the value stored in room_master_table on every open, and a stored value
    // matching neither makes opening throw. The first string must equal the one createAllTables
    // writes.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      // Runs on a brand-new file, and again after dropAllTables during a destructive rebuild. IF
      // NOT EXISTS stops a repeated run from failing on tables that are already present.
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Every table uses an INTEGER PRIMARY KEY AUTOINCREMENT id, so SQLite does not reuse the
        // ids of deleted rows within a table. The NOT NULL columns here are exactly the ones
        // onValidateSchema expects with a not-null flag of true.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `authenticator` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `friendly_name` TEXT, `type` INTEGER NOT NULL, `pin_protected` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `auth_method` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `authenticator_id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `token_id` INTEGER NOT NULL, `fido_id` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `crypto_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `value` TEXT, `status` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `sdk_id` TEXT, `status` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `enrolled_device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `name` TEXT, `os_version` TEXT, `push_token` TEXT, `force_update` INTEGER NOT NULL, `app_version` TEXT, `sdk_version` TEXT, `app_id` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pin_common` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `retry_attempts` INTEGER NOT NULL, `share` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pin_policy` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `pin_required` INTEGER NOT NULL, `pin_min_length` INTEGER NOT NULL, `pending_disablement` INTEGER NOT NULL, `pending_enablement` INTEGER NOT NULL, `policy_sync_expiration` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `server` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tenant_id` INTEGER NOT NULL, `url` TEXT, `public_key` TEXT, `device_id` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `setting` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `value` TEXT, `status` INTEGER NOT NULL)");
        // The column is spelled differencee both here and in onValidateSchema. Both spellings must
        // stay identical, or validation reports sync_time as changed.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sync_time` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_id` INTEGER NOT NULL, `server_time` TEXT, `device_time` TEXT, `differencee` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tenant` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `alias` TEXT, `tenant_id` TEXT)");
        // root_seed and token_hash are BLOB columns that may hold null, while every INTEGER column
        // besides the key is NOT NULL. onValidateSchema checks these same eighteen columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `token` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serial_number` TEXT, `nickname` TEXT, `expiration_date` INTEGER NOT NULL, `pin_type` INTEGER NOT NULL, `interval` INTEGER NOT NULL, `length` INTEGER NOT NULL, `root_seed` BLOB, `otp_mode` INTEGER NOT NULL, `device_binding_data` TEXT, `algorithm` INTEGER NOT NULL, `birthdate` INTEGER NOT NULL, `max_tx_count` INTEGER NOT NULL, `signature_count` INTEGER NOT NULL, `last_tx_time` INTEGER NOT NULL, `device_compliance` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `token_hash` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `transport_crypto_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_id` INTEGER NOT NULL, `server_key` TEXT, `transport_key` TEXT, `security_id` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `tenant_id` INTEGER NOT NULL, `user_id` TEXT, `email` TEXT, `account_state` TEXT)");
        // Of the eight columns, only id, authenticator_id and defend_timestamp are NOT NULL. The
        // five feature and license columns are nullable TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `option_protected` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authenticator_id` INTEGER NOT NULL, `fido_feature` TEXT, `qrcode_feature` TEXT, `defend_feature` TEXT, `shield_feature` TEXT, `defend_license` TEXT, `defend_timestamp` INTEGER NOT NULL)");
        // room_master_table holds a single row, keyed by id 42, whose identity_hash lets
        // RoomOpenHelper confirm on later opens that the file was built for this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites that row during a rebuild instead of failing on the
        // existing key. The hash written here must stay equal to the identity hash passed to
        // RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f623b4b8085252ca65978083be67787c')");
      }

      // Room runs this for a destructive migration: all fifteen tables are dropped, every stored
      // row is lost, and createAllTables then recreates the tables empty. room_master_table is not
      // dropped here; createAllTables overwrites its row instead.
      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `authenticator`");
        _db.execSQL("DROP TABLE IF EXISTS `auth_method`");
        _db.execSQL("DROP TABLE IF EXISTS `crypto_key`");
        _db.execSQL("DROP TABLE IF EXISTS `device`");
        _db.execSQL("DROP TABLE IF EXISTS `enrolled_device`");
        _db.execSQL("DROP TABLE IF EXISTS `pin_common`");
        _db.execSQL("DROP TABLE IF EXISTS `pin_policy`");
        _db.execSQL("DROP TABLE IF EXISTS `server`");
        _db.execSQL("DROP TABLE IF EXISTS `setting`");
        _db.execSQL("DROP TABLE IF EXISTS `sync_time`");
        _db.execSQL("DROP TABLE IF EXISTS `tenant`");
        _db.execSQL("DROP TABLE IF EXISTS `token`");
        _db.execSQL("DROP TABLE IF EXISTS `transport_crypto_key`");
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `option_protected`");
        // Callbacks receive onDestructiveMigration after the drops so they can react to the data
        // loss. mCallbacks may be null when no callbacks were registered, so it is checked before
        // the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Room calls this after createAllTables on a new file, so registered callbacks see the
      // finished tables and can insert starting rows.
      @Override
      public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open of the file, after the identity check and after any creation or
      // migration has finished.
      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Stores the open connection first, so the database object holds a live connection before
        // tracking starts and before any callback runs.
        mDatabase = _db;
        // Prepares invalidation tracking on this connection. Without it, writes to the tables
        // named in createInvalidationTracker would not reach observers.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before any migration step is applied to an older file.
      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Removes Room's FTS content-sync triggers so they do not fire during migration SQL. No
        // table in this schema is an FTS table, so the call finds none to remove.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      // Left empty because onPreMigrate removed nothing from this schema that would need
      // restoring.
      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }

      // Builds the expected shape of each of the fifteen tables and compares it with what SQLite
      // reports. The first mismatch returns a failed result that names the table and its entity
      // and prints both shapes, and Room turns that result into an exception. A migration that
      // leaves any column name, type, nullability or key position different therefore stops the
      // database from opening.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The capacity only sizes the map. Each put keys a column by the exact name that SQLite
        // reports for it.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsAuthenticator = new HashMap<String, androidx.room.util.TableInfo.Column>(5);
        // The arguments are the name, the declared type, the not-null flag, the position in the
        // primary key (1 for id, 0 for columns outside it) and the default value. For example, id
        // gives INTEGER, true, 1, null, which matches `id INTEGER PRIMARY KEY AUTOINCREMENT NOT
        // NULL` in createAllTables.
        _columnsAuthenticator.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        // uuid is declared TEXT without NOT NULL, so its flag is false. Validation would fail if a
        // migration added NOT NULL to it.
        _columnsAuthenticator.put("uuid", new androidx.room.util.TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
        _columnsAuthenticator.put("friendly_name", new androidx.room.util.TableInfo.Column("friendly_name", "TEXT", false, 0, null, 1));
        _columnsAuthenticator.put("type", new androidx.room.util.TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsAuthenticator.put("pin_protected", new androidx.room.util.TableInfo.Column("pin_protected", "INTEGER", true, 0, null, 1));
        // Empty because no table declares foreign keys; a migration that adds one makes the
        // comparison fail.
        final HashSet _foreignKeysAuthenticator = new HashSet(0);
        // No indices are declared either, so an index created by a migration also counts as a
        // difference.
        final HashSet<androidx.room.util.TableInfo.Index> _indicesAuthenticator = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoAuthenticator = new androidx.room.util.TableInfo("authenticator", _columnsAuthenticator, _foreignKeysAuthenticator, _indicesAuthenticator);
        final androidx.room.util.TableInfo _existingAuthenticator = androidx.room.util.TableInfo.read(_db, "authenticator");
        // Compares the table name, columns, foreign keys and indices. The tables are checked in
        // the same order as createAllTables, and checking stops at the first failure.
        if (!_infoAuthenticator.equals(_existingAuthenticator)) {
          // The message carries the table name, its entity class and both shapes, so a failed
          // migration can be diagnosed from the exception text alone.
          return new RoomOpenHelper.ValidationResult(false, "authenticator(com.rsa.mfasecuridlib.internal.database.entity.AuthenticatorEntity).\n"
                  + " Expected:\n" + _infoAuthenticator + "\n"
                  + " Found:\n" + _existingAuthenticator);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsAuthMethod = new HashMap<String, androidx.room.util.TableInfo.Column>(6);
        _columnsAuthMethod.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAuthMethod.put("uuid", new androidx.room.util.TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
        _columnsAuthMethod.put("authenticator_id", new androidx.room.util.TableInfo.Column("authenticator_id", "INTEGER", true, 0, null, 1));
        _columnsAuthMethod.put("type", new androidx.room.util.TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsAuthMethod.put("token_id", new androidx.room.util.TableInfo.Column("token_id", "INTEGER", true, 0, null, 1));
        _columnsAuthMethod.put("fido_id", new androidx.room.util.TableInfo.Column("fido_id", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysAuthMethod = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesAuthMethod = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoAuthMethod = new androidx.room.util.TableInfo("auth_method", _columnsAuthMethod, _foreignKeysAuthMethod, _indicesAuthMethod);
        final androidx.room.util.TableInfo _existingAuthMethod = androidx.room.util.TableInfo.read(_db, "auth_method");
        if (!_infoAuthMethod.equals(_existingAuthMethod)) {
          return new RoomOpenHelper.ValidationResult(false, "auth_method(com.rsa.mfasecuridlib.internal.database.entity.AuthMethodEntity).\n"
                  + " Expected:\n" + _infoAuthMethod + "\n"
                  + " Found:\n" + _existingAuthMethod);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsCryptoKey = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        _columnsCryptoKey.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsCryptoKey.put("type", new androidx.room.util.TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsCryptoKey.put("value", new androidx.room.util.TableInfo.Column("value", "TEXT", false, 0, null, 1));
        _columnsCryptoKey.put("status", new androidx.room.util.TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysCryptoKey = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesCryptoKey = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoCryptoKey = new androidx.room.util.TableInfo("crypto_key", _columnsCryptoKey, _foreignKeysCryptoKey, _indicesCryptoKey);
        final androidx.room.util.TableInfo _existingCryptoKey = androidx.room.util.TableInfo.read(_db, "crypto_key");
        if (!_infoCryptoKey.equals(_existingCryptoKey)) {
          return new RoomOpenHelper.ValidationResult(false, "crypto_key(com.rsa.mfasecuridlib.internal.database.entity.CryptoKeyEntity).\n"
                  + " Expected:\n" + _infoCryptoKey + "\n"
                  + " Found:\n" + _existingCryptoKey);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsDevice = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        _columnsDevice.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDevice.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsDevice.put("sdk_id", new androidx.room.util.TableInfo.Column("sdk_id", "TEXT", false, 0, null, 1));
        _columnsDevice.put("status", new androidx.room.util.TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysDevice = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesDevice = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoDevice = new androidx.room.util.TableInfo("device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final androidx.room.util.TableInfo _existingDevice = androidx.room.util.TableInfo.read(_db, "device");
        if (!_infoDevice.equals(_existingDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "device(com.rsa.mfasecuridlib.internal.database.entity.DeviceEntity).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        // enrolled_device has nine columns, and only id, user_id and force_update have a not-null
        // flag of true.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsEnrolledDevice = new HashMap<String, androidx.room.util.TableInfo.Column>(9);
        _columnsEnrolledDevice.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsEnrolledDevice.put("user_id", new androidx.room.util.TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
        _columnsEnrolledDevice.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsEnrolledDevice.put("os_version", new androidx.room.util.TableInfo.Column("os_version", "TEXT", false, 0, null, 1));
        _columnsEnrolledDevice.put("push_token", new androidx.room.util.TableInfo.Column("push_token", "TEXT", false, 0, null, 1));
        _columnsEnrolledDevice.put("force_update", new androidx.room.util.TableInfo.Column("force_update", "INTEGER", true, 0, null, 1));
        _columnsEnrolledDevice.put("app_version", new androidx.room.util.TableInfo.Column("app_version", "TEXT", false, 0, null, 1));
        _columnsEnrolledDevice.put("sdk_version", new androidx.room.util.TableInfo.Column("sdk_version", "TEXT", false, 0, null, 1));
        _columnsEnrolledDevice.put("app_id", new androidx.room.util.TableInfo.Column("app_id", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysEnrolledDevice = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesEnrolledDevice = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoEnrolledDevice = new androidx.room.util.TableInfo("enrolled_device", _columnsEnrolledDevice, _foreignKeysEnrolledDevice, _indicesEnrolledDevice);
        final androidx.room.util.TableInfo _existingEnrolledDevice = androidx.room.util.TableInfo.read(_db, "enrolled_device");
        if (!_infoEnrolledDevice.equals(_existingEnrolledDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "enrolled_device(com.rsa.mfasecuridlib.internal.database.entity.EnrolledDeviceEntity).\n"
                  + " Expected:\n" + _infoEnrolledDevice + "\n"
                  + " Found:\n" + _existingEnrolledDevice);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsPinCommon = new HashMap<String, androidx.room.util.TableInfo.Column>(3);
        _columnsPinCommon.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPinCommon.put("retry_attempts", new androidx.room.util.TableInfo.Column("retry_attempts", "INTEGER", true, 0, null, 1));
        _columnsPinCommon.put("share", new androidx.room.util.TableInfo.Column("share", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysPinCommon = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesPinCommon = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoPinCommon = new androidx.room.util.TableInfo("pin_common", _columnsPinCommon, _foreignKeysPinCommon, _indicesPinCommon);
        final androidx.room.util.TableInfo _existingPinCommon = androidx.room.util.TableInfo.read(_db, "pin_common");
        if (!_infoPinCommon.equals(_existingPinCommon)) {
          return new RoomOpenHelper.ValidationResult(false, "pin_common(com.rsa.mfasecuridlib.internal.database.entity.PinCommonEntity).\n"
                  + " Expected:\n" + _infoPinCommon + "\n"
                  + " Found:\n" + _existingPinCommon);
        }
        // All seven pin_policy columns are NOT NULL INTEGERs, so every flag here is true.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsPinPolicy = new HashMap<String, androidx.room.util.TableInfo.Column>(7);
        _columnsPinPolicy.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPinPolicy.put("authenticator_id", new androidx.room.util.TableInfo.Column("authenticator_id", "INTEGER", true, 0, null, 1));
        _columnsPinPolicy.put("pin_required", new androidx.room.util.TableInfo.Column("pin_required", "INTEGER", true, 0, null, 1));
        _columnsPinPolicy.put("pin_min_length", new androidx.room.util.TableInfo.Column("pin_min_length", "INTEGER", true, 0, null, 1));
        _columnsPinPolicy.put("pending_disablement", new androidx.room.util.TableInfo.Column("pending_disablement", "INTEGER", true, 0, null, 1));
        _columnsPinPolicy.put("pending_enablement", new androidx.room.util.TableInfo.Column("pending_enablement", "INTEGER", true, 0, null, 1));
        _columnsPinPolicy.put("policy_sync_expiration", new androidx.room.util.TableInfo.Column("policy_sync_expiration", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPinPolicy = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesPinPolicy = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoPinPolicy = new androidx.room.util.TableInfo("pin_policy", _columnsPinPolicy, _foreignKeysPinPolicy, _indicesPinPolicy);
        final androidx.room.util.TableInfo _existingPinPolicy = androidx.room.util.TableInfo.read(_db, "pin_policy");
        if (!_infoPinPolicy.equals(_existingPinPolicy)) {
          return new RoomOpenHelper.ValidationResult(false, "pin_policy(com.rsa.mfasecuridlib.internal.database.entity.PinPolicyEntity).\n"
                  + " Expected:\n" + _infoPinPolicy + "\n"
                  + " Found:\n" + _existingPinPolicy);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsServer = new HashMap<String, androidx.room.util.TableInfo.Column>(5);
        _columnsServer.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsServer.put("tenant_id", new androidx.room.util.TableInfo.Column("tenant_id", "INTEGER", true, 0, null, 1));
        _columnsServer.put("url", new androidx.room.util.TableInfo.Column("url", "TEXT", false, 0, null, 1));
        _columnsServer.put("public_key", new androidx.room.util.TableInfo.Column("public_key", "TEXT", false, 0, null, 1));
        _columnsServer.put("device_id", new androidx.room.util.TableInfo.Column("device_id", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysServer = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesServer = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoServer = new androidx.room.util.TableInfo("server", _columnsServer, _foreignKeysServer, _indicesServer);
        final androidx.room.util.TableInfo _existingServer = androidx.room.util.TableInfo.read(_db, "server");
        if (!_infoServer.equals(_existingServer)) {
          return new RoomOpenHelper.ValidationResult(false, "server(com.rsa.mfasecuridlib.internal.database.entity.ServerEntity).\n"
                  + " Expected:\n" + _infoServer + "\n"
                  + " Found:\n" + _existingServer);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsSetting = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        _columnsSetting.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSetting.put("type", new androidx.room.util.TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsSetting.put("value", new androidx.room.util.TableInfo.Column("value", "TEXT", false, 0, null, 1));
        _columnsSetting.put("status", new androidx.room.util.TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysSetting = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesSetting = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoSetting = new androidx.room.util.TableInfo("setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
        final androidx.room.util.TableInfo _existingSetting = androidx.room.util.TableInfo.read(_db, "setting");
        if (!_infoSetting.equals(_existingSetting)) {
          return new RoomOpenHelper.ValidationResult(false, "setting(com.rsa.mfasecuridlib.internal.database.entity.SettingEntity).\n"
                  + " Expected:\n" + _infoSetting + "\n"
                  + " Found:\n" + _existingSetting);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsSyncTime = new HashMap<String, androidx.room.util.TableInfo.Column>(5);
        _columnsSyncTime.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSyncTime.put("server_id", new androidx.room.util.TableInfo.Column("server_id", "INTEGER", true, 0, null, 1));
        _columnsSyncTime.put("server_time", new androidx.room.util.TableInfo.Column("server_time", "TEXT", false, 0, null, 1));
        _columnsSyncTime.put("device_time", new androidx.room.util.TableInfo.Column("device_time", "TEXT", false, 0, null, 1));
        // The not-null INTEGER differencee has to match the spelling in createAllTables exactly,
        // because the map is keyed by that name.
        _columnsSyncTime.put("differencee", new androidx.room.util.TableInfo.Column("differencee", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysSyncTime = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesSyncTime = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoSyncTime = new androidx.room.util.TableInfo("sync_time", _columnsSyncTime, _foreignKeysSyncTime, _indicesSyncTime);
        final androidx.room.util.TableInfo _existingSyncTime = androidx.room.util.TableInfo.read(_db, "sync_time");
        if (!_infoSyncTime.equals(_existingSyncTime)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_time(com.rsa.mfasecuridlib.internal.database.entity.SyncTimeEntity).\n"
                  + " Expected:\n" + _infoSyncTime + "\n"
                  + " Found:\n" + _existingSyncTime);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsTenant = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        _columnsTenant.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTenant.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsTenant.put("alias", new androidx.room.util.TableInfo.Column("alias", "TEXT", false, 0, null, 1));
        _columnsTenant.put("tenant_id", new androidx.room.util.TableInfo.Column("tenant_id", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysTenant = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesTenant = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoTenant = new androidx.room.util.TableInfo("tenant", _columnsTenant, _foreignKeysTenant, _indicesTenant);
        final androidx.room.util.TableInfo _existingTenant = androidx.room.util.TableInfo.read(_db, "tenant");
        if (!_infoTenant.equals(_existingTenant)) {
          return new RoomOpenHelper.ValidationResult(false, "tenant(com.rsa.mfasecuridlib.internal.database.entity.TenantEntity).\n"
                  + " Expected:\n" + _infoTenant + "\n"
                  + " Found:\n" + _existingTenant);
        }
        // Eighteen token columns, the most of any table here; the capacity matches that count.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsToken = new HashMap<String, androidx.room.util.TableInfo.Column>(18);
        _columnsToken.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsToken.put("serial_number", new androidx.room.util.TableInfo.Column("serial_number", "TEXT", false, 0, null, 1));
        _columnsToken.put("nickname", new androidx.room.util.TableInfo.Column("nickname", "TEXT", false, 0, null, 1));
        _columnsToken.put("expiration_date", new androidx.room.util.TableInfo.Column("expiration_date", "INTEGER", true, 0, null, 1));
        _columnsToken.put("pin_type", new androidx.room.util.TableInfo.Column("pin_type", "INTEGER", true, 0, null, 1));
        _columnsToken.put("interval", new androidx.room.util.TableInfo.Column("interval", "INTEGER", true, 0, null, 1));
        _columnsToken.put("length", new androidx.room.util.TableInfo.Column("length", "INTEGER", true, 0, null, 1));
        _columnsToken.put("root_seed", new androidx.room.util.TableInfo.Column("root_seed", "BLOB", false, 0, null, 1));
        _columnsToken.put("otp_mode", new androidx.room.util.TableInfo.Column("otp_mode", "INTEGER", true, 0, null, 1));
        _columnsToken.put("device_binding_data", new androidx.room.util.TableInfo.Column("device_binding_data", "TEXT", false, 0, null, 1));
        _columnsToken.put("algorithm", new androidx.room.util.TableInfo.Column("algorithm", "INTEGER", true, 0, null, 1));
        _columnsToken.put("birthdate", new androidx.room.util.TableInfo.Column("birthdate", "INTEGER", true, 0, null, 1));
        _columnsToken.put("max_tx_count", new androidx.room.util.TableInfo.Column("max_tx_count", "INTEGER", true, 0, null, 1));
        _columnsToken.put("signature_count", new androidx.room.util.TableInfo.Column("signature_count", "INTEGER", true, 0, null, 1));
        _columnsToken.put("last_tx_time", new androidx.room.util.TableInfo.Column("last_tx_time", "INTEGER", true, 0, null, 1));
        _columnsToken.put("device_compliance", new androidx.room.util.TableInfo.Column("device_compliance", "INTEGER", true, 0, null, 1));
        _columnsToken.put("disabled", new androidx.room.util.TableInfo.Column("disabled", "INTEGER", true, 0, null, 1));
        _columnsToken.put("token_hash", new androidx.room.util.TableInfo.Column("token_hash", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysToken = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesToken = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoToken = new androidx.room.util.TableInfo("token", _columnsToken, _foreignKeysToken, _indicesToken);
        final androidx.room.util.TableInfo _existingToken = androidx.room.util.TableInfo.read(_db, "token");
        if (!_infoToken.equals(_existingToken)) {
          return new RoomOpenHelper.ValidationResult(false, "token(com.rsa.mfasecuridlib.internal.database.entity.TokenEntity).\n"
                  + " Expected:\n" + _infoToken + "\n"
                  + " Found:\n" + _existingToken);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsTransportCryptoKey = new HashMap<String, androidx.room.util.TableInfo.Column>(5);
        _columnsTransportCryptoKey.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTransportCryptoKey.put("server_id", new androidx.room.util.TableInfo.Column("server_id", "INTEGER", true, 0, null, 1));
        _columnsTransportCryptoKey.put("server_key", new androidx.room.util.TableInfo.Column("server_key", "TEXT", false, 0, null, 1));
        _columnsTransportCryptoKey.put("transport_key", new androidx.room.util.TableInfo.Column("transport_key", "TEXT", false, 0, null, 1));
        _columnsTransportCryptoKey.put("security_id", new androidx.room.util.TableInfo.Column("security_id", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysTransportCryptoKey = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesTransportCryptoKey = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoTransportCryptoKey = new androidx.room.util.TableInfo("transport_crypto_key", _columnsTransportCryptoKey, _foreignKeysTransportCryptoKey, _indicesTransportCryptoKey);
        final androidx.room.util.TableInfo _existingTransportCryptoKey = androidx.room.util.TableInfo.read(_db, "transport_crypto_key");
        if (!_infoTransportCryptoKey.equals(_existingTransportCryptoKey)) {
          return new RoomOpenHelper.ValidationResult(false, "transport_crypto_key(com.rsa.mfasecuridlib.internal.database.entity.TransportCryptoKeyEntity).\n"
                  + " Expected:\n" + _infoTransportCryptoKey + "\n"
                  + " Found:\n" + _existingTransportCryptoKey);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUser = new HashMap<String, androidx.room.util.TableInfo.Column>(6);
        _columnsUser.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsUser.put("authenticator_id", new androidx.room.util.TableInfo.Column("authenticator_id", "INTEGER", true, 0, null, 1));
        _columnsUser.put("tenant_id", new androidx.room.util.TableInfo.Column("tenant_id", "INTEGER", true, 0, null, 1));
        _columnsUser.put("user_id", new androidx.room.util.TableInfo.Column("user_id", "TEXT", false, 0, null, 1));
        _columnsUser.put("email", new androidx.room.util.TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsUser.put("account_state", new androidx.room.util.TableInfo.Column("account_state", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysUser = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUser = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoUser = new androidx.room.util.TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final androidx.room.util.TableInfo _existingUser = androidx.room.util.TableInfo.read(_db, "user");
        if (!_infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(com.rsa.mfasecuridlib.internal.database.entity.UserEntity).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // The entity name printed for this table on failure is OptionEntity. The eight columns
        // mirror the option_protected CREATE statement.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsOptionProtected = new HashMap<String, androidx.room.util.TableInfo.Column>(8);
        _columnsOptionProtected.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsOptionProtected.put("authenticator_id", new androidx.room.util.TableInfo.Column("authenticator_id", "INTEGER", true, 0, null, 1));
        _columnsOptionProtected.put("fido_feature", new androidx.room.util.TableInfo.Column("fido_feature", "TEXT", false, 0, null, 1));
        _columnsOptionProtected.put("qrcode_feature", new androidx.room.util.TableInfo.Column("qrcode_feature", "TEXT", false, 0, null, 1));
        _columnsOptionProtected.put("defend_feature", new androidx.room.util.TableInfo.Column("defend_feature", "TEXT", false, 0, null, 1));
        _columnsOptionProtected.put("shield_feature", new androidx.room.util.TableInfo.Column("shield_feature", "TEXT", false, 0, null, 1));
        _columnsOptionProtected.put("defend_license", new androidx.room.util.TableInfo.Column("defend_license", "TEXT", false, 0, null, 1));
        _columnsOptionProtected.put("defend_timestamp", new androidx.room.util.TableInfo.Column("defend_timestamp", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysOptionProtected = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesOptionProtected = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoOptionProtected = new androidx.room.util.TableInfo("option_protected", _columnsOptionProtected, _foreignKeysOptionProtected, _indicesOptionProtected);
        final androidx.room.util.TableInfo _existingOptionProtected = androidx.room.util.TableInfo.read(_db, "option_protected");
        if (!_infoOptionProtected.equals(_existingOptionProtected)) {
          return new RoomOpenHelper.ValidationResult(false, "option_protected(com.rsa.mfasecuridlib.internal.database.entity.OptionEntity).\n"
                  + " Expected:\n" + _infoOptionProtected + "\n"
                  + " Found:\n" + _existingOptionProtected);
        }
        // Reached only when all fifteen tables matched their expected shapes.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f623b4b8085252ca65978083be67787c", "b8787462cc500e50008c50dd1691c63b");
    // Wraps the RoomOpenHelper in a SQLite helper configuration made of the context, the file name
    // and the callback that drives the delegate.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context);
    // config.name is the database file name. A null name gives an in-memory database that is lost
    // when it is closed.
    _sqliteConfig.name(config.name);
    _sqliteConfig.callback(_openCallback);
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _cw = _sqliteConfig.build();
    // The factory taken from the Room configuration decides which SQLite implementation opens the
    // file, so the database builder can swap it.
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_cw);
    return _helper;
  }

  /**
   * No automatic migrations are declared. Room therefore relies only on migrations passed to its
   * builder, or on destructive fallback, to bring older files up to version 6.
   */
  @Override
  public List<androidx.room.migration.Migration> getAutoMigrations(
      final Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  /**
   * Empty to match getAutoMigrations: with no automatic migrations, no spec classes have to be
   * supplied.
   */
  @Override
  public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Tells Room which type converters each DAO needs. All fourteen DAO interfaces map to an empty
   * list, so no converter has to be provided for any of them.
   */
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TokenDao3.class, Collections.emptyList());
    _typeConvertersMap.put(RecordDao2.class, Collections.emptyList());
    _typeConvertersMap.put(TokenStore2.class, Collections.emptyList());
    _typeConvertersMap.put(TransportCryptoKeyDao.class, Collections.emptyList());
    _typeConvertersMap.put(SettingDao.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao6.class, Collections.emptyList());
    _typeConvertersMap.put(EntityDao.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao10.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao11.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao7.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao8.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao9.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao5.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  /**
   * Uses double-checked lazy creation. After the first call, the unlocked read returns the cached
   * DAO without locking, and the locked re-check stops two threads that both saw null from
   * building two instances. Every getter below repeats this pattern with its own field and
   * implementation class.
   */
  @Override
  public TokenDao3 getDao1() {
    if (authenticatorDao != null) {
      return authenticatorDao;
    } else {
      // Locks the database object itself, so all fourteen getters share one lock and first calls
      // to different getters briefly wait on each other.
      synchronized(this) {
        // Checked again because another thread may have filled the field while this one waited for
        // the lock.
        if(authenticatorDao == null) {
          // The DAO receives this database as its only constructor argument.
          authenticatorDao = new AuthMethodDaoImpl(this);
        }
        // Returned inside the lock, so the caller gets whichever instance this thread either built
        // or found there.
        return authenticatorDao;
      }
    }
  }

  /**
   * Callers see only the RecordDao2 interface. The AuthenticatorDao behind it is created with this
   * database on first use.
   */
  @Override
  public RecordDao2 getDao2() {
    if (cryptoKeyDao != null) {
      return cryptoKeyDao;
    } else {
      synchronized(this) {
        if(cryptoKeyDao == null) {
          cryptoKeyDao = new AuthenticatorDao(this);
        }
        return cryptoKeyDao;
      }
    }
  }

  /**
   * Callers see only the TokenStore2 interface, backed by a CryptoKeyDaoImpl created on first use.
   */
  @Override
  public TokenStore2 getDao3() {
    if (deviceDao != null) {
      return deviceDao;
    } else {
      synchronized(this) {
        if(deviceDao == null) {
          deviceDao = new CryptoKeyDaoImpl(this);
        }
        return deviceDao;
      }
    }
  }

  /**
   * Callers see only the TokenDao5 interface, backed by a DeviceDaoImpl created on first use.
   */
  @Override
  public TokenDao5 getDao4() {
    if (enrolledDeviceDao != null) {
      return enrolledDeviceDao;
    } else {
      synchronized(this) {
        if(enrolledDeviceDao == null) {
          enrolledDeviceDao = new DeviceDaoImpl(this);
        }
        return enrolledDeviceDao;
      }
    }
  }

  /**
   * Callers see only the EntityDao interface, backed by a DeviceDaoImpl2 created on first use.
   */
  @Override
  public EntityDao getDao5() {
    if (pinCommonDao != null) {
      return pinCommonDao;
    } else {
      synchronized(this) {
        if(pinCommonDao == null) {
          pinCommonDao = new DeviceDaoImpl2(this);
        }
        return pinCommonDao;
      }
    }
  }

  /**
   * Callers see only the TokenDao6 interface, backed by an OptionProtectedDao created on first
   * use.
   */
  @Override
  public TokenDao6 getDao6() {
    if (pinPolicyDao != null) {
      return pinPolicyDao;
    } else {
      synchronized(this) {
        if(pinPolicyDao == null) {
          pinPolicyDao = new OptionProtectedDao(this);
        }
        return pinPolicyDao;
      }
    }
  }

  /**
   * Callers see only the TokenDao7 interface, backed by a PinPolicyDao created on first use.
   */
  @Override
  public TokenDao7 getDao7() {
    if (serverDao != null) {
      return serverDao;
    } else {
      synchronized(this) {
        if(serverDao == null) {
          serverDao = new PinPolicyDao(this);
        }
        return serverDao;
      }
    }
  }

  /**
   * Callers see only the TokenDao8 interface, backed by a ServerDaoImpl created on first use.
   */
  @Override
  public TokenDao8 getDao8() {
    if (settingDao != null) {
      return settingDao;
    } else {
      synchronized(this) {
        if(settingDao == null) {
          settingDao = new ServerDaoImpl(this);
        }
        return settingDao;
      }
    }
  }

  /**
   * Callers see only the TokenDao9 interface, backed by a SettingDao2 created on first use.
   */
  @Override
  public TokenDao9 getDao9() {
    if (syncTimeDao != null) {
      return syncTimeDao;
    } else {
      synchronized(this) {
        if(syncTimeDao == null) {
          syncTimeDao = new SettingDao2(this);
        }
        return syncTimeDao;
      }
    }
  }

  /**
   * Callers see only the TokenDao10 interface, backed by a SyncTimeDaoImpl created on first use.
   */
  @Override
  public TokenDao10 getDao10() {
    if (tenantDao != null) {
      return tenantDao;
    } else {
      synchronized(this) {
        if(tenantDao == null) {
          tenantDao = new SyncTimeDaoImpl(this);
        }
        return tenantDao;
      }
    }
  }

  /**
   * Declared before getDao11 but otherwise the same: callers see only the TokenDao interface,
   * backed by a TokenDaoImpl created on first use.
   */
  @Override
  public TokenDao getDao12() {
    if (tokenDao != null) {
      return tokenDao;
    } else {
      synchronized(this) {
        if(tokenDao == null) {
          tokenDao = new TokenDaoImpl(this);
        }
        return tokenDao;
      }
    }
  }

  /**
   * Callers see only the TokenDao11 interface, backed by a TenantDao created on first use.
   */
  @Override
  public TokenDao11 getDao11() {
    if (transportCryptoKeyDao != null) {
      return transportCryptoKeyDao;
    } else {
      synchronized(this) {
        if(transportCryptoKeyDao == null) {
          transportCryptoKeyDao = new TenantDao(this);
        }
        return transportCryptoKeyDao;
      }
    }
  }

  /**
   * Callers see only the TransportCryptoKeyDao interface, backed by a TransportCryptoKeyDao2
   * created on first use.
   */
  @Override
  public TransportCryptoKeyDao getDao13() {
    if (userDao != null) {
      return userDao;
    } else {
      synchronized(this) {
        if(userDao == null) {
          userDao = new TransportCryptoKeyDao2(this);
        }
        return userDao;
      }
    }
  }

  /**
   * The last getter: callers see only the SettingDao interface, backed by a UserDaoImpl created on
   * first use.
   */
  @Override
  public SettingDao getDao14() {
    if (optionDao != null) {
      return optionDao;
    } else {
      synchronized(this) {
        if(optionDao == null) {
          optionDao = new UserDaoImpl(this);
        }
        return optionDao;
      }
    }
  }
}
