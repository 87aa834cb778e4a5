// Stand-in for Firebase RemoteMessage: the sender and the string data pairs of one push.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	/** Extra of the push Intent naming the sender; every other string extra is a data pair. */
	public static final String EXTRA_FROM = "from";

	private final String from;
	private final Map<String, String> data = new HashMap<>();

	RemoteMessage(Bundle extras) {
		from = extras.getString(EXTRA_FROM);
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if (!EXTRA_FROM.equals(key) && value instanceof String) {
				data.put(key, (String) value);
			}
		}
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}
}
