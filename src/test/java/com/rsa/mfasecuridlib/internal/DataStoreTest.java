/*
 * Checks that records written through DataStore come back after a simulated process restart.
 * newProcess drops the DataStore and both database singletons, so the next getInstance rebuilds
 * everything from the stored files. Each test writes, restarts, reads back and compares. The token
 * test also reads setting 11, where the first start records its options migration.
 */
package com.rsa.mfasecuridlib.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import host.keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// MyApplication (the manifest's) does not compile yet
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataStoreTest {

    /** What a new process starts with: no singletons, only the database and preference files. */
    public static void newProcess() {
        // These fields are public and static, which is what lets the test reset them. Closing a
        // database before dropping it makes the next instance reopen its files rather than reuse
        // open connections.
        DataStore.instance = null;
        if (MfaDatabasePlain.INSTANCE != null) {
            MfaDatabasePlain.INSTANCE.close();
            MfaDatabasePlain.INSTANCE = null;
        }
        if (MfaDatabaseEncrypted.INSTANCE != null) {
            MfaDatabaseEncrypted.INSTANCE.close();
            MfaDatabaseEncrypted.INSTANCE = null;
        }
    }

    @Test
    public void tokenWrittenThroughDataStoreComesBackFromTheEncryptedTwinInTheNextProcess() {
        // The host key-store provider has to be installed before the first getInstance, because
        // DataStore also opens the encrypted database.
        AndroidKeyStoreProvider.install();
        newProcess();
        DataStore store = DataStore.getInstance(RuntimeEnvironment.getApplication());
        TokenRecord2 token = new TokenRecord2();
        token.nickname = "000123456789";
        token.seedData = new byte[] {7, 8, 9};
        store.tokenStore.insert(token);

        newProcess();
        DataStore next = DataStore.getInstance(RuntimeEnvironment.getApplication());
        TokenRecord2 read = next.tokenStore.getByName("000123456789");
        // Reading back the seed bytes 7, 8, 9 after the restart shows they came from storage,
        // since the in-memory objects were discarded.
        assertEquals(token.dbId, read.dbId);
        assertArrayEquals(new byte[] {7, 8, 9}, read.seedData);
        // the defend options migration of the first start is remembered (setting 11)
        assertEquals("1", next.settingsStore.getById(11).label);
    }

    @Test
    public void updatedAuthMethodComesBackInTheNextProcessAndAMissingOptionsRowDeletesQuietly() {
        AndroidKeyStoreProvider.install();
        newProcess();
        DataStore store = DataStore.getInstance(RuntimeEnvironment.getApplication());
        EncodedParams method = new EncodedParams();
        method.name = "am-1";
        method.span = 3;
        method.type = 2;
        store.authMethodStore.insert(method);
        // extent is changed only after insert, so reading 5 back proves that update itself was
        // stored.
        method.extent = 5;
        store.authMethodStore.update(method);
        // its authenticator never got an options row
        store.optionStore.deleteById(method.span);

        newProcess();
        EncodedParams read = DataStore.getInstance(RuntimeEnvironment.getApplication()).authMethodStore.findByName("am-1");
        // width is never set by the test, so comparing it checks that the value held after insert
        // and update matches the one read after the restart.
        assertEquals(method.width, read.width);
        assertEquals(5, read.extent);
    }
}
