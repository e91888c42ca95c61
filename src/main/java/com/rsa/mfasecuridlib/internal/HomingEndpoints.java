/*
 * Builds the homing service URLs for a tenant by appending the tenant and ".json" to each base
 * URL, and logs the list.
 */
package com.rsa.mfasecuridlib.internal;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class HomingEndpoints {

  public static final String TAG = "com.rsa.mfasecuridlib.internal.b2";

  public static List<String> buildEndpoints(String tenant, List<String> homingBaseUrls) {

    // Each endpoint is a base URL followed by "<tenant>.json".
    ArrayList<String> endpoints = new ArrayList<String>();
    // A null base-URL list or an empty tenant yields an empty list, not null.
    if (homingBaseUrls != null && !TextUtils.isEmpty(tenant)) {
      for (String homingUrl : homingBaseUrls) {
        // Base URLs are joined as they are, so each must already end with its separator; base "B/"
        // and tenant "t" give "B/t.json".
        endpoints.add(homingUrl + tenant + ".json");
      }
    }

    SecurIdHelper.logVerbose(
        TAG,
        "getHomingServiceEndpoints",
        new StringBuilder().append("homing service endpoints: ").append(endpoints.toString()).toString());

    return endpoints;
  }
}
