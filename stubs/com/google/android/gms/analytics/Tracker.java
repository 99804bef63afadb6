/*
 * Stand-in for the Google Analytics Tracker (play-services-analytics), which no registry serves:
 * it keeps the screen name it is given and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/** There is no analytics server here: the hit is dropped. */
	public void send(Map<String, String> hit) {}
}
