/*
 * Declares a Room database with fourteen DAO accessors, built once per process as an in-memory
 * database. getInstance registers five migrations that together carry the schema from version 1 to
 * 6, each adding columns or creating or replacing tables. The builder takes the migrations before
 * build, so Room can choose a path when it opens a database at an older version.
 */
package com.rsa.mfasecuridlib.internal.database;

import android.content.Context;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.rsa.mfasecuridlib.internal.TokenDao8;
import com.rsa.mfasecuridlib.internal.TokenDao11;
import com.rsa.mfasecuridlib.internal.EntityDao;
import com.rsa.mfasecuridlib.internal.TokenDao3;
import com.rsa.mfasecuridlib.internal.SettingDao;
import com.rsa.mfasecuridlib.internal.TokenDao5;
import com.rsa.mfasecuridlib.internal.TokenDao9;
import com.rsa.mfasecuridlib.internal.RecordDao2;
import com.rsa.mfasecuridlib.internal.TokenDao7;
import com.rsa.mfasecuridlib.internal.TokenDao6;
import com.rsa.mfasecuridlib.internal.TokenDao10;
import com.rsa.mfasecuridlib.internal.TokenStore2;
import com.rsa.mfasecuridlib.internal.TransportCryptoKeyDao;
import com.rsa.mfasecuridlib.internal.TokenDao;

public abstract class MfaDatabasePlain extends RoomDatabase {
    public static MfaDatabasePlain INSTANCE;
    public abstract TokenDao3 getDao1();
    public abstract RecordDao2 getDao2();
    public abstract TokenStore2 getDao3();
    public abstract TokenDao5 getDao4();
    public abstract EntityDao getDao5();
    public abstract TokenDao6 getDao6();
    public abstract TokenDao7 getDao7();
    public abstract TokenDao8 getDao8();
    public abstract TokenDao9 getDao9();
    public abstract TokenDao10 getDao10();
    public abstract TokenDao11 getDao11();
    public abstract TokenDao getDao12();
    public abstract TransportCryptoKeyDao getDao13();
    public abstract SettingDao getDao14();

    public static synchronized MfaDatabasePlain getInstance(Context context) {
        if (INSTANCE == null) {
            // A null database name builds an in-memory database
            RoomDatabase.Builder builder = new RoomDatabase.Builder<>(context, MfaDatabasePlain.class, null);
            // Room chains these by version. Example: a database at version 3 upgraded to 6 runs
            // MIGRATION_3_4, then MIGRATION_4_5, then MIGRATION_5_6, in that order.
            builder.addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6);
            builder.allowMainThreadQueries();
            INSTANCE = (MfaDatabasePlain) builder.build();
        }

        return INSTANCE;
    }

    /**
     * Adds two nullable TEXT columns to enrolled_device; existing rows get NULL in both.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE enrolled_device  ADD COLUMN sdk_version TEXT");
            database.execSQL("ALTER TABLE enrolled_device  ADD COLUMN app_id TEXT");
        }
    };

    /**
     * SQLite allows a NOT NULL column to be added only with a default, so existing authenticator
     * rows get pin_protected = 0.
     */
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE authenticator  ADD COLUMN pin_protected INTEGER NOT NULL DEFAULT 0");
        }
    };

    /**
     * Creates the option table with an autoincrement id, an authenticator id and three integer
     * feature columns, all NOT NULL.
     */
    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS option (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`authenticator_id` INTEGER NOT NULL, " +
                    "`fido_feature` INTEGER NOT NULL, " +
                    "`qrcode_feature` INTEGER NOT NULL, " +
                    "`defend_feature` INTEGER NOT NULL)");
        }
    };

    /**
     * Drops option together with all its rows and creates option_protected, whose feature columns
     * are nullable TEXT, plus a new shield_feature column. No data is copied from the old table.
     */
    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("DROP TABLE IF EXISTS option");
            database.execSQL("CREATE TABLE IF NOT EXISTS option_protected (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`authenticator_id` INTEGER NOT NULL, " +
                    "`fido_feature` TEXT, " +
                    "`qrcode_feature` TEXT, " +
                    "`defend_feature` TEXT, " +
                    "`shield_feature` TEXT)");
        }
    };

    /**
     * Adds a nullable defend_license column; existing rows get defend_timestamp = 0 because the
     * column is NOT NULL with that default.
     */
    public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE option_protected  ADD COLUMN defend_license TEXT");
            database.execSQL("ALTER TABLE option_protected  ADD COLUMN defend_timestamp INTEGER NOT NULL DEFAULT 0");
        }
    };
}
