/*
 * Checks that executing a StoredMethod deletes only the auth-method rows of its own authenticator.
 * The test clears the DataStore and both database singletons so MfaClient opens fresh stores. It
 * then inserts type-5 rows for authenticators 2 and 3 and hands the row for 3 to StoredMethod,
 * together with the client's storage and authenticator store. Finally it counts the rows left for
 * each authenticator.
 */
package com.rsa.mfasecuridlib.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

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
public class AuthMethodRowTest {

    @Test
    public void storedMethodOfAnAuthenticatorDeletesItsOwnAuthMethodRow() throws Exception {
        AndroidKeyStoreProvider.install();
        // Clearing the singletons first keeps rows left by an earlier test in the same JVM out of
        // the counts. Each database is closed before its reference is dropped.
        DataStore.instance = null;
        if (MfaDatabasePlain.INSTANCE != null) {
            MfaDatabasePlain.INSTANCE.close();
            MfaDatabasePlain.INSTANCE = null;
        }
        if (MfaDatabaseEncrypted.INSTANCE != null) {
            MfaDatabaseEncrypted.INSTANCE.close();
            MfaDatabaseEncrypted.INSTANCE = null;
        }
        Application app = RuntimeEnvironment.getApplication();
        // a phone always has one; Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        MfaClient client = new MfaClient(app);
        // as AuthenticatorEnrollment writes a method row: authenticator 3, method type 5
        for (int authenticator : new int[] {2, 3}) {
            EncodedParams row = new EncodedParams();
            // span holds the authenticator number, and getAllByType selects rows by this value, as
            // the queries for 3 and 2 below show.
            row.span = authenticator;
            row.type = 5;
            client.storage.authMethodStore.insert(row);
        }
        EncodedParams stored = client.storage.authMethodStore.getAllByType(3).get(0);

        new StoredMethod(stored, client.storage, client.authenticatorStore).execute();

        // Both rows are type 5, so deleting by type would empty both lists. The count of 1 left
        // for authenticator 2 rules that out.
        assertTrue(client.storage.authMethodStore.getAllByType(3).isEmpty());
        assertEquals(1, client.storage.authMethodStore.getAllByType(2).size());
    }
}
