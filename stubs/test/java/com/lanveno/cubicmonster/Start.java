/* The start: launches the app as Android does (Robolectric creates ActivityMain from the manifest) with the
 * stand-ins GcmService and PushServer, then delivers each push message of the file that -Dmessages names. */
package com.lanveno.cubicmonster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		PushServer server = new PushServer(app);
		GcmService gcm = new GcmService(app);
		launch(gcm);
		System.out.println("Push server stored " + server.registrations);
		
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		for (String message : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
			manager.cancelAll();
			gcm.send(GcmService.RECEIVE, message);
			Notification shown = shadowOf(manager).getNotification(0);
			Intent tap = (shown == null) ? null : shadowOf(shown.contentIntent).getSavedIntent();
			System.out.println("Push " + message + "\n  -> " + ((shown == null) ? "no notification" : "title: " + shown.extras.get(Notification.EXTRA_TITLE)
					+ ", text: " + shown.extras.get(Notification.EXTRA_TEXT) + ", ticker: " + shown.tickerText + ", icon: "
					+ app.getResources().getResourceEntryName(shown.icon) + ", a tap opens " + ((tap.getData() != null) ? tap.getData() : tap.getComponent())));
		}
	}
	
	/** Starts ActivityMain and waits for the push server to acknowledge its registration. */
	static String launch(GcmService gcm) throws Exception {
		Robolectric.buildActivity(ActivityMain.class).setup();
		gcm.run();
		Application app = RuntimeEnvironment.getApplication();
		String registrationId = GCMRegistrar.getRegistrationId(app);
		GCMPreferences preferences = new GCMPreferences(app);
		PushServer.await(() -> registrationId.equals(preferences.getLastKey()) && preferences.getLastTime() > 0);
		return registrationId;
	}
}
