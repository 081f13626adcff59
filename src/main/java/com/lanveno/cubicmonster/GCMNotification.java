/*
 * Builds and posts the single status-bar notification for a push message. The notification either
 * opens ActivityMain or views a URL. generate is shared by both entry points: it drops the message
 * when there is no target or no text. It fills in a missing ticker or title, then posts under id
 * 0, so each new notification replaces the previous one. getIconId maps the numeric IconType codes
 * sent in messages to drawable resources.
 */
package com.lanveno.cubicmonster;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GCMNotification {
	
	public static void generateBasic(Context context, int icon, String ticker, String title, String message) {
		Intent notificationIntent = new Intent(context, ActivityMain.class);
		generate(context, getIconId(icon), ticker, title, message, notificationIntent);
	}
	
	public static void generateGotoUrl(Context context, int icon, String ticker, String title, String message, Uri goToUrl) {
		// A null URL yields a null intent, which makes generate return without posting.
		Intent notificationIntent = (goToUrl == null) ? null : new Intent(Intent.ACTION_VIEW, goToUrl);
		generate(context, getIconId(icon), ticker, title, message, notificationIntent);
	}
	
	private static void generate(Context context, int icon, String ticker, String title, String message, Intent notificationIntent) {
		// Nothing is shown without a target intent or when ticker, title and message are all null.
		if ((notificationIntent == null) || ((message == null) && (title == null) && (ticker == null))) {
			return;
		}
		
		// An empty ticker falls back to the message text, and an empty title falls back to the
		// translated app name.
		String notificationTicker = ((ticker == null) || (ticker.length() == 0) || (ticker == "")) ? message : ticker;
		String notificationTitle = ((title == null) || (title.length() == 0) || (title == "")) ? 
				 context.getResources().getString(R.string.translated_app_name) : title;
		
		Notification notification = new Notification(icon, notificationTicker, System.currentTimeMillis());
		// CLEAR_TOP with SINGLE_TOP brings an existing activity instance forward instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, notificationTitle, message, pendingIntent);
		
		// Make this notification automatically dismissed when the user touches it -> FLAG_AUTO_CANCEL
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is fixed, so only one of these notifications is ever visible at a time.
		notificationManager.notify(0, notification);
	}
	
	private static int getIconId(int icon) {
		// Unknown codes fall to the default, so for example 7 gives the app icon.
		switch (icon) {
		case IconType.downloadDone:
			icon = android.R.drawable.stat_sys_download_done;
			break;
		
		case IconType.chat:
			icon = android.R.drawable.stat_notify_chat;
			break;
			
		case IconType.error:
			icon = android.R.drawable.stat_notify_error;
			break;
			
		case IconType.sync:
			icon = android.R.drawable.stat_notify_sync;
			break;
			
		case IconType.more:
			icon = android.R.drawable.stat_notify_more;
			break;

		case IconType.appIcon:
		default:
			icon = R.drawable.app_icon;
			break;
		}
		
		return icon;
	}
	
	
	public static class IconType {
		public static final int appIcon = 0;
		public static final int downloadDone = 1;
		public static final int chat = 2;
		public static final int error = 3;
		public static final int sync = 4;
		public static final int more = 5;
	}
	
}
