/*
 * Stand-in for Google Analytics (play-services-analytics), which no registry serves and whose work
 * needs Google's servers. Trackers are made as in the library; hits are sent nowhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
