/*
 * Runs the MfaSecurID API under Robolectric against an in-process MfaCloudServer stub, covering
 * enrolment, updates, deletion, policy sync, challenges, OTP protection, reset, logging and
 * analytics. setUp gives the simulated device an ANDROID_ID and installs the key store provider,
 * and newProcess clears the library's static singletons before and after each test. Tests that
 * need a server call startServer first, register a code with the server, and only then call enrol,
 * which sends addAuthenticator and waits up to 60 seconds on the future. Calls that fail by
 * throwing are checked through statusOf, which turns the thrown MfaException into its status
 * number. Calls that return a future are checked on the status they carry.
 */
package com.rsa.mfasecuridlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.method.ChallengeAuthMethod;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.authenticator.method.QRCodeAuthMethod;
import com.rsa.mfasecuridlib.authenticator.policy.AuthenticatorPinPolicy;
import com.rsa.mfasecuridlib.authenticator.policy.FeaturePolicy;
import com.rsa.mfasecuridlib.authenticator.policy.ThreatDefendProperties;
import com.rsa.mfasecuridlib.authenticator.request.AddAuthMethodsRequest;
import com.rsa.mfasecuridlib.authenticator.request.AddMfaAuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.ChallengeAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.QRCodeAuthMethodSpecification;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.internal.DataStore;
import com.rsa.mfasecuridlib.internal.DefaultMfaAuthenticator;
import com.rsa.mfasecuridlib.internal.SecureKeyStore;
import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;
import com.rsa.mfasecuridlib.internal.SignedToken;
import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeResponse;
import com.rsa.mfasecuridlib.model.AuthChallengeType;
import com.rsa.mfasecuridlib.model.MfaAuthChallengeStatus;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken;
import com.rsa.mfasecuridlib.model.PushNotification;
import com.rsa.mfasecuridlib.model.UserAccount;
import com.rsa.mfasecuridlib.utility.ChallengeHelper;
import com.rsa.mfasecuridlib.utility.IAnalytics;
import com.rsa.mfasecuridlib.utility.ILogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.keystore.AndroidKeyStoreProvider;
import stubs.mfa.MfaCloudServer;

// the MFA API of the library (MfaSecurID), without the app's start-up (MyApplication)
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MfaSecurIDTest {

    /**
     * Robolectric's application context, fetched fresh in each setUp.
     */
    private Context context;
    /**
     * Stays null in tests that never call startServer, which is why tearDown checks it.
     */
    private MfaCloudServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // what a phone gives the library: its ANDROID_ID and key store
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        // The provider is installed before newProcess and before any getInstance, so the library
        // finds a key store when it first builds its stores.
        AndroidKeyStoreProvider.install();
        newProcess();
    }

    // each test runs as a new process on a new install: the library keeps its stores in statics
    private static void newProcess() {
        // Clearing each of these static instances makes the next getInstance rebuild the
        // databases, data store and SDK from scratch, as a fresh process would.
        MfaDatabasePlain.INSTANCE = null;
        MfaDatabaseEncrypted.INSTANCE = null;
        DataStore.instance = null;
        MfaSecurID.instance = null;
    }

    private void startServer() throws Exception {
        server = new MfaCloudServer("acme");
        // Must run before register or setPolicy, which the tests call on the returned server.
        server.setUpDevice();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stopping the server first, before clearing statics, leaves no server running into
            // the next test.
            server.stop();
        }
        // The logger and analytics hooks are static, so they are cleared here to keep the lists
        // captured by this test from collecting reports in the next one.
        MfaSecurID.setLogger(null);
        MfaSecurID.setAnalytics(null);
        newProcess();
    }

    // The host app's logger gets the library's log lines, its analytics the migration events
    @Test
    public void loggerAndAnalyticsGetTheLibrarysReports() throws Exception {
        // The logger adds every level to the same list, so the assertion does not depend on which
        // level the library picks.
        List<String> lines = new ArrayList<>();
        List<Integer> events = new ArrayList<>();
        MfaSecurID.setLogger(new ILogger() {
            public void logInfo(String log) { lines.add(log); }
            public void logVerbose(String log) { lines.add(log); }
            public void logWarn(String log) { lines.add(log); }
            public void logError(String log) { lines.add(log); }
        });
        // Only the event id is recorded; the Bundle of extras is ignored.
        MfaSecurID.setAnalytics((int eventId, Bundle extra) -> events.add(eventId));
        // an app update finds the store of an older library version, with nothing in it
        File old = context.getDatabasePath("mfasecurid");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());

        MfaSecurID sdk = MfaSecurID.getInstance(context);
        // Any API call is enough to produce a start line in the log; getVersion needs no server.
        sdk.getVersion();

        // assertEquals on the list checks both the order and that no other events fired:
        // initiated, then skipped, since the old store is empty.
        assertEquals(Arrays.asList(IAnalytics.EVENT_SDK_DB_MIGRATION_INITIATED, IAnalytics.EVENT_SDK_DB_MIGRATION_SKIPPED), events);
        assertTrue(lines.contains("com.rsa.mfasecuridlib.MfaSecurID: getVersion: start"));
    }

    // A PIN or the biometric key opens the OTP protection of an authenticator whose PIN policy asks for it;
    // the PIN can be changed and the protection removed
    @Test
    public void otpProtectionOpensWithPinOrBiometrics() throws Exception {
        startServer();
        // The policy-sync test shows that the first two arguments become pinRequired and
        // pinMinLength, so this asks for a PIN of at least 4; the 4-byte pin and the 6-byte newPin
        // both meet it.
        server.setPolicy(true, 4, "", false, false, false, false);
        server.register("REG-DAVE", "dave@acme.example", "u-dave");
        MfaSecurID sdk = MfaSecurID.getInstance(context);
        UserAccount dave = new UserAccount("acme", "dave@acme.example");
        enrol(sdk, "REG-DAVE", "dave@acme.example", new OtpAuthMethodSpecification());
        byte[] pin = "1234".getBytes();
        byte[] newPin = "987654".getBytes();
        // Protection starts off on a fresh enrolment and is only turned on by addOtpAuthProtection
        // below.
        assertFalse(MfaAuthenticator.isOtpAuthProtectionConfigured(context));

        MfaAuthenticator.addOtpAuthProtection(pin, context);
        assertTrue(MfaAuthenticator.isOtpAuthProtectionConfigured(context));
        // the authenticator as the app reads it after the change
        assertTrue(sdk.getAuthenticator(dave).isOtpAuthProtected());
        OtpAuthMethod otp = sdk.getAuthenticator(dave).getAuthMethod(OtpAuthMethod.class);
        // A protected authenticator refuses getOtp without a token, failing with 1210.
        assertEquals(1210, statusOf(() -> otp.getOtp(null, null)));
        OtpAuthProtectionToken byPin = MfaAuthenticator.getOtpAuthProtectionToken(pin, null, context);
        assertIsServersCode(otp.getOtp(null, byPin).getOtp());
        // The biometric path gets a token from the key store's CryptoObject alone, with no PIN,
        // and it opens the same protection as the PIN does.
        BiometricPrompt.CryptoObject crypto = MfaAuthenticator.getCryptoObject(context);
        OtpAuthProtectionToken byBio = MfaAuthenticator.getOtpAuthProtectionToken(null, crypto, context);
        assertIsServersCode(otp.getOtp(null, byBio).getOtp());
        // A wrong PIN fails with 2404.
        assertEquals(2404, statusOf(() -> MfaAuthenticator.getOtpAuthProtectionToken("4321".getBytes(), null, context)));
        // Adding protection a second time while it is configured fails with 2408.
        assertEquals(2408, statusOf(() -> MfaAuthenticator.addOtpAuthProtection(newPin, context)));

        // The change needs the current PIN. After it, the old PIN fails with the same 2404 as a
        // wrong one, and only newPin yields a working token.
        MfaAuthenticator.updateOtpAuthProtectionPin(pin, newPin, null, context);
        assertEquals(2404, statusOf(() -> MfaAuthenticator.getOtpAuthProtectionToken(pin, null, context)));
        assertIsServersCode(sdk.getAuthenticator(dave).getAuthMethod(OtpAuthMethod.class)
                .getOtp(null, MfaAuthenticator.getOtpAuthProtectionToken(newPin, null, context)).getOtp());

        MfaAuthenticator.removeOtpAuthProtection(newPin, null, context);
        assertFalse(MfaAuthenticator.isOtpAuthProtectionConfigured(context));
        assertFalse(sdk.getAuthenticator(dave).isOtpAuthProtected());
        // Once the protection is gone, asking for a token fails with a different status (2409)
        // than a wrong PIN does.
        assertEquals(2409, statusOf(() -> MfaAuthenticator.getOtpAuthProtectionToken(newPin, null, context)));
        // the server's PIN policy still asks for the protection
        assertEquals(1213, statusOf(() -> sdk.getAuthenticator(dave).getAuthMethod(OtpAuthMethod.class).getOtp(null, null)));
    }

    // the interval may turn between the two readings
    private void assertIsServersCode(String code) {
        // The server's code is computed for now and for 60000 ms earlier. A code read from the
        // device just before an interval boundary still matches the previous interval.
        long now = System.currentTimeMillis();
        assertTrue(code.equals(server.tokencode("u-dave", now)) || code.equals(server.tokencode("u-dave", now - 60000)));
    }

    // An authenticator is enrolled with a registration code, gets a method added and is deleted, on the server too
    @Test
    public void authenticatorIsEnrolledUpdatedAndDeleted() throws Exception {
        startServer();
        server.register("REG-ALICE", "alice@acme.example", "u-alice");
        MfaSecurID sdk = MfaSecurID.getInstance(context);

        MfaAuthenticator authenticator = enrol(sdk, "REG-ALICE", "alice@acme.example",
                new OtpAuthMethodSpecification(), new ChallengeAuthMethodSpecification());
        assertNotNull(authenticator.getAuthMethod(OtpAuthMethod.class));
        assertNotNull(authenticator.getAuthMethod(ChallengeAuthMethod.class));
        assertNull(authenticator.getAuthMethod(QRCodeAuthMethod.class));
        // The user id comes from the server's registration, so the cast to DefaultMfaAuthenticator
        // is checked against what register("REG-ALICE", …, "u-alice") set up.
        assertEquals("u-alice", ((DefaultMfaAuthenticator) authenticator).getUserEntity().userId);
        assertTrue(authenticator.getUserAccount().equals(new UserAccount("acme", "alice@acme.example")));
        assertNotNull(sdk.getAuthenticator(authenticator.getUserAccount()));
        assertTrue(server.enrolments.containsKey("u-alice"));
        // the same account a second time is refused on the device (4500)
        server.register("REG-ALICE-2", "alice@acme.example", "u-alice");
        // The refusal comes back as a status in the completed future, not as an exception.
        assertEquals(4500, sdk.addAuthenticator(new AddMfaAuthenticatorRequest("app-1",
                new UserAccount("acme", "alice@acme.example"), "REG-ALICE-2", "push-token-1",
                new QRCodeAuthMethodSpecification(), "Again"), null).get(60, TimeUnit.SECONDS).getStatus());

        // The QR method is added to the existing authenticator. The test checks both the local
        // object and the factors object in the server's enrolment JSON.
        MfaStatus updated = sdk.updateAuthenticator(authenticator,
                new AddAuthMethodsRequest(new QRCodeAuthMethodSpecification()), null).get(60, TimeUnit.SECONDS);
        assertEquals(0, updated.getStatus());
        assertNotNull(authenticator.getAuthMethod(QRCodeAuthMethod.class));
        assertTrue(server.enrolments.get("u-alice").getAsJsonObject("factors").has("qrcode"));

        // Deletion removes the enrolment on the server and leaves the device with no
        // authenticators of any kind.
        MfaStatus deleted = sdk.deleteAuthenticator(authenticator, null).get(60, TimeUnit.SECONDS);
        assertEquals(0, deleted.getStatus());
        assertFalse(server.enrolments.containsKey("u-alice"));
        assertTrue(sdk.getAuthenticators(MfaAuthenticator.class).isEmpty());
    }

    // A policy sync brings the server's PIN policy and feature flags with their licence to the authenticator
    @Test
    public void policySyncTakesTheServersPolicies() throws Exception {
        startServer();
        server.register("REG-BOB", "bob@acme.example", "u-bob");
        MfaAuthenticator authenticator = enrol(MfaSecurID.getInstance(context), "REG-BOB", "bob@acme.example",
                new OtpAuthMethodSpecification());
        // The policy changes only after enrolment, so the cached values checked below can only
        // have arrived through refreshAuthenticatorPolicies.
        server.setPolicy(true, 6, "defend-licence-7", true, false, true, false);

        MfaStatus status = authenticator.refreshAuthenticatorPolicies(null).get(60, TimeUnit.SECONDS);

        assertEquals(0, status.getStatus());
        // Each policy type is read as the first element of its cached list.
        AuthenticatorPinPolicy pinPolicy = authenticator.getCachedAuthenticatorPolicies(AuthenticatorPinPolicy.class).get(0);
        assertTrue(pinPolicy.isPinRequired());
        assertEquals(6, pinPolicy.getPinMinLength());
        FeaturePolicy features = authenticator.getCachedAuthenticatorPolicies(FeaturePolicy.class).get(0);
        assertTrue(features.isFeatureEnabled(FeaturePolicy.Feature.ThreatDefend));
        assertTrue(features.isFeatureEnabled(FeaturePolicy.Feature.QRCode));
        assertFalse(features.isFeatureEnabled(FeaturePolicy.Feature.Fido));
        assertFalse(features.isFeatureEnabled(FeaturePolicy.Feature.ThreatShield));
        assertEquals("defend-licence-7", ((ThreatDefendProperties) features
                .getFeatureProperties(FeaturePolicy.Feature.ThreatDefend)).getThreatDefendLicense());
    }

    // Push and QR challenges are read and answered; the server gets the approval, the biometric answer and the QR one
    @Test
    public void pushQrAndBiometricChallengesAreAnswered() throws Exception {
        startServer();
        server.register("REG-CAROL", "carol@acme.example", "u-carol");
        MfaAuthenticator authenticator = enrol(MfaSecurID.getInstance(context), "REG-CAROL", "carol@acme.example",
                new ChallengeAuthMethodSpecification(), new QRCodeAuthMethodSpecification());
        ChallengeAuthMethod challenges = authenticator.getAuthMethod(ChallengeAuthMethod.class);
        ChallengeHelper helper = new ChallengeHelper(context);

        // The stub builds a push payload that parsePushNotification reads back into the account
        // and the challenge reference id.
        PushNotification push = helper.parsePushNotification(server.push("u-carol", "Payroll", "APPROVE"));
        assertTrue(push.getUserAccount().equals(new UserAccount("acme", "carol@acme.example")));
        assertTrue(authenticator.getUserAccount().equals(push.getUserAccount()));
        MfaAuthChallengeStatus fetched = challenges.getAuthChallenge(push.getRefId(), null).get(60, TimeUnit.SECONDS);
        assertEquals(0, fetched.getStatus());
        AuthChallenge approve = fetched.getAuthChallengeList().get(0);
        // An APPROVE push yields a UPRequired challenge, and a BIOMETRIC push further down yields
        // UVRequired.
        assertEquals(AuthChallengeType.UPRequired, approve.getAuthChallengeType());
        assertEquals(0, challenges.respondToAuthChallenge(approve, AuthChallengeResponse.SUCCESS, null)
                .get(60, TimeUnit.SECONDS).getStatus());
        // The server records the answer under the challenge's refId, as the string form of the
        // response.
        assertEquals("SUCCESS", server.challenges.get(push.getRefId()).get("status").getAsString());

        String biometricRef = helper.parsePushNotification(server.push("u-carol", "VPN", "BIOMETRIC")).getRefId();
        // After the Payroll challenge is answered, the pending list holds only the BIOMETRIC one,
        // which is why its size must be exactly 1.
        List<AuthChallenge> pending = challenges.getAuthChallenges(null).get(60, TimeUnit.SECONDS).getAuthChallengeList();
        assertEquals(1, pending.size());
        assertEquals(biometricRef, pending.get(0).getRefId());
        assertEquals(AuthChallengeType.UVRequired, pending.get(0).getAuthChallengeType());
        // CANCEL is sent as the answer to the biometric challenge, and the server stores it as
        // such.
        assertEquals(0, challenges.respondToAuthChallenge(pending.get(0), AuthChallengeResponse.CANCEL, null)
                .get(60, TimeUnit.SECONDS).getStatus());
        assertEquals("CANCEL", server.challenges.get(biometricRef).get("status").getAsString());

        // The QR string carries its payload as base64 in the qrData query parameter. Decoding it
        // gives the same challenge as plain JSON.
        String qrCode = server.qrCode("u-carol", "Portal");
        AuthChallenge scanned = helper.parseQRCode(qrCode, null);
        // the same payload as raw JSON, not a URI: its colon makes it an opaque URI, whose query cannot be read
        String json = new String(Base64.decode(Uri.parse(qrCode).getQueryParameter("qrData"), Base64.DEFAULT),
                StandardCharsets.UTF_8);
        // The result is discarded: the call only has to accept raw JSON without throwing.
        helper.parseQRCode(json, null);
        assertEquals(0, authenticator.getAuthMethod(QRCodeAuthMethod.class)
                .respondToAuthChallenge(scanned, AuthChallengeResponse.SUCCESS, null).get(60, TimeUnit.SECONDS).getStatus());
        assertEquals("SUCCESS", server.challenges.get(scanned.getRefId()).get("status").getAsString());
    }

    // After a reset the device enrols again in the same process
    @Test
    public void enrolsAgainAfterReset() throws Exception {
        startServer();
        server.register("REG-ERIN", "erin@acme.example", "u-erin");
        // Both codes are registered before enrolment, because the second enrolment after reset
        // reuses the same user.
        server.register("REG-ERIN-2", "erin@acme.example", "u-erin");
        MfaSecurID sdk = MfaSecurID.getInstance(context);
        enrol(sdk, "REG-ERIN", "erin@acme.example", new OtpAuthMethodSpecification());

        // The test keeps the sdk object from before reset and uses it afterwards, checking that
        // reset leaves the instance working within the same process.
        MfaSecurID.reset(context);

        assertTrue(sdk.getAuthenticators(MfaAuthenticator.class).isEmpty());
        MfaAuthenticator again = enrol(sdk, "REG-ERIN-2", "erin@acme.example", new OtpAuthMethodSpecification());
        // A successful update proves that the new enrolment is fully usable, not merely listed.
        assertEquals(0, sdk.updateAuthenticator(again, new AddAuthMethodsRequest(new QRCodeAuthMethodSpecification()), null)
                .get(60, TimeUnit.SECONDS).getStatus());
    }

    private MfaAuthenticator enrol(MfaSecurID sdk, String registrationCode, String email,
                                   AuthMethodSpecification... specifications) throws Exception {
        // The app id, push token and name are the same for every enrolment; only the account, code
        // and method specifications vary.
        AddMfaAuthenticatorRequest request = new AddMfaAuthenticatorRequest("app-1", new UserAccount("acme", email),
                registrationCode, "push-token-1", Arrays.asList(specifications), "Work");
        MfaStatus added = sdk.addAuthenticator(request, null).get(60, TimeUnit.SECONDS);
        // Any nonzero status fails here, so the tests only start on a good enrolment.
        assertEquals(0, added.getStatus());
        return (MfaAuthenticator) added.getAuthenticator();
    }

    /**
     * Lets a lambda throw the checked MfaException, which Runnable cannot.
     */
    interface MfaCall {
        void run() throws MfaException;
    }

    /**
     * Returns the status of the thrown MfaException. If the call returns normally, the test fails;
     * the return after fail only satisfies the compiler.
     */
    private static int statusOf(MfaCall call) {
        try {
            call.run();
        } catch (MfaException e) {
            return e.getStatus();
        }
        fail("no MfaException");
        return 0;
    }
}
