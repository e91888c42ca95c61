/*
 * Declares a file-backed Room database named "mfasecurid_enc" with fourteen DAO accessors that
 * Room implements. getInstance builds one process-wide instance lazily on first call and returns
 * that same object afterwards.
 */
package com.rsa.mfasecuridlib.internal.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.rsa.mfasecuridlib.internal.PolicyDao;
import com.rsa.mfasecuridlib.internal.RecordDao;
import com.rsa.mfasecuridlib.internal.IEnrolledDeviceDao;
import com.rsa.mfasecuridlib.internal.ProfileDao;
import com.rsa.mfasecuridlib.internal.TokenDao4;
import com.rsa.mfasecuridlib.internal.ProfileDao2;
import com.rsa.mfasecuridlib.internal.TokenHistoryDao;
import com.rsa.mfasecuridlib.internal.ItemStore;
import com.rsa.mfasecuridlib.internal.ItemDao;
import com.rsa.mfasecuridlib.internal.RecordDao5;
import com.rsa.mfasecuridlib.internal.RecordDao7;
import com.rsa.mfasecuridlib.internal.MethodDao;
import com.rsa.mfasecuridlib.internal.ITransportCryptoKeyDao;
import com.rsa.mfasecuridlib.internal.TokenDao2;

public abstract class MfaDatabaseEncrypted extends RoomDatabase {
    public static MfaDatabaseEncrypted INSTANCE;
    public abstract ProfileDao getDao1();
    public abstract ItemStore getDao2();
    public abstract MethodDao getDao3();
    public abstract ProfileDao2 getDao4();
    public abstract IEnrolledDeviceDao getDao5();
    public abstract RecordDao5 getDao6();
    public abstract ItemDao getDao7();
    public abstract PolicyDao getDao8();
    public abstract TokenHistoryDao getDao9();
    public abstract RecordDao7 getDao10();
    public abstract RecordDao getDao11();
    public abstract TokenDao2 getDao12();
    public abstract ITransportCryptoKeyDao getDao13();
    public abstract TokenDao4 getDao14();

    /**
     * Synchronized on the class, so concurrent first calls build only one instance. The context
     * from the first call is the one used; later contexts are ignored.
     */
    public static synchronized MfaDatabaseEncrypted getInstance(Context context) {
        if (INSTANCE == null) {
            RoomDatabase.Builder builder = Room.databaseBuilder(context, MfaDatabaseEncrypted.class, "mfasecurid_enc");
            // Without this, Room throws when a DAO is used on the main thread.
            builder.allowMainThreadQueries();
            INSTANCE = (MfaDatabaseEncrypted) builder.build();
        }
        return INSTANCE;
    }
}
