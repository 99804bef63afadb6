/*
 * Parses one notification: its heading, text, read flag, creation time, the view and view ID from
 * "custom", and the "2x" image URL. "heading", "text" and "is_read" are required, and a failure on
 * any of them leaves the remaining fields at their defaults.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Serializable {
	private String heading = "";
	private String text = "";
	private String imageUrl = "";
	private int view = 0;
	private int viewId = 0;
	private boolean read = false;
	private String createdAt = "";

	public Notification(JSONObject jsonObject) {
		super();

		try {
			this.heading = jsonObject.getString("heading");
			this.text = jsonObject.getString("text");

			// Any non-zero "is_read" counts as read. For example, 0 gives false, while 1 or 2 give
			// true.
			int isRead = jsonObject.getInt("is_read");
			if(isRead == 0) {
				this.read = false;
			}
			else {
				this.read = true;
			}

			if(jsonObject.has("created_at")) {
				this.createdAt = jsonObject.getString("created_at");
			}

			// "custom" must hold both "view" and "view_id". If "view_id" is missing, view is
			// already set and viewId stays 0.
			if(jsonObject.has("custom")) {
				this.view = jsonObject.getJSONObject("custom").getInt("view");
				this.viewId = jsonObject.getJSONObject("custom").getInt("view_id");
			}

			if(jsonObject.has("image")) {
				JSONObject jsonImage = jsonObject.getJSONObject("image");
				if(jsonImage.has("2x")) {
					this.imageUrl = jsonImage.getString("2x");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getText() {
		return text;
	}

	public String getImageUrl() {
		// This guard makes the getter return "" instead of null if imageUrl was ever set to null.
		if(imageUrl == null ) {
			imageUrl = "";
		}
		return imageUrl;
	}

	public int getView() {
		return view;
	}

	public int getViewId() {
		return viewId;
	}

	public String getCreatedAt() {
		return createdAt;
	}
}
