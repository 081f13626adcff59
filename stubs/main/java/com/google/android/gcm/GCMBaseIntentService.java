/* Stand-in for Google's GCM client library: hands GCM's intents to the callbacks, keeping the registration id. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	
	protected GCMBaseIntentService(String... senderIds) {
		super(String.join(",", senderIds));
	}
	
	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			} else {
				onMessage(context, intent);
			}
		} else if (registrationId != null) {
			GCMRegistrar.preferences(context).edit().putString(GCMRegistrar.REGISTRATION_ID, registrationId).commit();
			onRegistered(context, registrationId);
		} else if (intent.hasExtra("unregistered")) {
			onUnregistered(context, GCMRegistrar.getRegistrationId(context));
		} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
			// The value onRecoverableError returns is ignored here and no retry follows, unlike
			// Google's library, which retries registration with backoff when it returns true.
			onRecoverableError(context, error);
		} else if (error != null) {
			onError(context, error);
		}
	}
	
	protected abstract void onRegistered(Context context, String registrationId);
	protected abstract void onUnregistered(Context context, String registrationId);
	protected abstract void onMessage(Context context, Intent intent);
	protected abstract void onDeletedMessages(Context context, int total);
	protected abstract void onError(Context context, String errorId);
	
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
