/*
 * Carries three string identifiers that Gson writes under the JSON names ref_id, user_id and
 * sdk_id.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads the private fields directly by reflection, so no getters are needed for
 * serialization; fields that were never set stay null.
 */
public class RegistrationRequest {

  public RegistrationRequest() {
  }

  public void setRefId(String refId) {
    this.refId = refId;
  }

  @SerializedName(value = "ref_id")
  private String refId;

  public void setUserId(String userId) {
    this.userId = userId;
  }

  @SerializedName(value = "user_id")
  private String userId;

  public void setSdkId(String sdkId) {
    this.sdkId = sdkId;
  }

  @SerializedName(value = "sdk_id")
  private String sdkId;
}
