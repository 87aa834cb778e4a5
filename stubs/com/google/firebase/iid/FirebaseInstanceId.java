// Stand-in for Firebase Instance ID: one push token per install, made once and kept in SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

	/** SharedPreferences file and key holding the token. */
	public static final String PREFS_NAME = "firebase_instance_id";
	public static final String KEY_TOKEN = "token";

	private static FirebaseInstanceId instance;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public synchronized String getToken() {
		SharedPreferences prefs = ActivityThread.currentApplication()
				.getSharedPreferences(PREFS_NAME, 0);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_TOKEN, token).apply();
		}
		return token;
	}
}
