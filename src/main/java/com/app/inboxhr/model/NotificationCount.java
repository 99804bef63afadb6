/*
 * Reads the read and unread notification counts from JSON. Only the unread count has a getter.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCount implements Serializable {
	private int readCount = 0;
	private int unreadCount = 0;

	public NotificationCount(JSONObject jsonObject) {
		super();

		try {
			// "read" is parsed first, so a missing "read" leaves the unread count at 0 as well.
			this.readCount = jsonObject.getInt("read");
			this.unreadCount = jsonObject.getInt("unread");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getUnread() {
		return unreadCount;
	}
}
