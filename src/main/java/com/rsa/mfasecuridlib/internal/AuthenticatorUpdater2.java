/*
 * Applies changes to an enrolled authenticator. process picks a handler by request type, and the
 * push-token, add and remove handlers each rebuild the factor set, wrap it with device metadata
 * through buildDeviceUpdateRequest, and send it through an UpdateDeviceCommand whose callback
 * receives this updater. The fields pushToken, statusCode and authenticatorResponse carry state
 * between these steps: pushToken must be set before the request is built, and statusCode is read
 * after onUpdate returns. When statusCode is 0, updateEnrolledDevice rewrites the stored device
 * record, then updateAuthenticator makes the local auth-method rows match the factors in
 * authenticatorResponse and reloads the authenticator.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.text.TextUtils;

import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;
import com.rsa.mfasecuridlib.authenticator.method.ChallengeAuthMethod;
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod;
import com.rsa.mfasecuridlib.authenticator.method.QRCodeAuthMethod;
import com.rsa.mfasecuridlib.authenticator.request.AddAuthMethodsRequest;
import com.rsa.mfasecuridlib.authenticator.request.RemoveAuthMethodsRequest;
import com.rsa.mfasecuridlib.authenticator.request.UpdateAuthenticatorRequest;
import com.rsa.mfasecuridlib.authenticator.request.UpdateFriendlyNameRequest;
import com.rsa.mfasecuridlib.authenticator.request.UpdatePushTokenRequest;
import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.ChallengeAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;
import com.rsa.mfasecuridlib.authenticator.request.specification.QRCodeAuthMethodSpecification;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.model.MfaStatus;

import java.util.List;
import java.util.UUID;

public class AuthenticatorUpdater2 {

  public static final String TAG = "com.rsa.mfasecuridlib.internal.z7";

  public final Context context;
  public final KeyManager2 storage;
  public final DefaultMfaAuthenticator authenticator;
  public final DataStore casClient;
  public final String instanceId;
  public final ServerClient listener;
  /**
   * Starts at 0 and is read after each UpdateDeviceCommand run. process returns it inside the
   * MfaStatus for push, add and remove requests.
   */
  public int statusCode;
  /**
   * Set before each request is built: from the request for push updates, and from stored
   * authenticator data for add and remove. null is sent as an empty string, and this field is what
   * updateEnrolledDevice stores.
   */
  public String pushToken = null;
  /**
   * Must hold a response with non-null factors before updateAuthenticator runs; otherwise that
   * method throws status 4520.
   */
  public AuthPolicy authenticatorResponse;

  public AuthenticatorUpdater2(final Context context, final KeyManager2 storage,
                               final DataStore dataManager,
                               final DefaultMfaAuthenticator authenticator,
                               final String instanceId, final ServerClient listener) {
    this.context = context;
    this.storage = storage;
    this.casClient = dataManager;
    this.authenticator = authenticator;
    this.instanceId = instanceId;
    this.statusCode = 0;
    this.listener = listener;
  }

  /**
   * build device update request
   *
   * @param authMethods auth method status
   * @param userEntity  user entity
   * @return device update request
   */
  public final EnrollmentRequest buildDeviceUpdateRequest(final AuthMethods authMethods,
                                                          final UserRecord userEntity) {
    SecurIdHelper.logVerbose(TAG, "getDeviceUpdateMasRequest",
        "start");

    //get device info from dao
    final RequestParams requestParams = casClient.deviceStore.getById(1);

    //decrypt fields
    new FieldCipher(this.storage).decryptFields(requestParams);

    // decryptFields works on requestParams in place, so the metadata here and the deviceKey used
    // as SDK id below come from the decrypted values.
    final EnrollRequestBody deviceInfo = BaseServerRequest
        .buildMetadata(this.authenticator.getAppId(), requestParams, this.context);

    //set the push token
    deviceInfo.setRegToken(this.pushToken == null ? "" : this.pushToken);

    // The request combines the user id from the record, the factor set from the caller, the device
    // metadata and the device key.
    final EnrollmentRequest result = new EnrollmentRequest();
    result.setUserId(userEntity.userId);
    result.setFactors(authMethods);
    result.setDevice(deviceInfo);
    result.setSdkId(requestParams.deviceKey);

    SecurIdHelper.logVerbose(TAG, "getDeviceUpdateMasRequest",
        "end");
    return result;
  }

  /**
   * Dispatches on the runtime type of the request, checked in this order. An MfaException from the
   * push-token, add or remove handler propagates out of this method, while the friendly-name
   * branch turns it into a returned status.
   */
  public MfaStatus process(final UpdateAuthenticatorRequest request) throws MfaException {
    SecurIdHelper.logVerbose(TAG, "process",
        "start update CAS authenticator");
    if (request instanceof UpdatePushTokenRequest) {
      SecurIdHelper.logWarn(TAG, "process",
          "start request for UpdatePushTokenRequest");
      this.updatePushToken((UpdatePushTokenRequest) request);
      return new MfaStatus(authenticator, statusCode);
    } else if (request instanceof AddAuthMethodsRequest) {
      SecurIdHelper.logWarn(TAG, "process",
          "start request for AddAuthMethodsRequest");
      // false means a requested method already exists locally. No server call was made, and status
      // 1035 is returned.
      if (this.addAuthMethod((AddAuthMethodsRequest) request)) {
        return new MfaStatus(authenticator, statusCode);
      } else {
        SecurIdHelper
            .logError(TAG, "addAuthMethod", "authenticator method exists");
        return new MfaStatus(authenticator, 1035);
      }
    } else if (request instanceof RemoveAuthMethodsRequest) {
      SecurIdHelper.logWarn(TAG, "process",
          "start request for RemoveAuthMethodsRequest");
      this.removeAuthMethod((RemoveAuthMethodsRequest) request);
      return new MfaStatus(authenticator, statusCode);
    } else if (request instanceof UpdateFriendlyNameRequest) {
      SecurIdHelper.logWarn(TAG, "process",
          "start request for UpdateFriendlyNameRequest");
      final String friendlyName = ((UpdateFriendlyNameRequest) request).getFriendlyName();
      try {
        authenticator.updateFriendlyName(friendlyName);
        SecurIdHelper.logVerbose(TAG, "process",
            "end update CAS authenticator");
        // On success the friendly-name branch returns 0 directly rather than statusCode.
        return new MfaStatus(authenticator, 0);
      } catch (final MfaException e) {
        SecurIdHelper.logErrorWithCause(TAG, "process",
            "MfaException " + e.getStatus(), e);
        return new MfaStatus(authenticator, e.getStatus());
      }
    } else {
      SecurIdHelper.logVerbose(TAG, "process",
          "update CAS authenticator invalid request");
      // Any other request type returns status 1031 and changes nothing.
      return new MfaStatus(authenticator, 1031);
    }
  }

  /**
   * Sends the current factor set unchanged, carrying the new push token. A null token is allowed
   * and is sent as an empty string. A token longer than 2048 characters, for example 2049, fails
   * with 1037 before any field changes.
   */
  private void updatePushToken(final UpdatePushTokenRequest pushTokenRequest)
      throws MfaException {
    SecurIdHelper.logVerbose(TAG, "updatePushToken", "start");
    SecurIdHelper.logInfo(TAG, "updatePushToken",
        "update push authmethod with a new push token value");
    if (pushTokenRequest.getPushToken() != null && pushTokenRequest.getPushToken().length() > 2048) {
      throw new MfaException(1037);
    }
    // Stored on the field because buildDeviceUpdateRequest reads it from there.
    this.pushToken = pushTokenRequest.getPushToken();
    //send request
    AuthMethods authMethods = this.authenticator.createCapabilities(this.context);

    final UserRecord settingEntity = authenticator.getUserEntity();

    final EnrollmentRequest request = buildDeviceUpdateRequest(authMethods, settingEntity);

    // The callback receives this updater. Unlike the add and remove paths, no local update follows
    // here.
    new UpdateDeviceCommand(
        this.storage, this.casClient, this.listener, settingEntity, request,
        new PushTokenUpdateListener(this)).onUpdate();

    SecurIdHelper.logVerbose(TAG, "updatePushToken", "end");
  }

  /**
   * Makes two passes over the specifications. The first rejects the whole request if any spec
   * matches a method the authenticator already has; the second marks each requested factor in a
   * fresh capability set. Once the server call is made it always returns true, so a server failure
   * shows up only in statusCode.
   */
  private boolean addAuthMethod(final AddAuthMethodsRequest addAuthMethodsRequest)
      throws MfaException {
    SecurIdHelper.logVerbose(TAG, "addAuthMethod", "start");
    boolean result = true;

    final List<AuthMethodSpecification> authMethodsSpecification
        = addAuthMethodsRequest.getAuthMethodSpecifications();

    SecurIdHelper.logVerbose(TAG, "verifyAddRequestForExistingMethods",
        "start");
    // The first match ends the check. For example, specs [OTP, QR code] with a local OTP method
    // stop at OTP and return false.
    for (final AuthMethodSpecification authMethodSpecification : authMethodsSpecification) {
      if ((authMethodSpecification instanceof ChallengeAuthMethodSpecification) && (authenticator
          .getAuthMethod(ChallengeAuthMethod.class) != null)) {
        SecurIdHelper.logWarn(TAG, "verifyAddRequestForExistingMethods",
            "challenge auth method exists");
        result = false;
        break;
      } else if ((authMethodSpecification instanceof FidoAuthMethodSpecification) && (
          authenticator.getAuthMethod(InternalAuthMethod.class) != null)) {
        SecurIdHelper.logWarn(TAG, "verifyAddRequestForExistingMethods",
            "fido auth method exists");
        result = false;
        break;
      } else if ((authMethodSpecification instanceof OtpAuthMethodSpecification) && (authenticator
          .getAuthMethod(OtpAuthMethod.class) != null)) {
        SecurIdHelper.logWarn(TAG, "verifyAddRequestForExistingMethods",
            "otp auth method exists");
        result = false;
        break;
      } else if ((authMethodSpecification instanceof QRCodeAuthMethodSpecification) && (
          authenticator.getAuthMethod(QRCodeAuthMethod.class) != null)) {
        SecurIdHelper.logWarn(TAG, "verifyAddRequestForExistingMethods",
            "qr code auth method exists");
        result = false;
        break;
      }
    }

    if (!result) {
      return false;
    } else {
      // The push token read next comes from the stored record, so the request carries the saved
      // token rather than a value left by an earlier call on this instance.
      SecurIdHelper.logVerbose(TAG, "verifyAddRequestForExistingMethods",
          "end");

      // Reading push token from the stored authenticator data
      this.pushToken = this.authenticator.loadAuthenticatorData().extra;

      SecurIdHelper.logInfo(TAG, "addAuthMethod",
          "add new authmethods to authenticator");

      //get auth method status
      AuthMethods authMethods = this.authenticator.createCapabilities(this.context);
      // Each spec adds its marker to the set returned by createCapabilities, so factors already in
      // that set remain in the request.
      final List<AuthMethodSpecification> authMethodSpecifications = addAuthMethodsRequest
          .getAuthMethodSpecifications();
      SecurIdHelper.logVerbose(TAG, "addSpecsToFactorMas", "start");
      for (final AuthMethodSpecification spec : authMethodSpecifications) {
        if (spec instanceof OtpAuthMethodSpecification) {
          SecurIdHelper.logVerbose(TAG, "addSpecsToFactorMas",
              "add OTP");
          authMethods.setOtp(new SeedInfo());
        }
        if (spec instanceof ChallengeAuthMethodSpecification) {
          // Approve carries no data, so an empty Object marks it as present. Biometric is added
          // with it only when the device reports biometric hardware.
          authMethods.setApprove(new Object());
          SecurIdHelper.logVerbose(TAG, "addSpecsToFactorMas",
              "add Approve");
          if (SecurIdHelper.hasBiometricHardware(this.context)) {
            SecurIdHelper.logVerbose(TAG, "addSpecsToFactorMas",
                "add Biometric");
            authMethods.setBiometric(new Object());
          }
        }
        if (spec instanceof QRCodeAuthMethodSpecification) {
          SecurIdHelper.logVerbose(TAG, "addSpecsToFactorMas",
              "add QR Code");
          authMethods.setQrcode(new Object());
        }
        if (spec instanceof FidoAuthMethodSpecification) {
          SecurIdHelper.logVerbose(TAG, "addSpecsToFactorMas",
              "add FIDO");
          authMethods.setFido(new Object());
        }
      }
      SecurIdHelper.logVerbose(TAG, "addSpecsToFactorMas",
          "end");

      final UserRecord settingEntity = authenticator.getUserEntity();

      final EnrollmentRequest request = buildDeviceUpdateRequest(authMethods, settingEntity);

      new UpdateDeviceCommand(
          this.storage, this.casClient, this.listener,
          settingEntity, request,
          new AddAuthMethodCallback(this)).onUpdate();

      // Local changes are applied only after a successful server update. The device record is
      // written first so that the final reload in updateAuthenticator reads the push token just
      // stored.
      if (statusCode == 0) {
        this.updateEnrolledDevice();
        this.updateAuthenticator();
      }
    }
    SecurIdHelper.logVerbose(TAG, "addAuthMethod", "end");
    return true;
  }

  /**
   * Mirrors the add path: it clears the requested factors in the capability set and sends the
   * result, without checking that the methods exist. Removing the challenge method also clears
   * biometric.
   */
  private void removeAuthMethod(final RemoveAuthMethodsRequest removeAuthMethodsRequest)
      throws MfaException {
    SecurIdHelper.logVerbose(TAG, "removeAuthMethod", "start");

    // The stored push token is reloaded so the update resends it.
    this.pushToken = this.authenticator.loadAuthenticatorData().extra;

    SecurIdHelper.logInfo(TAG, "removeAuthMethod",
        "remove new authmethods to authenticator");

    //get auth method status
    final AuthMethods authMethods = this.authenticator.createCapabilities(this.context);

    final List<AuthMethod> methods = removeAuthMethodsRequest.getAuthMethodList();
    SecurIdHelper.logVerbose(TAG, "removeSpecsToFactorMas", "start");
    for (final AuthMethod method : methods) {
      if (method instanceof OtpAuthMethod) {
        SecurIdHelper.logVerbose(TAG, "removeSpecsToFactorMas",
            "remove Otp");
        authMethods.setOtp(null);
      }
      if (method instanceof ChallengeAuthMethod) {
        SecurIdHelper.logVerbose(TAG, "removeSpecsToFactorMas",
            "remove Approve");
        authMethods.setApprove(null);
        SecurIdHelper.logVerbose(TAG, "removeSpecsToFactorMas",
            "remove Biometric");
        authMethods.setBiometric(null);
      }
      if (method instanceof QRCodeAuthMethod) {
        SecurIdHelper.logVerbose(TAG, "removeSpecsToFactorMas",
            "remove QR Code");
        authMethods.setQrcode(null);
      }
      if (method instanceof InternalAuthMethod) {
        SecurIdHelper.logVerbose(TAG, "removeSpecsToFactorMas",
            "remove FIDO");
        authMethods.setFido(null);
      }
    }
    SecurIdHelper.logVerbose(TAG, "removeSpecsToFactorMas", "end");

    final UserRecord settingEntity = authenticator.getUserEntity();

    final EnrollmentRequest request = buildDeviceUpdateRequest(authMethods, settingEntity);

    new UpdateDeviceCommand(
        this.storage, this.casClient, this.listener, settingEntity, request
        , new RemoveAuthMethodCallback(this)).onUpdate();

    // A nonzero statusCode leaves the local rows and the device record untouched.
    if (statusCode == 0) {
      this.updateEnrolledDevice();
      this.updateAuthenticator();
    }
    SecurIdHelper.logVerbose(TAG, "removeAuthMethod",
        "end");
  }

  /**
   * update authenticator
   */
  public final void updateAuthenticator() throws MfaException {
    // Handles OTP, approve, QR code and FIDO in turn. A local method that the response no longer
    // lists has execute() called on it, and a listed factor with no local method gets a new
    // auth-method row. Factors present on both sides, or on neither, are left alone.
    SecurIdHelper.logVerbose(TAG, "updateAuthenticator", "start");
    if (this.authenticatorResponse == null || this.authenticatorResponse.getFactors() == null) {
      SecurIdHelper.logWarn(TAG, "updateAuthenticator",
          "update response failure");
      // Nothing has been changed locally when this is thrown.
      throw new MfaException(4520);
    }
    AuthMethods authMethods = this.authenticatorResponse.getFactors();

    SecurIdHelper.logVerbose(TAG, "updateOtp", "start");
    //update otp
    TaskCallback otpAuthMethod = (TaskCallback) authenticator
        .getAuthMethod(OtpAuthMethod.class);
    // For example, if the response omits OTP while a local OTP method exists, execute() runs. If
    // the response lists OTP and none exists, the seed is imported and a row of type 2 is created.
    if (authMethods.getOtp() == null) {
      if (otpAuthMethod != null) {
        SecurIdHelper.logInfo(TAG, "delete otp auth method");
        otpAuthMethod.execute();
      }
    } else {
      if (otpAuthMethod == null) {
        SecurIdHelper.logInfo(TAG, "create otp auth method");
        //import seed info
        SeedInfo token = this.authenticatorResponse.getFactors().getOtp();
        // Throwing here skips the challenge, QR code and FIDO updates and the reload at the end.
        if (!this.isTokenValid(token)) {
          SecurIdHelper.logVerbose(TAG, "updateOtp",
              "invalid otp failure");
          throw new MfaException(4521);
        }
        int tokenId;
        // The import runs while holding this updater's lock, so two imports through the same
        // instance do not interleave. The returned token id becomes the row's tokenIndex.
        synchronized (this) {
          CtfTokenImporter tdi = new CtfTokenImporter(
              new CryptoProvider2(), this.storage, this.casClient);
          tokenId = tdi.importToken(token);
        }
        //otp token
        this.createAuthMethodEntity(this.authenticator.authenticatorId,
            2, tokenId);
      }
    }
    SecurIdHelper.logVerbose(TAG, "updateOtp", "end");

    SecurIdHelper.logVerbose(TAG, "updateChallenge", "start");
    //update challenge
    TaskCallback approveAuthMethod = (TaskCallback) authenticator
        .getAuthMethod(ChallengeAuthMethod.class);
    if (authMethods.getApprove() == null) {
      if (approveAuthMethod != null) {
        SecurIdHelper.logInfo(TAG, "updateChallenge",
            "delete challenge auth method");
        approveAuthMethod.execute();
      }
    } else {
      if (approveAuthMethod == null) {
        SecurIdHelper.logInfo(TAG, "updateChallenge",
            "create challenge auth method");
        // Non-OTP rows are created with tokenIndex 0.
        this.createAuthMethodEntity(authenticator.authenticatorId,
            3, 0);
      }
    }
    SecurIdHelper.logVerbose(TAG, "updateChallenge", "end");

    SecurIdHelper.logVerbose(TAG, "updateQrcode", "start");
    //update qr code
    TaskCallback qrCodeAuthMethod = (TaskCallback) authenticator
        .getAuthMethod(QRCodeAuthMethod.class);
    if (authMethods.getQrcode() == null) {
      if (qrCodeAuthMethod != null) {
        SecurIdHelper.logInfo(TAG, "updateQrcode",
            "delete qrcode auth method");
        qrCodeAuthMethod.execute();
      }
    } else {
      if (qrCodeAuthMethod == null) {
        SecurIdHelper.logInfo(TAG, "updateQrcode",
            "create qrcode auth method");
        this.createAuthMethodEntity(authenticator.authenticatorId,
            4, 0);
      }
    }
    SecurIdHelper.logVerbose(TAG, "updateQrcode", "end");

    SecurIdHelper.logVerbose(TAG, "updateFido", "start");
    //update fido
    TaskCallback fidoAuthMethod = (TaskCallback) authenticator
        .getAuthMethod(InternalAuthMethod.class);
    if (authMethods.getFido() == null) {
      if (fidoAuthMethod != null) {
        SecurIdHelper.logInfo(TAG, "updateFido",
            "delete fido auth method");
        fidoAuthMethod.execute();
      }
    } else {
      if (fidoAuthMethod == null) {
        SecurIdHelper.logInfo(TAG, "updateFido",
            "create fido auth method");
        this.createAuthMethodEntity(authenticator.authenticatorId,
            5, 0);
      }
    }
    SecurIdHelper.logVerbose(TAG, "updateFido", "end");

    // reload the auth methods of the authenticator
    final DefaultMfaAuthenticator authenticator = this.authenticator;
    // The cached method list is cleared and rebuilt so that rows created or removed above take
    // effect, and pushToken is refreshed from the stored record.
    SecurIdHelper.logVerbose(DefaultMfaAuthenticator.TAG, "updateAuthMethods", "start");
    authenticator.authMethods.clear();
    authenticator.initAuthMethods();
    authenticator.pushToken = authenticator.loadAuthenticatorData().extra;
    SecurIdHelper.logVerbose(TAG, "updateAuthenticator", "end");
  }

  /**
   * Overwrites the stored device record with the app version, device model, Android version, push
   * token and instance id, resets sequence to 0, then encrypts the record and saves it.
   */
  public final void updateEnrolledDevice() {
    SecurIdHelper.logVerbose(TAG, "updateEnrolledDevice", "start");
    //update enrolled device
    ServerResponsePayload enrolledDevice = this.authenticator.loadAuthenticatorData();
    enrolledDevice.flag = SecurIdHelper.getAppVersion(this.context);
    enrolledDevice.recordId = SecurIdHelper.getDeviceModel();
    enrolledDevice.sequence = 0;
    enrolledDevice.label = SecurIdHelper.getAndroidVersion();
    enrolledDevice.extra = this.pushToken;
    enrolledDevice.zone = instanceId;

    try {
      // If encryption fails, the record is not written and the cached push token is not refreshed.
      // The error is only logged and the method returns normally.
      new FieldCipher(this.storage).encryptValue(enrolledDevice);
    } catch (MfaException e) {
      SecurIdHelper.logErrorWithCause(TAG, "updateEnrolledDevice", e);
      return;
    }
    this.casClient.enrolledDeviceStore.update(enrolledDevice);

    // Re-read from storage rather than copied from pushToken, so the cached value matches what the
    // store now holds.
    this.authenticator.pushToken = this.authenticator.loadAuthenticatorData().extra;
    SecurIdHelper.logVerbose(TAG, "updateEnrolledDevice", "end");
  }

  /**
   * Inserts a new auth-method row with a random UUID as name, the authenticator id as span, and
   * the given type and token index. Each call adds a row; updateAuthenticator calls it only when
   * no method of that kind exists.
   */
  public final void createAuthMethodEntity(final int token_group, final int source,
                                           final int tokenIndex) {
    SecurIdHelper.logVerbose(TAG, "createAuthMethodEntity",
        "start");
    EncodedParams authMethodEntity = new EncodedParams();
    authMethodEntity.span = token_group;
    authMethodEntity.name = UUID.randomUUID().toString();
    authMethodEntity.type = source;
    authMethodEntity.extent = tokenIndex;
    this.casClient.authMethodStore.insert(authMethodEntity);
    SecurIdHelper.logVerbose(TAG, "createAuthMethodEntity",
        "end");
  }

  /**
   * True only when the token is non-null and both seed and serial are non-empty. TextUtils.isEmpty
   * treats null as empty, so a null seed also fails.
   */
  public final boolean isTokenValid(final SeedInfo token) {
    boolean isValid = false;
    if (token != null && !TextUtils.isEmpty(token.getSeed())
        && !TextUtils.isEmpty(token.getSerial())) {
      isValid = true;
    }
    SecurIdHelper.logVerbose(TAG, "token valid status: " + isValid);
    return isValid;
  }
}
