/*
 * Stand-in for the GCM client library (gcm.jar), which no registry serves and whose work needs
 * Google's push servers. Registration is answered on the device: register() makes a registration
 * id (a random UUID) and hands it to the app's GCMIntentService in the REGISTRATION intent the
 * servers would send; the service keeps it in the app's SharedPreferences, where
 * getRegistrationId() reads it from then on.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm", REG_ID = "regId", ON_SERVER = "onServer";

	private GCMRegistrar() {}

	/** No Google Services Framework to look for here. */
	public static void checkDevice(Context context) {}

	/** The manifest declares GCMBroadcastReceiver and GCMIntentService; nothing else to check. */
	public static void checkManifest(Context context) {}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		GCMBroadcastReceiver.startService(context, intent);
	}

	/** The stored id, or "" while the device is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(REG_ID, regId).commit();
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	/** Nothing is left running between registrations. */
	public static void onDestroy(Context context) {}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
