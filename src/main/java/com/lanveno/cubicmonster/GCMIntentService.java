/*
 * Handles push messaging for the app through the GCM client library: it registers with the sender,
 * reports each new registration id to a web endpoint, and turns incoming messages into status-bar
 * notifications. When a registration id arrives, sendRegistrationIdToServer posts device and app
 * details on a background thread. If the server confirms, it stores the id and a timestamp through
 * GCMPreferences. Incoming messages carry string extras named by MessageKey. Their type selects a
 * GCMNotification builder, and their icon code is resolved by GCMNotification.
 */
package com.lanveno.cubicmonster;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService {
	
	static final String TAG = "GCMIntentService";
	static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";
	static final String GCM_REGISTER_URL = "http://push.example/game/c2dm/register";
	static final String GCM_VERSION = "5";
	
	
	/**
	 * The sender id passed to the base class decides which sender this service registers with and
	 * receives messages from.
	 */
	public GCMIntentService() {
		super(GCM_SENDER);
	}
	
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Every new registration id is reported to the server; the id is only recorded locally
		// once the server confirms it.
		Log.i(TAG, "Device registered: regId = " + registrationId);
		
		sendRegistrationIdToServer(context, registrationId);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		// Unregistering only logs; no server call is made here.
		if (!GCMRegistrar.isRegisteredOnServer(context)) {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received Message");
		
		// nullIfEmpty turns a missing, empty or literal "null" extra into null, so the
		// notification code can fall back to defaults.
		String notificationTicker = nullIfEmpty(intent.getStringExtra(MessageKey.notificationTicker));
		String notificationTitle = nullIfEmpty(intent.getStringExtra(MessageKey.notificationTitle));
		String notificationMessage = nullIfEmpty(intent.getStringExtra(MessageKey.notificationMessage));
		int messageType = MessageType.none;
		int notificationIcon = GCMNotification.IconType.appIcon;
		
		try {
			// A missing or non-numeric type throws, for example Integer.parseInt(null), and the
			// catch resets both values; an unparsable icon also discards a valid type.
			messageType = Integer.parseInt(intent.getStringExtra(MessageKey.messageType));
			// The icon extra defaults to the string form of appIcon ("0") when absent, so a
			// missing icon does not throw.
			notificationIcon = Integer.parseInt(intent.getExtras().getString(MessageKey.notificationIcon, "" + notificationIcon));
		} catch (Exception e) {
			e.getStackTrace();
			messageType = MessageType.none;
			notificationIcon = GCMNotification.IconType.appIcon;
		}
		
		// Only basicNotification (1) and urlNotification (2) post anything; none, forceClose and
		// any other number are ignored.
		switch (messageType) {
			case MessageType.none:
				break;
			
			case MessageType.basicNotification:
				GCMNotification.generateBasic(context, notificationIcon, notificationTicker, notificationTitle, notificationMessage);
				break;
			
			case MessageType.urlNotification:
				String notificationUrl = nullIfEmpty(intent.getStringExtra(MessageKey.notificationUrl));
				// Without a URL the intent handed to generateGotoUrl is null, and no notification
				// is shown.
				Uri gotoUrl = (notificationUrl == null) ? null : Uri.parse(notificationUrl);
				GCMNotification.generateGotoUrl(context, notificationIcon, notificationTicker, notificationTitle, notificationMessage, gotoUrl);
				break;
				
			case MessageType.forceClose:
				break;
			
			default:
				break;
		}
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}
	
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}
	
	
	public static void sendRegistrationIdToServer(final Context context, final String registrationId) {
		Log.i(TAG, "Send registration to server: " + registrationId);
		
		// The ANDROID_ID value is sent as deviceid alongside the registration id.
		final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// The network call runs on its own thread so the caller is not blocked; its outcome is
		// visible only through the stored preferences.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					// A register URL saved in preferences overrides the built-in endpoint.
					String registerURL = new GCMPreferences(context).getRegisterURL();
					HttpPost httppost = new HttpPost((registerURL != null) ? registerURL : GCM_REGISTER_URL);
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair("namespace", context.getPackageName()));
					nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));
					nameValuePairs.add(new BasicNameValuePair("registrationid", registrationId));
					nameValuePairs.add(new BasicNameValuePair("sender", GCM_SENDER));
					nameValuePairs.add(new BasicNameValuePair("app_version",	"" + getVersionCode(context)));
					nameValuePairs.add(new BasicNameValuePair("push_version", GCM_VERSION));
					// Whole hours from the raw offset, which ignores daylight saving; for example
					// +5:30 is 19800000 ms, and 19800000 / 3600000 gives 5.
					nameValuePairs.add(new BasicNameValuePair("timezone", "" + (Calendar.getInstance().getTimeZone().getRawOffset() / (60 * 60 * 1000))));
					nameValuePairs.add(new BasicNameValuePair("language", Locale.getDefault().getLanguage()));
					nameValuePairs.add(new BasicNameValuePair("deviceversion", "" + Build.VERSION.RELEASE));
					nameValuePairs.add(new BasicNameValuePair("api_level", "" + Build.VERSION.SDK_INT));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpclient.execute(httppost);
					
					BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line = rd.readLine();
					
					// Success means the first response line contains "true"; any other reply
					// leaves the stored key and time unchanged.
					if ((line != null) && (line.contains("true"))) {
						GCMPreferences preferences = new GCMPreferences(context);
						preferences.putLastKey(registrationId);
						// The time is stored in whole seconds since the epoch, cast to int.
						preferences.putLastTime((int)(System.currentTimeMillis() / 1000));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Returns -1 when the package manager cannot find this app's own package.
	 */
	private static int getVersionCode(Context context) {
		int code = -1;
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			code = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		return code;
	}
	
	
	private String nullIfEmpty(String string) {
		// The literal text "null" is treated as absent as well.
		if ((string == null) || "null".equals(string) || string.isEmpty()) {
			string = null;
		}
		
		return string;
	}
	
	/**
	 * Numeric codes expected in the messageType extra.
	 */
	public static class MessageType {
		public static final int forceClose = -1;
		public static final int none = 0;
		public static final int basicNotification = 1;
		public static final int urlNotification = 2;
	}
	
	/**
	 * Names of the intent extras read from an incoming message.
	 */
	public static class MessageKey {
		public static final String messageType = "messageType";
		
		public static final String notificationTicker = "notificationTicker";
		public static final String notificationTitle = "notificationTitle";
		public static final String notificationMessage = "notificationMessage";
		public static final String notificationIcon = "notificationIcon";
		public static final String notificationUrl = "notificationUrl";
	}
}
