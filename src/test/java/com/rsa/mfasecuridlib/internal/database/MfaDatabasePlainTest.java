package com.rsa.mfasecuridlib.internal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.rsa.mfasecuridlib.internal.TokenRecord2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// MyApplication (the manifest's) does not compile yet
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MfaDatabasePlainTest {

    @Test
    public void tokenRowPassesTheSchemaCheckAndIsFoundBySerialThenDeleted() {
        // a fresh in-memory database, not one another test left open
        if (MfaDatabasePlain.INSTANCE != null) {
            MfaDatabasePlain.INSTANCE.close();
            MfaDatabasePlain.INSTANCE = null;
        }
        MfaDatabasePlain db = MfaDatabasePlain.getInstance(RuntimeEnvironment.getApplication());
        TokenRecord2 token = new TokenRecord2();
        // the serial number is kept in the serial_number column (field key "r")
        token.nickname = "000123456789";
        token.seedData = new byte[] {1, 2, 3};
        token.dbId = (int) db.getDao12().insert(token);

        TokenRecord2 read = db.getDao12().getByName("000123456789");
        assertEquals(token.dbId, read.dbId);
        assertEquals(3, read.seedData.length);
        assertEquals(1, db.getDao12().deleteByName("000123456789"));
        assertNull(db.getDao12().getById(token.dbId));
    }
}
