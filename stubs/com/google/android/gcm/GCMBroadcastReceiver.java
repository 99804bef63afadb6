/*
 * Stand-in for GCMBroadcastReceiver of the GCM client library (gcm.jar), which no registry serves.
 * The manifest routes c2dm REGISTRATION and RECEIVE broadcasts here; each is handed on to the
 * app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		startService(context, intent);
	}

	static void startService(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
