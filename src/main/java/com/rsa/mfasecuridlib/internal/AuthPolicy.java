package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for holding the auth policy response.
 */
public class AuthPolicy extends ErrorResponse {

  @SerializedName("user")
  private UserInfo user;

  @SerializedName("options")
  private LicenseFeatures options;

  @SerializedName("factors")
  private AuthMethods factors;

  @SerializedName("pin_policy")
  private PinPolicy pinPolicy;

  /**
   * Get the factors
   *
   * @return factors
   */
  public AuthMethods getFactors() {
    return factors;
  }

  /**
   * Get the options
   *
   * @return options
   */
  public LicenseFeatures getOptions() {
    return options;
  }

  /**
   * Get the pin_policy object
   *
   * @return pin_policy
   */
  public PinPolicy getPinPolicy() {
    return pinPolicy;
  }

  /**
   * Get the user object
   *
   * @return user
   */
  public UserInfo getUser() {
    return user;
  }

}
