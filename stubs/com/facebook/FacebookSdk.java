/*
 * Stand-in for the Facebook SDK (facebook-android-sdk), whose sharing needs Facebook's servers and
 * an app id: there is nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private FacebookSdk() {}

	public static void sdkInitialize(Context context) {}
}
