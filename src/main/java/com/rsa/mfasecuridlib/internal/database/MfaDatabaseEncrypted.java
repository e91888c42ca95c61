package com.rsa.mfasecuridlib.internal.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.rsa.mfasecuridlib.internal.EighthEncryptedDao;
import com.rsa.mfasecuridlib.internal.EleventhEncryptedDao;
import com.rsa.mfasecuridlib.internal.FifthEncryptedDao;
import com.rsa.mfasecuridlib.internal.FirstEncryptedDao;
import com.rsa.mfasecuridlib.internal.FourteenthEncryptedDao;
import com.rsa.mfasecuridlib.internal.FourthEncryptedDao;
import com.rsa.mfasecuridlib.internal.NinthEncryptedDao;
import com.rsa.mfasecuridlib.internal.SecondEncryptedDao;
import com.rsa.mfasecuridlib.internal.SeventhEncryptedDao;
import com.rsa.mfasecuridlib.internal.SixthEncryptedDao;
import com.rsa.mfasecuridlib.internal.TenthEncryptedDao;
import com.rsa.mfasecuridlib.internal.ThirdEncryptedDao;
import com.rsa.mfasecuridlib.internal.ThirteenthEncryptedDao;
import com.rsa.mfasecuridlib.internal.TwelfthEncryptedDao;

/**
 * Room database over the file "mfasecurid_enc", exposing fourteen DAOs. One instance per process
 * is kept in INSTANCE.
 */
public abstract class MfaDatabaseEncrypted extends RoomDatabase {
    public static MfaDatabaseEncrypted INSTANCE;
    public abstract FirstEncryptedDao firstDao();
    public abstract SecondEncryptedDao secondDao();
    public abstract ThirdEncryptedDao thirdDao();
    public abstract FourthEncryptedDao fourthDao();
    public abstract FifthEncryptedDao fifthDao();
    public abstract SixthEncryptedDao sixthDao();
    public abstract SeventhEncryptedDao seventhDao();
    public abstract EighthEncryptedDao eighthDao();
    public abstract NinthEncryptedDao ninthDao();
    public abstract TenthEncryptedDao tenthDao();
    public abstract EleventhEncryptedDao eleventhDao();
    public abstract TwelfthEncryptedDao twelfthDao();
    public abstract ThirteenthEncryptedDao thirteenthDao();
    public abstract FourteenthEncryptedDao fourteenthDao();

    /**
     * Synchronized so that concurrent first calls build only one instance. The context is used
     * only on the first call; later calls return the same instance whatever context they pass.
     */
    public static synchronized MfaDatabaseEncrypted getInstance(Context context) {
        if (INSTANCE == null) {
            RoomDatabase.Builder builder = Room.databaseBuilder(context, MfaDatabaseEncrypted.class, "mfasecurid_enc");
            builder.allowMainThreadQueries();
            INSTANCE = (MfaDatabaseEncrypted) builder.build();
        }
        return INSTANCE;
    }
}
