/* Stand-in for Google's GCM client library: hands what GCM sent to the app's <package>.GCMIntentService. */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts the service without the wake lock Google's receiver takes first.
		context.startService(intent.setClassName(context, context.getPackageName() + ".GCMIntentService"));
	}
}
