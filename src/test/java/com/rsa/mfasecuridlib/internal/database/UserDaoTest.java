package com.rsa.mfasecuridlib.internal.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.rsa.mfasecuridlib.internal.NotificationPayload;
import com.rsa.mfasecuridlib.internal.UserRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// MyApplication (the manifest's) does not compile yet
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserDaoTest {

    @Test
    public void userIsFoundByItsAuthenticatorAndByItsTenantsName() {
        if (MfaDatabasePlain.INSTANCE != null) {
            MfaDatabasePlain.INSTANCE.close();
            MfaDatabasePlain.INSTANCE = null;
        }
        MfaDatabasePlain db = MfaDatabasePlain.getInstance(RuntimeEnvironment.getApplication());
        NotificationPayload tenant = new NotificationPayload();
        tenant.requestId = "acme";      // name
        tenant.userId = "Acme Corp";    // alias
        int tenantId = (int) db.getDao11().insertToken(tenant);
        UserRecord user = new UserRecord();
        user.authenticatorId = 7;
        user.tenantId = tenantId;
        user.email = "a@acme.example";
        user.id = (int) db.getDao14().insert(user);

        // DefaultMfaAuthenticator reads its user by the authenticator's id, not the user's
        assertEquals(user, db.getDao14().getByIdOrNull(7));
        // MfaSecurID.getAuthenticatorsForTenant passes the tenant name twice
        assertEquals(1, db.getDao14().getAllByRange("acme", "acme").size());
        assertEquals(1, db.getDao14().getAllByRange("Acme Corp", "Acme Corp").size());
        // an account names the tenant by its alias; homing's duplicate check by its name
        assertEquals(user, db.getDao14().findFirstByPair("a@acme.example", "Acme Corp"));
        assertEquals(user, db.getDao14().findByPair("a@acme.example", "acme"));
    }
}
