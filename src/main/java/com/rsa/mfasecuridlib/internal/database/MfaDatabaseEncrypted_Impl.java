/*
 * Defines a Room database of fifteen tables, each with an autoincrement integer key and one
 * nullable BLOB column, and hands out one cached data-access object per interface getter. Room
 * calls createOpenHelper to get a SQLite helper whose delegate creates, drops, checks and opens
 * that schema. onOpen records the live database and starts change tracking over the same fifteen
 * table names given to createInvalidationTracker. The fourteen getters use the database object as
 * their lock and pass it to each new DAO. clearAllTables empties every table in one transaction,
 * then checkpoints and, when no outer transaction remains, vacuums.
 */
package com.rsa.mfasecuridlib.internal.database;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;


import com.rsa.mfasecuridlib.internal.ProfileDao;
import com.rsa.mfasecuridlib.internal.BlobRecordDao;
import com.rsa.mfasecuridlib.internal.ItemStore;
import com.rsa.mfasecuridlib.internal.BlobDaoImpl2;
import com.rsa.mfasecuridlib.internal.MethodDao;
import com.rsa.mfasecuridlib.internal.EncryptedDataDaoImpl;
import com.rsa.mfasecuridlib.internal.ProfileDao2;
import com.rsa.mfasecuridlib.internal.KeyBlobDaoImpl;
import com.rsa.mfasecuridlib.internal.IEnrolledDeviceDao;
import com.rsa.mfasecuridlib.internal.IEnrolledDeviceDao_Impl;
import com.rsa.mfasecuridlib.internal.RecordDao5;
import com.rsa.mfasecuridlib.internal.BlobRecordDao2;
import com.rsa.mfasecuridlib.internal.ItemDao;
import com.rsa.mfasecuridlib.internal.ByteRecordDao;
import com.rsa.mfasecuridlib.internal.PolicyDao;
import com.rsa.mfasecuridlib.internal.RecordDao6;
import com.rsa.mfasecuridlib.internal.TokenHistoryDao;
import com.rsa.mfasecuridlib.internal.BlobDaoImpl3;
import com.rsa.mfasecuridlib.internal.RecordDao7;
import com.rsa.mfasecuridlib.internal.BlobEntryDao;
import com.rsa.mfasecuridlib.internal.RecordDao;
import com.rsa.mfasecuridlib.internal.BlobDaoImpl;
import com.rsa.mfasecuridlib.internal.TokenDao2;
import com.rsa.mfasecuridlib.internal.BlobDao;
import com.rsa.mfasecuridlib.internal.ITransportCryptoKeyDao;
import com.rsa.mfasecuridlib.internal.ITransportCryptoKeyDao_Impl;
import com.rsa.mfasecuridlib.internal.TokenDao4;
import com.rsa.mfasecuridlib.internal.SecondBlobRecordDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each of the fourteen volatile fields below caches the object returned by one getter. Each starts
 * null and, in the shown code, is assigned only inside its getter's synchronized block, so it
 * stays null until that getter is first called.
 */
public final class MfaDatabaseEncrypted_Impl extends MfaDatabaseEncrypted {
  public volatile RecordDao7 syncTimeDao;

  public volatile ItemStore authenticatorDao;

  /**
   * Backs getDao3 and holds an EncryptedDataDaoImpl. Match fields to getters by the getter bodies,
   * since field names and getter numbers do not line up.
   */
  public volatile MethodDao cryptoKeyDao;

  public volatile ITransportCryptoKeyDao transportCryptoKeyDao;

  public volatile TokenDao4 userDao;

  public volatile RecordDao tenantDao;

  public volatile TokenDao2 tokenDao;

  public volatile ProfileDao authMethodDao;

  public volatile IEnrolledDeviceDao enrolledDeviceDao;

  public volatile ProfileDao2 deviceDao;

  /**
   * Backs getDao8, which fills it with a RecordDao6.
   */
  public volatile PolicyDao serverDao;

  public volatile RecordDao5 optionDao;

  public volatile TokenHistoryDao settingDao;

  public volatile ItemDao pinPolicyDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version. It is compared with the version stored
    // in the file to decide whether to create the schema, run a migration path or leave it as is.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every table uses this same two-column shape. AUTOINCREMENT makes SQLite remember the
        // largest key ever used, so a freed key is not reused. For example, after rows 1 to 3 are
        // inserted and row 3 is deleted, the next insert gets 4, not 3.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sxepdrxwmx` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `keeuoijayy` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rmoonqnxkk` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mljkfobcob` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ibdvjcwzgq` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hajdiuwuuo` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `yhuyzcrcqi` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pycxrfkxhr` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `wauslkzeom` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `uayzgpynmx` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `jidgnmwtwr` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `jundcuwucp` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hmvbxibriy` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ujligpxqfb` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `eeahplkzow` (`pcwwrzakww` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cxojxetduk` BLOB)");
        // room_master_table holds a single row, id 42, whose identity_hash must equal the first
        // hash passed to the helper at the end of createOpenHelper. INSERT OR REPLACE overwrites
        // that row rather than adding a second one when tables are recreated.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '35633967f6192c226b71aefc74e68b3c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // No table here has a foreign key, so drop order does not matter. A table added to
        // createAllTables must also be listed here, or it keeps its old rows through a destructive
        // migration.
        _db.execSQL("DROP TABLE IF EXISTS `sxepdrxwmx`");
        _db.execSQL("DROP TABLE IF EXISTS `keeuoijayy`");
        _db.execSQL("DROP TABLE IF EXISTS `rmoonqnxkk`");
        _db.execSQL("DROP TABLE IF EXISTS `mljkfobcob`");
        _db.execSQL("DROP TABLE IF EXISTS `ibdvjcwzgq`");
        _db.execSQL("DROP TABLE IF EXISTS `hajdiuwuuo`");
        _db.execSQL("DROP TABLE IF EXISTS `yhuyzcrcqi`");
        _db.execSQL("DROP TABLE IF EXISTS `pycxrfkxhr`");
        _db.execSQL("DROP TABLE IF EXISTS `wauslkzeom`");
        _db.execSQL("DROP TABLE IF EXISTS `uayzgpynmx`");
        _db.execSQL("DROP TABLE IF EXISTS `jidgnmwtwr`");
        _db.execSQL("DROP TABLE IF EXISTS `jundcuwucp`");
        _db.execSQL("DROP TABLE IF EXISTS `hmvbxibriy`");
        _db.execSQL("DROP TABLE IF EXISTS `ujligpxqfb`");
        _db.execSQL("DROP TABLE IF EXISTS `eeahplkzow`");
        // Callbacks are told only after every drop has run. mCallbacks is null when none were
        // registered, which is why it is checked before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // RoomOpenHelper calls this after createAllTables, so registered callbacks can already
        // write to the new tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before internalInitInvalidationTracker, which works on this
        // handle. User callbacks run last, so they see a database that is already being tracked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // RoomOpenHelper calls this before any migration step. It hands off to Room's helper that
        // drops full-text-search sync triggers, even though no table here is declared as a
        // full-text table.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing is rebuilt after a migration, as the schema has no views or full-text tables.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares every table's expected columns with the schema found on disk.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The Column arguments are name, SQL type, not-null flag, position in the primary key (1
        // for the first key column, 0 for none), default value and how the description was
        // created. The map size of 2 matches the two columns.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsSxepdrxwmx = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsSxepdrxwmx.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsSxepdrxwmx.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        // The foreign-key and index sets are empty, so a table on disk that carries any foreign
        // key or index no longer equals the expected description.
        final HashSet _foreignKeysSxepdrxwmx = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesSxepdrxwmx = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoSxepdrxwmx = new androidx.room.util.TableInfo("sxepdrxwmx", _columnsSxepdrxwmx, _foreignKeysSxepdrxwmx, _indicesSxepdrxwmx);
        // TableInfo.read builds the same kind of description from what SQLite reports for the
        // named table. For a missing table it has no columns, so the comparison below fails rather
        // than throwing.
        final androidx.room.util.TableInfo _existingSxepdrxwmx = androidx.room.util.TableInfo.read(_db, "sxepdrxwmx");
        // The check stops at the first mismatch, and later tables are not read. For example, if
        // the BLOB column on disk were declared NOT NULL, its not-null flag would be true against
        // the expected false. equals would then fail, and the message would list the table, an
        // entity class and both descriptions.
        if (! _infoSxepdrxwmx.equals(_existingSxepdrxwmx)) {
          return new RoomOpenHelper.ValidationResult(false, "sxepdrxwmx(com.rsa.mfasecuridlib.internal.database.entity.encrypted.AuthenticatorEntityEncrypted).\n"
                  + " Expected:\n" + _infoSxepdrxwmx + "\n"
                  + " Found:\n" + _existingSxepdrxwmx);
        }
        // Same check for the second table; only the table name and the class named in the message
        // differ. A change to the shared column shape must therefore be repeated in every block.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsKeeuoijayy = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsKeeuoijayy.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsKeeuoijayy.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysKeeuoijayy = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesKeeuoijayy = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoKeeuoijayy = new androidx.room.util.TableInfo("keeuoijayy", _columnsKeeuoijayy, _foreignKeysKeeuoijayy, _indicesKeeuoijayy);
        final androidx.room.util.TableInfo _existingKeeuoijayy = androidx.room.util.TableInfo.read(_db, "keeuoijayy");
        if (! _infoKeeuoijayy.equals(_existingKeeuoijayy)) {
          return new RoomOpenHelper.ValidationResult(false, "keeuoijayy(com.rsa.mfasecuridlib.internal.database.entity.encrypted.AuthMethodEntityEncrypted).\n"
                  + " Expected:\n" + _infoKeeuoijayy + "\n"
                  + " Found:\n" + _existingKeeuoijayy);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsRmoonqnxkk = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsRmoonqnxkk.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsRmoonqnxkk.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysRmoonqnxkk = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesRmoonqnxkk = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoRmoonqnxkk = new androidx.room.util.TableInfo("rmoonqnxkk", _columnsRmoonqnxkk, _foreignKeysRmoonqnxkk, _indicesRmoonqnxkk);
        final androidx.room.util.TableInfo _existingRmoonqnxkk = androidx.room.util.TableInfo.read(_db, "rmoonqnxkk");
        if (! _infoRmoonqnxkk.equals(_existingRmoonqnxkk)) {
          return new RoomOpenHelper.ValidationResult(false, "rmoonqnxkk(com.rsa.mfasecuridlib.internal.database.entity.encrypted.CryptoKeyEntityEncrypted).\n"
                  + " Expected:\n" + _infoRmoonqnxkk + "\n"
                  + " Found:\n" + _existingRmoonqnxkk);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsMljkfobcob = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsMljkfobcob.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsMljkfobcob.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysMljkfobcob = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesMljkfobcob = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoMljkfobcob = new androidx.room.util.TableInfo("mljkfobcob", _columnsMljkfobcob, _foreignKeysMljkfobcob, _indicesMljkfobcob);
        final androidx.room.util.TableInfo _existingMljkfobcob = androidx.room.util.TableInfo.read(_db, "mljkfobcob");
        if (! _infoMljkfobcob.equals(_existingMljkfobcob)) {
          return new RoomOpenHelper.ValidationResult(false, "mljkfobcob(com.rsa.mfasecuridlib.internal.database.entity.encrypted.DeviceEntityEncrypted).\n"
                  + " Expected:\n" + _infoMljkfobcob + "\n"
                  + " Found:\n" + _existingMljkfobcob);
        }
        // Fifth table, checked the same way. Its message names the entity class reported for this
        // table when it fails.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsIbdvjcwzgq = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsIbdvjcwzgq.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsIbdvjcwzgq.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysIbdvjcwzgq = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesIbdvjcwzgq = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoIbdvjcwzgq = new androidx.room.util.TableInfo("ibdvjcwzgq", _columnsIbdvjcwzgq, _foreignKeysIbdvjcwzgq, _indicesIbdvjcwzgq);
        final androidx.room.util.TableInfo _existingIbdvjcwzgq = androidx.room.util.TableInfo.read(_db, "ibdvjcwzgq");
        if (! _infoIbdvjcwzgq.equals(_existingIbdvjcwzgq)) {
          return new RoomOpenHelper.ValidationResult(false, "ibdvjcwzgq(com.rsa.mfasecuridlib.internal.database.entity.encrypted.EnrolledDeviceEntityEncrypted).\n"
                  + " Expected:\n" + _infoIbdvjcwzgq + "\n"
                  + " Found:\n" + _existingIbdvjcwzgq);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsHajdiuwuuo = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsHajdiuwuuo.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsHajdiuwuuo.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysHajdiuwuuo = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesHajdiuwuuo = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoHajdiuwuuo = new androidx.room.util.TableInfo("hajdiuwuuo", _columnsHajdiuwuuo, _foreignKeysHajdiuwuuo, _indicesHajdiuwuuo);
        final androidx.room.util.TableInfo _existingHajdiuwuuo = androidx.room.util.TableInfo.read(_db, "hajdiuwuuo");
        if (! _infoHajdiuwuuo.equals(_existingHajdiuwuuo)) {
          return new RoomOpenHelper.ValidationResult(false, "hajdiuwuuo(com.rsa.mfasecuridlib.internal.database.entity.encrypted.PinCommonEntityEncrypted).\n"
                  + " Expected:\n" + _infoHajdiuwuuo + "\n"
                  + " Found:\n" + _existingHajdiuwuuo);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsYhuyzcrcqi = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsYhuyzcrcqi.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsYhuyzcrcqi.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysYhuyzcrcqi = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesYhuyzcrcqi = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoYhuyzcrcqi = new androidx.room.util.TableInfo("yhuyzcrcqi", _columnsYhuyzcrcqi, _foreignKeysYhuyzcrcqi, _indicesYhuyzcrcqi);
        final androidx.room.util.TableInfo _existingYhuyzcrcqi = androidx.room.util.TableInfo.read(_db, "yhuyzcrcqi");
        if (! _infoYhuyzcrcqi.equals(_existingYhuyzcrcqi)) {
          return new RoomOpenHelper.ValidationResult(false, "yhuyzcrcqi(com.rsa.mfasecuridlib.internal.database.entity.encrypted.PinPolicyEntityEncrypted).\n"
                  + " Expected:\n" + _infoYhuyzcrcqi + "\n"
                  + " Found:\n" + _existingYhuyzcrcqi);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsPycxrfkxhr = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsPycxrfkxhr.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsPycxrfkxhr.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysPycxrfkxhr = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesPycxrfkxhr = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoPycxrfkxhr = new androidx.room.util.TableInfo("pycxrfkxhr", _columnsPycxrfkxhr, _foreignKeysPycxrfkxhr, _indicesPycxrfkxhr);
        final androidx.room.util.TableInfo _existingPycxrfkxhr = androidx.room.util.TableInfo.read(_db, "pycxrfkxhr");
        if (! _infoPycxrfkxhr.equals(_existingPycxrfkxhr)) {
          return new RoomOpenHelper.ValidationResult(false, "pycxrfkxhr(com.rsa.mfasecuridlib.internal.database.entity.encrypted.ServerEntityEncrypted).\n"
                  + " Expected:\n" + _infoPycxrfkxhr + "\n"
                  + " Found:\n" + _existingPycxrfkxhr);
        }
        // Checks run in the same order as createAllTables, so the table reported broken is the
        // earliest mismatching one in that order.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsWauslkzeom = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsWauslkzeom.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsWauslkzeom.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysWauslkzeom = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesWauslkzeom = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoWauslkzeom = new androidx.room.util.TableInfo("wauslkzeom", _columnsWauslkzeom, _foreignKeysWauslkzeom, _indicesWauslkzeom);
        final androidx.room.util.TableInfo _existingWauslkzeom = androidx.room.util.TableInfo.read(_db, "wauslkzeom");
        if (! _infoWauslkzeom.equals(_existingWauslkzeom)) {
          return new RoomOpenHelper.ValidationResult(false, "wauslkzeom(com.rsa.mfasecuridlib.internal.database.entity.encrypted.SettingEntityEncrypted).\n"
                  + " Expected:\n" + _infoWauslkzeom + "\n"
                  + " Found:\n" + _existingWauslkzeom);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUayzgpynmx = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsUayzgpynmx.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsUayzgpynmx.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysUayzgpynmx = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUayzgpynmx = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoUayzgpynmx = new androidx.room.util.TableInfo("uayzgpynmx", _columnsUayzgpynmx, _foreignKeysUayzgpynmx, _indicesUayzgpynmx);
        final androidx.room.util.TableInfo _existingUayzgpynmx = androidx.room.util.TableInfo.read(_db, "uayzgpynmx");
        if (! _infoUayzgpynmx.equals(_existingUayzgpynmx)) {
          return new RoomOpenHelper.ValidationResult(false, "uayzgpynmx(com.rsa.mfasecuridlib.internal.database.entity.encrypted.SyncTimeEntityEncrypted).\n"
                  + " Expected:\n" + _infoUayzgpynmx + "\n"
                  + " Found:\n" + _existingUayzgpynmx);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsJidgnmwtwr = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsJidgnmwtwr.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsJidgnmwtwr.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysJidgnmwtwr = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesJidgnmwtwr = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoJidgnmwtwr = new androidx.room.util.TableInfo("jidgnmwtwr", _columnsJidgnmwtwr, _foreignKeysJidgnmwtwr, _indicesJidgnmwtwr);
        final androidx.room.util.TableInfo _existingJidgnmwtwr = androidx.room.util.TableInfo.read(_db, "jidgnmwtwr");
        if (! _infoJidgnmwtwr.equals(_existingJidgnmwtwr)) {
          return new RoomOpenHelper.ValidationResult(false, "jidgnmwtwr(com.rsa.mfasecuridlib.internal.database.entity.encrypted.TenantEntityEncrypted).\n"
                  + " Expected:\n" + _infoJidgnmwtwr + "\n"
                  + " Found:\n" + _existingJidgnmwtwr);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsJundcuwucp = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsJundcuwucp.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsJundcuwucp.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysJundcuwucp = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesJundcuwucp = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoJundcuwucp = new androidx.room.util.TableInfo("jundcuwucp", _columnsJundcuwucp, _foreignKeysJundcuwucp, _indicesJundcuwucp);
        final androidx.room.util.TableInfo _existingJundcuwucp = androidx.room.util.TableInfo.read(_db, "jundcuwucp");
        if (! _infoJundcuwucp.equals(_existingJundcuwucp)) {
          return new RoomOpenHelper.ValidationResult(false, "jundcuwucp(com.rsa.mfasecuridlib.internal.database.entity.encrypted.TokenEntityEncrypted).\n"
                  + " Expected:\n" + _infoJundcuwucp + "\n"
                  + " Found:\n" + _existingJundcuwucp);
        }
        // A new table needs a block like this one, plus entries in createAllTables, dropAllTables,
        // createInvalidationTracker and clearAllTables.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsHmvbxibriy = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsHmvbxibriy.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsHmvbxibriy.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysHmvbxibriy = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesHmvbxibriy = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoHmvbxibriy = new androidx.room.util.TableInfo("hmvbxibriy", _columnsHmvbxibriy, _foreignKeysHmvbxibriy, _indicesHmvbxibriy);
        final androidx.room.util.TableInfo _existingHmvbxibriy = androidx.room.util.TableInfo.read(_db, "hmvbxibriy");
        if (! _infoHmvbxibriy.equals(_existingHmvbxibriy)) {
          return new RoomOpenHelper.ValidationResult(false, "hmvbxibriy(com.rsa.mfasecuridlib.internal.database.entity.encrypted.TransportCryptoKeyEntityEncrypted).\n"
                  + " Expected:\n" + _infoHmvbxibriy + "\n"
                  + " Found:\n" + _existingHmvbxibriy);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsUjligpxqfb = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsUjligpxqfb.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsUjligpxqfb.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysUjligpxqfb = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesUjligpxqfb = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoUjligpxqfb = new androidx.room.util.TableInfo("ujligpxqfb", _columnsUjligpxqfb, _foreignKeysUjligpxqfb, _indicesUjligpxqfb);
        final androidx.room.util.TableInfo _existingUjligpxqfb = androidx.room.util.TableInfo.read(_db, "ujligpxqfb");
        if (! _infoUjligpxqfb.equals(_existingUjligpxqfb)) {
          return new RoomOpenHelper.ValidationResult(false, "ujligpxqfb(com.rsa.mfasecuridlib.internal.database.entity.encrypted.UserEntityEncrypted).\n"
                  + " Expected:\n" + _infoUjligpxqfb + "\n"
                  + " Found:\n" + _existingUjligpxqfb);
        }
        // Last of the fifteen checks; getting past it means every table matched its expected
        // description.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsEeahplkzow = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsEeahplkzow.put("pcwwrzakww", new androidx.room.util.TableInfo.Column("pcwwrzakww", "INTEGER", true, 1, null, 1));
        _columnsEeahplkzow.put("cxojxetduk", new androidx.room.util.TableInfo.Column("cxojxetduk", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysEeahplkzow = new HashSet(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesEeahplkzow = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoEeahplkzow = new androidx.room.util.TableInfo("eeahplkzow", _columnsEeahplkzow, _foreignKeysEeahplkzow, _indicesEeahplkzow);
        final androidx.room.util.TableInfo _existingEeahplkzow = androidx.room.util.TableInfo.read(_db, "eeahplkzow");
        if (! _infoEeahplkzow.equals(_existingEeahplkzow)) {
          return new RoomOpenHelper.ValidationResult(false, "eeahplkzow(com.rsa.mfasecuridlib.internal.database.entity.encrypted.OptionEntityEncrypted).\n"
                  + " Expected:\n" + _infoEeahplkzow + "\n"
                  + " Found:\n" + _existingEeahplkzow);
        }
        // A valid result with no message lets the open continue. Any false result above stops the
        // open and carries its message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "35633967f6192c226b71aefc74e68b3c", "33b05e7eafd43efb69baa5c7c8461022");
    // The helper is built from the configuration's context and file name, with the RoomOpenHelper
    // above as its callback. Every create, upgrade and open event therefore passes through the
    // delegate.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqBuilder.name(configuration.name);
    _sqBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqConfig = _sqBuilder.build();
    // The factory from the configuration decides which concrete SQLite helper is built; this
    // method only supplies its settings.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no table is a full-text shadow table and no views are declared.
    // The table list that follows must name every table in createAllTables, or changes to a table
    // left out would not reach observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "sxepdrxwmx","keeuoijayy","rmoonqnxkk","mljkfobcob","ibdvjcwzgq","hajdiuwuuo","yhuyzcrcqi","pycxrfkxhr","wauslkzeom","uayzgpynmx","jidgnmwtwr","jundcuwucp","hmvbxibriy","ujligpxqfb","eeahplkzow");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    // getWritableDatabase may open or create the file, running the delegate callbacks above before
    // any delete.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is started through the database object rather than _db, so Room's own
      // transaction bookkeeping and tracker take part in it.
      super.beginTransaction();
      // Deleting rows leaves SQLite's AUTOINCREMENT counters in place, so keys keep rising after a
      // clear. If 7 was the largest key ever used, the next insert still gets 8.
      _db.execSQL("DELETE FROM `sxepdrxwmx`");
      _db.execSQL("DELETE FROM `keeuoijayy`");
      _db.execSQL("DELETE FROM `rmoonqnxkk`");
      _db.execSQL("DELETE FROM `mljkfobcob`");
      _db.execSQL("DELETE FROM `ibdvjcwzgq`");
      _db.execSQL("DELETE FROM `hajdiuwuuo`");
      _db.execSQL("DELETE FROM `yhuyzcrcqi`");
      _db.execSQL("DELETE FROM `pycxrfkxhr`");
      _db.execSQL("DELETE FROM `wauslkzeom`");
      _db.execSQL("DELETE FROM `uayzgpynmx`");
      _db.execSQL("DELETE FROM `jidgnmwtwr`");
      _db.execSQL("DELETE FROM `jundcuwucp`");
      _db.execSQL("DELETE FROM `hmvbxibriy`");
      _db.execSQL("DELETE FROM `ujligpxqfb`");
      _db.execSQL("DELETE FROM `eeahplkzow`");
      // Reached only when all fifteen deletes succeed. An exception skips it, and endTransaction
      // then rolls every delete back.
      super.setTransactionSuccessful();
    } finally {
      // Sits in finally so the transaction is closed even when a delete throws.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log into the main file. The cursor is closed at
      // once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. When clearAllTables runs within an outer
      // transaction, _db is still in one here, so the compaction is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RecordDao7 getDao10() {
    // This is double-checked lazy creation. Once the field is set, the unsynchronized read of the
    // volatile field is the fast path. The second check under the lock ensures at most one
    // BlobEntryDao per database object, even when threads race on the first call. Every
    // getter locks on this, so first creations are serialised across all DAOs.
    if (syncTimeDao != null) {
      return syncTimeDao;
    } else {
      synchronized(this) {
        if(syncTimeDao == null) {
          syncTimeDao = new BlobEntryDao(this);
        }
        return syncTimeDao;
      }
    }
  }

  /**
   * getDao2 stores a BlobDaoImpl2 in authenticatorDao and returns it as the ItemStore.
   */
  @Override
  public ItemStore getDao2() {
    // This follows the same double-checked pattern as getDao10, as do the getters below.
    if (authenticatorDao != null) {
      return authenticatorDao;
    } else {
      synchronized(this) {
        if(authenticatorDao == null) {
          authenticatorDao = new BlobDaoImpl2(this);
        }
        return authenticatorDao;
      }
    }
  }

  @Override
  public MethodDao getDao3() {
    if (cryptoKeyDao != null) {
      return cryptoKeyDao;
    } else {
      synchronized(this) {
        if(cryptoKeyDao == null) {
          cryptoKeyDao = new EncryptedDataDaoImpl(this);
        }
        return cryptoKeyDao;
      }
    }
  }

  /**
   * The enrolled-device DAO is an IEnrolledDeviceDao_Impl built with this database, like every DAO
   * made here.
   */
  @Override
  public IEnrolledDeviceDao getDao5() {
    if (enrolledDeviceDao != null) {
      return enrolledDeviceDao;
    } else {
      synchronized(this) {
        if(enrolledDeviceDao == null) {
          enrolledDeviceDao = new IEnrolledDeviceDao_Impl(this);
        }
        return enrolledDeviceDao;
      }
    }
  }

  /**
   * Getter numbers do not follow declaration order; getDao13 sits here and getDao11 further down,
   * so look getters up by name.
   */
  @Override
  public ITransportCryptoKeyDao getDao13() {
    if (transportCryptoKeyDao != null) {
      return transportCryptoKeyDao;
    } else {
      synchronized(this) {
        if(transportCryptoKeyDao == null) {
          transportCryptoKeyDao = new ITransportCryptoKeyDao_Impl(this);
        }
        return transportCryptoKeyDao;
      }
    }
  }

  /**
   * getDao14 keeps a SecondBlobRecordDao in userDao; once set, every caller shares that one
   * object.
   */
  @Override
  public TokenDao4 getDao14() {
    if (userDao != null) {
      return userDao;
    } else {
      synchronized(this) {
        if(userDao == null) {
          userDao = new SecondBlobRecordDao(this);
        }
        return userDao;
      }
    }
  }

  @Override
  public RecordDao getDao11() {
    if (tenantDao != null) {
      return tenantDao;
    } else {
      synchronized(this) {
        if(tenantDao == null) {
          tenantDao = new BlobDaoImpl(this);
        }
        return tenantDao;
      }
    }
  }

  /**
   * getDao12 caches a BlobDao in tokenDao and hands it out as a TokenDao2.
   */
  @Override
  public TokenDao2 getDao12() {
    if (tokenDao != null) {
      return tokenDao;
    } else {
      synchronized(this) {
        if(tokenDao == null) {
          tokenDao = new BlobDao(this);
        }
        return tokenDao;
      }
    }
  }

  /**
   * getDao1 creates a BlobRecordDao on first use and stores it in authMethodDao.
   */
  @Override
  public ProfileDao getDao1() {
    if (authMethodDao != null) {
      return authMethodDao;
    } else {
      synchronized(this) {
        if(authMethodDao == null) {
          authMethodDao = new BlobRecordDao(this);
        }
        return authMethodDao;
      }
    }
  }

  /**
   * getDao4 stores a KeyBlobDaoImpl in deviceDao; the returned type is ProfileDao2.
   */
  @Override
  public ProfileDao2 getDao4() {
    if (deviceDao != null) {
      return deviceDao;
    } else {
      synchronized(this) {
        if(deviceDao == null) {
          deviceDao = new KeyBlobDaoImpl(this);
        }
        return deviceDao;
      }
    }
  }

  @Override
  public PolicyDao getDao8() {
    if (serverDao != null) {
      return serverDao;
    } else {
      synchronized(this) {
        if(serverDao == null) {
          serverDao = new RecordDao6(this);
        }
        return serverDao;
      }
    }
  }

  /**
   * getDao6 keeps a BlobRecordDao2 in optionDao.
   */
  @Override
  public RecordDao5 getDao6() {
    if (optionDao != null) {
      return optionDao;
    } else {
      synchronized(this) {
        if(optionDao == null) {
          optionDao = new BlobRecordDao2(this);
        }
        return optionDao;
      }
    }
  }

  @Override
  public TokenHistoryDao getDao9() {
    // This getter caches its BlobDaoImpl3 in settingDao, so any other code reading that
    // field gets the same instance.
    if (settingDao != null) {
      return settingDao;
    } else {
      synchronized(this) {
        if(settingDao == null) {
          settingDao = new BlobDaoImpl3(this);
        }
        return settingDao;
      }
    }
  }

  /**
   * Last getter; getDao7 caches a ByteRecordDao in pinPolicyDao and returns it as an ItemDao.
   */
  @Override
  public ItemDao getDao7() {
    if (pinPolicyDao != null) {
      return pinPolicyDao;
    } else {
      synchronized(this) {
        if(pinPolicyDao == null) {
          pinPolicyDao = new ByteRecordDao(this);
        }
        return pinPolicyDao;
      }
    }
  }

  /**
   * No automatic migrations are declared, so version changes rely on migrations added when the
   * database is built. Arrays.asList() with no arguments gives a fixed-size empty list, so adding
   * to it throws.
   */
  @Override
  public List<androidx.room.migration.Migration> getAutoMigrations(
      Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  /**
   * Returns a new, empty and modifiable set on each call, since no automatic migration needs a
   * spec class.
   */
  @Override
  public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs(
      ) {
    final HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Maps each of the fourteen DAO interfaces returned by the getters to an empty list, declaring
   * that none needs a type converter. Room checks this map against the converters supplied when
   * the database is built.
   */
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RecordDao7.class, Collections.emptyList());
    _typeConvertersMap.put(ItemStore.class, Collections.emptyList());
    _typeConvertersMap.put(MethodDao.class, Collections.emptyList());
    _typeConvertersMap.put(IEnrolledDeviceDao.class, Collections.emptyList());
    _typeConvertersMap.put(ITransportCryptoKeyDao.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao4.class, Collections.emptyList());
    _typeConvertersMap.put(RecordDao.class, Collections.emptyList());
    _typeConvertersMap.put(TokenDao2.class, Collections.emptyList());
    _typeConvertersMap.put(ProfileDao.class, Collections.emptyList());
    _typeConvertersMap.put(ProfileDao2.class, Collections.emptyList());
    _typeConvertersMap.put(PolicyDao.class, Collections.emptyList());
    _typeConvertersMap.put(RecordDao5.class, Collections.emptyList());
    _typeConvertersMap.put(TokenHistoryDao.class, Collections.emptyList());
    _typeConvertersMap.put(ItemDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }
}
