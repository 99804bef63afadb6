/*
 * Stand-in for Google Analytics' HitBuilders (play-services-analytics), which no registry serves:
 * a screen-view hit is the parameter map the Tracker would send.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<>();
			hit.put("&t", "screenview");
			return hit;
		}
	}
}
