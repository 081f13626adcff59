/*
 * On each start, asks GCM to register when no registration id is stored, or resends the stored id
 * to the push server while the server's acknowledged key differs from it.
 */
package com.lanveno.cubicmonster;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;

public class ActivityMain extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String registrationId = GCMRegistrar.getRegistrationId(this);
		if (registrationId.isEmpty()) {
			GCMRegistrar.register(this, GCMIntentService.GCM_SENDER);
		} else if (!registrationId.equals(new GCMPreferences(this).getLastKey())) {
			GCMIntentService.sendRegistrationIdToServer(this, registrationId);
		}
	}
	
}
