/*
 * Stand-in for GCMBaseIntentService of the GCM client library (gcm.jar), which no registry serves.
 * The app's GCMIntentService extends it; each intent the receiver or GCMRegistrar hands on is
 * dispatched: REGISTRATION stores the id and calls onRegistered (or onError), RECEIVE delivers the
 * push to onMessage (or onDeletedMessages).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected void onDeletedMessages(Context context, int total) {}

	/** Returning true means the error is transient and registration may be tried again. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent == null ? null : intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID), error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (error != null && !("SERVICE_NOT_AVAILABLE".equals(error) && onRecoverableError(context, error))) {
				onError(context, error);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
			} else {
				onMessage(context, intent);
			}
		}
	}
}
