// Stand-in for Crashlytics: keeps the custom keys that would go with a crash report; nothing is sent.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics extends Kit {

	private static final Map<String, String> keys = new ConcurrentHashMap<>();

	public static void setString(String key, String value) {
		keys.put(key, value);
	}
}
