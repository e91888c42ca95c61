/*
 * Extends ErrorResponse with the AuthRequest list Gson reads from the JSON field "notifications".
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationsResponse extends ErrorResponse {
	public List<AuthRequest> getNotifications() {
		return notifications;
	}

	@SerializedName("notifications")
	private List<AuthRequest> notifications;

}
