package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for holding the server configuration response.
 */
public class ServerConfig extends ErrorResponse {

  @SerializedName("url")
  private String url;

  @SerializedName("aliasname")
  private String aliasName;

  @SerializedName("companyid")
  private String companyId;

  @SerializedName("ttl")
  private String ttl;

  /**
   * Get the aliasName
   *
   * @return aliasName
   */
  public String getAliasName() {
    return aliasName;
  }

  /**
   * Get the companyId
   *
   * @return companyId
   */
  public String getCompanyId() {
    return companyId;
  }

  /**
   * Get the url
   *
   * @return url
   */
  public String getUrl() {
    return url;
  }
}
