/* Stand-in for Google's GCM service on the phone: gives the device an ANDROID_ID, answers each REGISTER request
 * with a fresh registration id, delivers push messages and, as Android would, runs the services started. */
package com.lanveno.cubicmonster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

import org.robolectric.Robolectric;

public class GcmService {
	
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	
	private final Application app;
	
	GcmService(Application app) {
		this.app = app;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
	}
	
	void send(String action, String extras) throws Exception {
		Intent intent = new Intent(action).addCategory(app.getPackageName());
		PushServer.form(extras).forEach(intent::putExtra);
		app.sendBroadcast(intent);
		run();
	}
	
	void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
				// The sender extra is never checked, so no INVALID_SENDER error arises here,
				// unlike Google's service, which rejects an unknown sender.
				send(REGISTRATION, "registration_id=" + UUID.randomUUID());
			} else {
				Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			}
		}
	}
}
