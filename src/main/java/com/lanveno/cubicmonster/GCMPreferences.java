/*
 * Wraps the app's private shared preferences file, named after the package. It holds the last
 * confirmed registration id, the time of that confirmation in seconds, and an optional register
 * URL override. Every setter commits immediately through one editor created in the constructor.
 */
package com.lanveno.cubicmonster;

import android.content.Context;
import android.content.SharedPreferences;

public class GCMPreferences {
	
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	static String SP_KEY = "GCM_RegistrationKey";
	static String SP_TIMER = "GCM_RegistrationTimer";
	static String SP_REGISTER_URL = "GCM_RegistrationURL";
	
	public GCMPreferences(Context thisContext) {
		sp = thisContext.getSharedPreferences(thisContext.getPackageName(), Context.MODE_PRIVATE);
		editor = sp.edit();
	}
	
	public String getRegisterURL() {
		// Returns null when no override has been saved, and the built-in endpoint is used.
		return sp.getString(SP_REGISTER_URL, null);
	}
	
	public void putRegisterURL(String keyValue) {
		editor.putString(SP_REGISTER_URL, keyValue);
		editor.commit();
	}
	
	public String getLastKey() {
		return sp.getString(SP_KEY, null);
	}
	
	public void putLastKey(String keyValue) {
		editor.putString(SP_KEY, keyValue);
		editor.commit();
	}

	public int getLastTime() {
		// Returns 0 if no registration has ever been confirmed.
		return sp.getInt(SP_TIMER, 0);
	}
	
	public void putLastTime(int timer) {
		editor.putInt(SP_TIMER, timer);
		editor.commit();
	}
	
}
