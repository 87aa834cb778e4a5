package com.talvovia.icookie;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Information: SharedPreferences helper
 */

public class PrefsHelper {

	private Context context;
	private String prefsName;

	public PrefsHelper(Context context) {
		this.context = context;
		this.prefsName = buildPrefsName(context);
	}

	/**
	 * Uses the last package segment plus "preference", e.g. "com.talvovia.icookie" gives
	 * "icookiepreference". A package with no dot uses its whole name.
	 */
	public String buildPrefsName(Context context) {
		String packageName = context.getPackageName();
		String[] pathItems = packageName.split("\\.");

		String name = "preference";
		if (pathItems != null) {
			name = pathItems[pathItems.length - 1] + "preference";
		}

		return name;
	}

	public void setBoolean(String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		// commit() writes synchronously and blocks the caller until the value is stored.
		editor.commit();
	}

	public boolean getBoolean(String key) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// A missing key reads as false, so debug logging stays off until it is set.
		return prefs.getBoolean(key, false);
	}

}
