/*
 * Enrolls a new authenticator. enroll checks the request's string lengths, turns its method
 * specifications into the factor set sent to the server, makes sure the device row exists, and
 * runs the server exchange through a ServerManager. A nonzero result code from that exchange, or
 * an MfaException while storing the response, runs deleteServer and then reaches the caller.
 * processResponse writes the local rows in a fixed order: token, tenant, server update,
 * authenticator, user, method rows, pin policy, options and enrolled device. Later rows point at
 * row ids returned by earlier inserts. The record it returns is wrapped in a
 * DefaultMfaAuthenticator that shares this object's stores, key manager, client and executor.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.authenticator.request.AddMfaAuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.ChallengeAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.QRCodeAuthMethodSpecification;
import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.model.UserAccount;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/** Represents the class that is responsible for MFA enroll process. */
public class AuthenticatorEnrollment {
  public static final String TAG = "com.rsa.mfasecuridlib.internal.j7";

  public final Context context;
  /**
   * The KeyManager2 passed in; it goes to every FieldCipher created here, to the token importer,
   * to the ServerManager and to the built authenticator.
   */
  public final KeyManager2 database;
  public final DataStore dataStore;
  public final ServerClient serverClient;
  public final ExecutorService executor;
  /**
   * Holds the SecureKeyStore; this class only passes it on to each authenticator it builds.
   */
  public final SecureKeyStore notifier;

  public AuthenticatorEnrollment(Context context, KeyManager2 keyManager, DataStore repository, ServerClient httpClient, ExecutorService threadPool, SecureKeyStore authHelper) {
    this.context = context;
    this.database = keyManager;
    this.dataStore = repository;
    this.serverClient = httpClient;
    this.executor = threadPool;
    this.notifier = authHelper;
  }

  /**
   * Returns a new authenticator or throws MfaException with the failing code; the length codes
   * 1006 to 1010 are thrown before any storage or network work.
   */
  public MfaAuthenticator enroll(AddMfaAuthenticatorRequest request) throws MfaException {
    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "process", "start adding mfa authenticator");
    AuthMethods authMethods = new AuthMethods();
    String appId = request.getAppId();
    String pushToken = request.getPushToken();
    UserAccount userAccount = request.getUserAccount();
    String registrationCode = request.getRegistrationCode();
    // Null values skip every check; the limit is 2048 characters for the push token and 256 for
    // the other four strings, so a 257-character app id fails with 1007.
    if(pushToken != null && pushToken.length() > 2048) {
      SecurIdHelper.logWarn("com.rsa.mfasecuridlib.internal.j7", "process", "Error: 1006");
      throw new MfaException(1006);
    }

    if(appId != null && appId.length() > 256) {
      SecurIdHelper.logWarn("com.rsa.mfasecuridlib.internal.j7", "process", "Error: 1007");
      throw new MfaException(1007);
    }

    if(userAccount != null && userAccount.getTenant() != null && userAccount.getTenant().length() > 256) {
      SecurIdHelper.logWarn("com.rsa.mfasecuridlib.internal.j7", "process", "Error: 1008");
      throw new MfaException(1008);
    }

    if(userAccount != null && userAccount.getEmail() != null && userAccount.getEmail().length() > 256) {
      SecurIdHelper.logWarn("com.rsa.mfasecuridlib.internal.j7", "process", "Error: 1009");
      throw new MfaException(1009);
    }

    if(registrationCode != null && registrationCode.length() > 256) {
      SecurIdHelper.logWarn("com.rsa.mfasecuridlib.internal.j7", "process", "Error: 1010");
      throw new MfaException(1010);
    }

    // Each specification type sets one factor, a repeated type sets the same slot again, and
    // unknown types are skipped; a challenge specification also enables the biometric factor, but
    // only where biometric hardware is present.
    Iterator iterator = request.getAuthMethodSpecifications().iterator();
    while(iterator.hasNext()) {
      Object specification = iterator.next();
      if((specification instanceof OtpAuthMethodSpecification)) {
        SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "process", "factor: OTP");
        authMethods.setOtp(new SeedInfo());
        continue;
      }

      if((specification instanceof ChallengeAuthMethodSpecification)) {
        SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "process", "factor: Approve");
        authMethods.setApprove(new Object());
        if(!SecurIdHelper.hasBiometricHardware(this.context)) {
          continue;
        }

        SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "process", "factor: Biometric");
        authMethods.setBiometric(new Object());
        continue;
      }

      if((specification instanceof QRCodeAuthMethodSpecification)) {
        SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "process", "factor: QRCode");
        authMethods.setQrcode(new Object());
        continue;
      }

      if(!(specification instanceof FidoAuthMethodSpecification)) {
        continue;
      }

      SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "process", "factor: FIDO");
      authMethods.setFido(new Object());
    }

    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "initDeviceEntity", "start");
    // The device entity is looked up at row id 1 and is created only when absent, so later
    // enrollments reuse it.
    RequestParams existingDevice = this.dataStore.deviceStore.getById(1);
    FieldCipher fieldCipher = new FieldCipher(this.database);
    if(existingDevice == null) {
      SecurIdHelper.logInfo("com.rsa.mfasecuridlib.internal.j7", "generating device sdk id");
      RequestParams device = new RequestParams();
      device.token = SecurIdHelper.getDeviceModel();
      String sdkId;
      // The derivation holds the monitor of the helper class, so it never overlaps other code that
      // locks on that class.
      synchronized (SecurIdHelper.class) {
        // Derive the SDK device id from the Android ID, or from a random UUID when it is unusable
        String androidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
        // Besides null and blank values, the listed constant also counts as unusable; with the
        // random fallback the id differs each time this branch runs.
        if ("9774d56d682e549c".equals(androidId) || androidId == null || androidId.trim().equals("")) {
          androidId = UUID.randomUUID().toString();
        }
        try {
          // The Android ID serves as both password and salt for the PBKDF2 derivation, and
          // UUID.nameUUIDFromBytes hashes the derived bytes into a name-based version 3 UUID
          // string.
          sdkId = UUID.nameUUIDFromBytes(new Pbkdf2KeyDeriver().deriveKey(androidId.toCharArray(), androidId.getBytes(), 256)).toString();
        } catch (CryptoException e) {
          // When the derivation fails, the UUID is built from the raw ID bytes instead, so an id
          // is still produced.
          sdkId = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
        }
      }
      device.deviceKey = sdkId;
      device.flags = 1;
      // the row id its readers look for: after a reset SQLite would hand out the next one
      device.type = 1;
      // The stored row holds the encrypted fields, while the decrypt after the insert returns the
      // object in memory to plain text.
      fieldCipher.encryptFields(device);
      int deviceRowId = (int)this.dataStore.deviceStore.insert(device);
      device.type = deviceRowId;
      fieldCipher.decryptFields(device);
    }
    else {
      fieldCipher.decryptFields(existingDevice);
    }

    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "initDeviceEntity", "end");
    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "process", "enroll device");
    ServerManager serverManager = new ServerManager(this.context, this.database, this.dataStore, this.serverClient, authMethods, request.getUserAccount(), request.getRegistrationCode(), pushToken, appId);
    // onUpdate runs the server exchange; requestCode 0 means success, and the sessionState,
    // serverUrl and serverEntity fields it leaves behind are read by processResponse.
    serverManager.onUpdate();
    int requestCode = serverManager.requestCode;
    if(requestCode != 0) {
      SecurIdHelper.logError("com.rsa.mfasecuridlib.internal.j7", "process", "Error: " + requestCode);
      // Cleanup runs before the code is thrown, so a failed exchange is undone on the
      // ServerManager side first.
      serverManager.deleteServer();
      throw new MfaException(requestCode);
    }

    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "process", "status success");
    try {
      // processResponse does all local storage; an MfaException from it triggers the same
      // deleteServer cleanup and is rethrown unchanged.
      DefaultMfaAuthenticator authenticator = new DefaultMfaAuthenticator(this.processResponse(serverManager, request.getUserAccount().getTenant(), request.getFriendlyName(), pushToken, appId), this.dataStore, this.database, this.serverClient, this.executor, this.notifier);
      SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "process", "end adding mfa authenticator");
      return authenticator;
    }
    catch(MfaException e) {
      SecurIdHelper.logErrorWithCause("com.rsa.mfasecuridlib.internal.j7", "process exception", "process", e);
      serverManager.deleteServer();
      throw e;
    }
  }

  /**
   * Stores the server response and returns the authenticator record; its priority field holds that
   * record's row id.
   */
  public final ServerRecord processResponse(ServerManager serverManager, String tenant, String friendlyName, String pushToken, String appId) throws MfaException {
    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "processResponse", "start");
    // sessionState holds the parsed server reply; serverUrl also serves below as the lookup key
    // for the tenant row.
    AuthPolicy authPolicy = serverManager.sessionState;
    String serverUrl = serverManager.serverUrl;
    // Code 4510 covers a missing reply or factors here and a missing user below; 4511 is used only
    // for OTP data without a seed or serial.
    if (authPolicy == null || authPolicy.getFactors() == null) {
      SecurIdHelper.logWarn("com.rsa.mfasecuridlib.internal.j7", "processResponse", "null server response");
      throw new MfaException(4510);
    }
    boolean hasOtp = authPolicy.getFactors().getOtp() != null;
    SeedInfo ctfToken = authPolicy.getFactors().getOtp();
    UserInfo userInfo = authPolicy.getUser();

    if (hasOtp && !this.isTokenValid(ctfToken)) {
      SecurIdHelper.logWarn("com.rsa.mfasecuridlib.internal.j7", "processResponse", "invalid token data");
      throw new MfaException(4511);
    }

    if (userInfo == null) {
      SecurIdHelper.logWarn("com.rsa.mfasecuridlib.internal.j7", "processResponse", "invalid user data");
      throw new MfaException(4510);
    }

    // tokenId stays -1 without OTP, and it is stored only in the OTP method row, which is created
    // only when OTP is present, so -1 never reaches the store.
    int tokenId = -1;
    if (hasOtp) {
      // The import is serialized on this instance, so two enrollments through the same object do
      // not import at the same time.
      synchronized (this) {
        CtfTokenImporter importer = new CtfTokenImporter(new CryptoProvider2(), this.database, this.dataStore);
        tokenId = importer.importToken(ctfToken);
      }
    }

    // A new tenant row stores the tenant name, the URL and a random UUID, and its insert row id is
    // kept in status; an existing row only gets the current tenant name. In both cases status is
    // then read as the tenant row id.
    NotificationPayload notificationPayload = this.dataStore.tenantStore.findTokenBySerial(serverUrl);
    if (notificationPayload == null) {
      notificationPayload = new NotificationPayload();
      notificationPayload.userId = tenant;
      notificationPayload.requestId = serverUrl;
      notificationPayload.deviceId = UUID.randomUUID().toString();
      notificationPayload.status = (int) this.dataStore.tenantStore.insertToken(notificationPayload);
    } else {
      notificationPayload.userId = tenant;
      this.dataStore.tenantStore.updateTokens(notificationPayload);
    }

    TokenRecord trustStoreRecord = serverManager.serverEntity;
    trustStoreRecord.revision = notificationPayload.status;
    // The server row was inserted during homing; here it only gets its tenant id.
    this.dataStore.serverStore.update(trustStoreRecord);

    // version is fixed at 2 and label is a fresh random UUID. If the insert below returns 7, the
    // user row's authenticatorId, every method row's span, the pin policy row and the options'
    // secondCode all receive 7.
    ServerRecord authenticator = new ServerRecord();
    authenticator.token = friendlyName;
    authenticator.label = UUID.randomUUID().toString();
    authenticator.version = 2;
    // This row id links the user (through its authenticatorId field), the method rows, the pin policy and
    // the options to the authenticator.
    authenticator.priority = (int) this.dataStore.authenticatorStore.insert(authenticator);

    UserRecord userRecord = new UserRecord();
    userRecord.tenantId = notificationPayload.status;
    userRecord.userId = userInfo.getUserId();
    userRecord.email = userInfo.getEmail();
    userRecord.accountState = userInfo.getAccountState();
    userRecord.authenticatorId = authenticator.priority;
    // The user row id returned here links the enrolled-device row created at the end.
    userRecord.id = (int) this.dataStore.userStore.insert(userRecord);

    // Method type values: 2 for OTP with the imported token id, 3 for approve or biometric, 4 for
    // QR code and 5 for FIDO; the last three store token id 0.
    if (authPolicy.getFactors().getOtp() != null) {
      this.createAuthMethodEntity(authenticator.priority, 2, tokenId);
    }

    // A reply that carries both approve and biometric still yields a single type-3 row.
    if (authPolicy.getFactors().getApprove() != null || authPolicy.getFactors().getBiometric() != null) {
      this.createAuthMethodEntity(authenticator.priority, 3, 0);
    }

    if (authPolicy.getFactors().getQrcode() != null) {
      this.createAuthMethodEntity(authenticator.priority, 4, 0);
    }

    if (authPolicy.getFactors().getFido() != null) {
      this.createAuthMethodEntity(authenticator.priority, 5, 0);
    }

    if (authPolicy.getPinPolicy() != null) {
      PinPolicy pinPolicy = authPolicy.getPinPolicy();
      SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "createPinPolicy", "start");
      ServerParameters pinPolicyRecord = new ServerParameters();
      pinPolicyRecord.r = authenticator.priority;
      pinPolicyRecord.w = pinPolicy.getPinMinimumLength();
      // When a PIN is required, i (pin_required) and ss (pending_enablement) are both 1; otherwise
      // i is 0 and ss keeps its initial value.
      pinPolicyRecord.i = pinPolicy.getPinRequired() ? 1 : 0;
      if (pinPolicy.getPinRequired()) {
        pinPolicyRecord.ss = 1;
      }
      pinPolicyRecord.ee = 0;
      pinPolicyRecord.f = System.currentTimeMillis();
      this.dataStore.pinPolicyStore.insert(pinPolicyRecord);
      SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "createPinPolicy", "end");
    }

    if (authPolicy.getOptions() != null) {
      LicenseFeatures license = authPolicy.getOptions();
      SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "createOptions", "start");
      RemotePayload optionsRecord = new RemotePayload();
      optionsRecord.secondCode = authenticator.priority;
      // Each license boolean becomes 1 or 0 and passes through intToFlag, and the whole record is
      // encrypted before the insert.
      optionsRecord.label = SecurIdHelper.intToFlag(license.getFidoFeature() ? 1 : 0);
      optionsRecord.title = SecurIdHelper.intToFlag(license.getQrcodeFeature() ? 1 : 0);
      optionsRecord.detail = SecurIdHelper.intToFlag(license.getDefendFeature() ? 1 : 0);
      optionsRecord.summary = SecurIdHelper.intToFlag(license.getShieldFeature() ? 1 : 0);
      optionsRecord.tag = license.getDefendLicense();
      optionsRecord.timestamp = System.currentTimeMillis();

      FieldCipher cipher = new FieldCipher(this.database);
      cipher.encryptFields(optionsRecord);
      this.dataStore.optionStore.insert(optionsRecord);
      SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "createOptions", "end");
    }

    int userId = userRecord.id;
    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "createEnrolledDevice", "start");
    ServerResponsePayload enrolledDeviceRecord = new ServerResponsePayload();
    // round ties the row to the user; the push token and app id come straight from the request, so
    // they may be null when the request left them out.
    enrolledDeviceRecord.round = userId;
    enrolledDeviceRecord.flag = SecurIdHelper.getAppVersion(this.context);
    enrolledDeviceRecord.recordId = SecurIdHelper.getDeviceModel();
    enrolledDeviceRecord.sequence = 0;
    enrolledDeviceRecord.label = SecurIdHelper.getAndroidVersion();
    enrolledDeviceRecord.extra = pushToken;
    enrolledDeviceRecord.zone = MfaClient.getVersion().toString();
    enrolledDeviceRecord.code = appId;

    FieldCipher cipher = new FieldCipher(this.database);
    // This record goes through encryptValue, whereas the device and options records use
    // encryptFields.
    cipher.encryptValue(enrolledDeviceRecord);
    this.dataStore.enrolledDeviceStore.insert(enrolledDeviceRecord);

    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "createEnrolledDevice", "end");
    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "processResponse", "end");

    return authenticator;
  }

  /**
   * Inserts one method row linked to the authenticator through span, named by a random UUID;
   * extent takes the token id for OTP rows and the 0 passed for every other type.
   */
  public final void createAuthMethodEntity(int authenticatorId, int methodType, int tokenId) {
    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "createAuthMethodEntity", "start");
    EncodedParams authMethod = new EncodedParams();
    authMethod.span = authenticatorId;
    authMethod.name = UUID.randomUUID().toString();
    authMethod.type = methodType;
    authMethod.extent = tokenId;
    this.dataStore.authMethodStore.insert(authMethod);
    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "createAuthMethodEntity", "end");
  }

  /**
   * Returns false for a null token or for a null or empty seed or serial; TextUtils.isEmpty treats
   * null and "" alike.
   */
  public final boolean isTokenValid(SeedInfo ctfToken) {
    boolean valid = true;
    if(ctfToken == null || (TextUtils.isEmpty(ctfToken.getSeed())) || (TextUtils.isEmpty(ctfToken.getSerial()))) {
      valid = false;
    }

    SecurIdHelper.logVerbose("com.rsa.mfasecuridlib.internal.j7", "token valid status: " + valid);
    return valid;
  }
}
