package com.lanveno.cubicmonster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	
	private final Application app = RuntimeEnvironment.getApplication();
	private final GCMPreferences preferences = new GCMPreferences(app);
	private final GcmService gcm = new GcmService(app);
	private PushServer server;
	
	@Before
	public void startThePushServer() throws Exception {
		server = new PushServer(app);
	}
	
	@Test
	public void theStartRegistersWithGcmAndThePushServer() throws Exception {
		// launch returns only after the stored last key equals the id GCM handed out, so the
		// asserts below need no further waiting.
		String registrationId = Start.launch(gcm);
		assertEquals(registrationId, preferences.getLastKey());
		assertTrue(preferences.getLastTime() > 0);
		// The form fields of the first POST the server received, under the names the app posts
		// them with.
		Map<String, String> fields = server.registrations.get(0);
		assertEquals(app.getPackageName(), fields.get("namespace"));
		assertEquals(registrationId, fields.get("registrationid"));
		assertEquals(GCMIntentService.GCM_SENDER, fields.get("sender"));
		assertEquals(GCMIntentService.GCM_VERSION, fields.get("push_version"));
	}
	
	@Test
	public void aReplyWithoutTrueStoresNothing() throws Exception {
		// An empty id makes PushServer answer "false", the reply after which nothing may be
		// stored.
		GCMIntentService.sendRegistrationIdToServer(app, "");
		PushServer.await(() -> !server.registrations.isEmpty());
		// await can return as soon as the server holds the request, before the app has read the
		// reply; the pause gives any storing time to happen before the checks.
		Thread.sleep(300);
		assertNull(preferences.getLastKey());
		assertEquals(0, preferences.getLastTime());
	}
	
	@Test
	public void aRegisteredDeviceSendsItsIdAgainOnlyWhileTheServerHasNotAcknowledgedIt() throws Exception {
		String registrationId = Start.launch(gcm);
		// The second launch finds its id acknowledged and posts nothing; once the last key is
		// changed, the third launch posts again, so two registrations arrive in all.
		assertEquals(registrationId, Start.launch(gcm));
		preferences.putLastKey("an older key");
		assertEquals(registrationId, Start.launch(gcm));
		assertEquals(2, server.registrations.size());
		assertEquals(registrationId, server.registrations.get(1).get("registrationid"));
	}
	
	private Notification push(String message) throws Exception {
		// PushServer.form lets a later pair replace an earlier one, so a case can override the
		// default Text message, as the last case in messagesThatShowNothing does.
		gcm.send(GcmService.RECEIVE, "notificationMessage=Text&" + message);
		// Notification id 0; a null result means nothing was posted.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
	}
	
	@Test
	public void aBasicMessageOpensTheAppAndCancelsItselfWhenTouched() throws Exception {
		Notification notification = push("messageType=1&notificationTicker=Tick&notificationTitle=Title");
		assertEquals("Title", notification.extras.get(Notification.EXTRA_TITLE));
		assertEquals("Text", notification.extras.get(Notification.EXTRA_TEXT));
		assertEquals("Tick", notification.tickerText);
		assertEquals(ActivityMain.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
	}
	
	@Test
	public void aMissingTitleFallsBackToTheAppNameAndAMissingTickerToTheMessage() throws Exception {
		// The literal string null as a title counts as missing.
		Notification notification = push("messageType=1&notificationTitle=null");
		assertEquals(app.getString(R.string.translated_app_name), notification.extras.get(Notification.EXTRA_TITLE));
		assertEquals("Text", notification.tickerText);
	}
	
	@Test
	public void aUrlMessageOpensItsUrl() throws Exception {
		// The URL is percent-encoded because the push line is decoded as form data.
		Intent tap = shadowOf(push("messageType=2&notificationUrl=http%3A%2F%2Flocalhost%2Fnews").contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://localhost/news", tap.getDataString());
	}
	
	@Test
	public void eachIconTypeMapsToItsIconAndAnUnknownOneToTheAppIcon() throws Exception {
		// Indexed by the notificationIcon value, so type 0 and the unknown type 6 both expect the
		// app icon.
		int[] icons = {R.drawable.app_icon, android.R.drawable.stat_sys_download_done, android.R.drawable.stat_notify_chat,
				android.R.drawable.stat_notify_error, android.R.drawable.stat_notify_sync, android.R.drawable.stat_notify_more, R.drawable.app_icon};
		assertEquals(R.drawable.app_icon, push("messageType=1").icon);
		for (int type = 0; type < icons.length; type++) {
			assertEquals(icons[type], push("messageType=1&notificationIcon=" + type).icon);
		}
	}
	
	@Test
	public void messagesThatShowNothing() throws Exception {
		// Each entry completes messageType=: the types 0, -1 and 3, an unparseable type, type 2
		// without a URL, a non-numeric icon, and a push whose ticker, title and message are all
		// empty or null; the entry also names the failing case.
		for (String message : new String[] {"0", "-1", "2", "3", "one", "1&notificationIcon=chat", "1&notificationTicker=&notificationTitle=null&notificationMessage="}) {
			assertNull(message, push("messageType=" + message));
		}
	}
	
	@Test
	public void theCallbacksThatOnlyLogAreReached() throws Exception {
		// Four calls yield five expected log lines in call order, so the unregistered callback
		// accounts for the first two.
		gcm.send(GcmService.REGISTRATION, "unregistered=" + app.getPackageName());
		gcm.send(GcmService.RECEIVE, "message_type=deleted_messages&total_deleted=3");
		gcm.send(GcmService.REGISTRATION, "error=INVALID_SENDER");
		// SERVICE_NOT_AVAILABLE reaches onRecoverableError, while any other error reaches onError.
		gcm.send(GcmService.REGISTRATION, "error=SERVICE_NOT_AVAILABLE");
		assertEquals(List.of("Device unregistered", "Ignoring unregister callback", "Received deleted messages notification",
				"Received error: INVALID_SENDER", "Received recoverable error: SERVICE_NOT_AVAILABLE"),
				ShadowLog.getLogsForTag(GCMIntentService.TAG).stream().map(log -> log.msg).toList());
	}
}
