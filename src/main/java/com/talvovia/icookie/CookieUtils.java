/*
 * Holds app-wide intent action and notification names, each made by prefixing the package name. It
 * also keeps shared mutable state: a message string, alarm and camera flags, and a name-keyed
 * bitmap cache. Helpers format packed timestamps for display and recognise cookie names by prefix.
 */
package com.talvovia.icookie;

import android.content.Context;
import android.graphics.Bitmap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CookieUtils {
	/**
	 * Read from the class's own package when the class loads, so every constant below follows the
	 * package, for example "com.talvovia.icookie.ACTION_COOKIE_ALARM".
	 */
	private static final String packageName = CookieUtils.class.getPackage().getName();

	public static final String GEOFENCE_TRANSITIONS = packageName + ".GEOFENCE_TRANSITIONS";

	public static final String ACTION_COOKIE_ALARM = packageName + ".ACTION_COOKIE_ALARM";
	public static final String ACTION_COOKIE_STATUS = packageName + ".ACTION_COOKIE_STATUS";
	public static final String ACTION_COOKIE_EVENT = packageName + ".ACTION_COOKIE_EVENT";
	public static final String ACTION_COOKIE_SETIMAGE = packageName + ".ACTION_COOKIE_SETIMAGE";

	public static final String ACTION_CAMERA_START = packageName + ".ACTION_CAMERA_START";
	public static final String ACTION_CAMERA_STOP = packageName + ".ACTION_CAMERA_STOP";
	public static final String ACTION_CAMERA_LAUNCH = packageName + ".ACTION_CAMERA_LAUNCH";
	public static final String ACTION_CAMERA_SETIMAGE = packageName + ".ACTION_CAMERA_SETIMAGE";

	public static final String FOUND_NOTIFICATION = packageName + ".FOUND_NOTIFICATION ";
	public static final String REMOVE_NOTIFICATION = packageName + ".REMOVE_NOTIFICATION";
	public static final String SEARCH_NOTIFICATION = packageName + ".SEARCH_NOTIFICATION ";

	public static String message = "";
	public static AtomicBoolean isAlarmOn = new AtomicBoolean();
	public static AtomicBoolean isCameraOn = new AtomicBoolean();

	// Timestamp format
	public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private static HashMap<String, Bitmap> bitmapCache = new HashMap<>();

	public static Bitmap getBitmap(String name) {
		return bitmapCache.get(name);
	}

	public static void putBitmap(String name, Bitmap bitmap) {
		bitmapCache.put(name, bitmap);
	}

	/**
	 * The bitmap is recycled before its entry is dropped, so callers must not draw it after
	 * removal; an absent name does nothing.
	 */
	public static void removeBitmap(String name) {
		Bitmap bitmap = getBitmap(name);
		if (bitmap != null) {
			bitmap.recycle();
			bitmapCache.remove(name);
		}
	}

	// Release cached bitmaps
	public static void clearBitmaps() {
		// Every cached bitmap is recycled before the map is emptied, which frees their pixel
		// memory.
		for (Bitmap bitmap : bitmapCache.values()) {
			bitmap.recycle();
		}
		bitmapCache.clear();
	}

	/**
	 * Help to convert timestamp to local format
	 */
	public static String formatTimestamp(Context context, long timestamp) {
		// Uses medium date and time styles in the locale of the current resource configuration.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, context.getResources().getConfiguration().locale);
		String time = "";
		try {
			// The long's decimal digits are parsed with timestampFormat; if they don't fit that
			// pattern, the error is printed and an empty string is returned.
			Date date = timestampFormat.parse(String.valueOf(timestamp));
			time = dateFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Is Cookie name
	 */

	public static boolean isCookieName(String name) {
		if (name != null) {
			String lowerCaseName = name.toLowerCase();
			// The match ignores case, so "Chahoo-01" and "ICOOKIE2_A" both count; null or any
			// other prefix gives false.
			if (lowerCaseName != null && (lowerCaseName.startsWith("icookie2_") || lowerCaseName.startsWith("chahoo") || lowerCaseName.startsWith("hachi"))) {
				return true;
			}
		}
		return false;
	}
}
