/* Stand-in for Google's GCM client library, which no registry serves: written from this app's calls. */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	
	static final String REGISTRATION_ID = "regId";
	
	public static void register(Context context, String... senderIds) {
		context.startService(new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf")
				.putExtra("sender", String.join(",", senderIds)));
	}
	
	public static String getRegistrationId(Context context) {
		// Returns the stored id as it is, whereas Google's library returns an empty string once
		// the app version has changed since registration.
		return preferences(context).getString(REGISTRATION_ID, "");
	}
	
	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean("onServer", false);
	}
	
	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
