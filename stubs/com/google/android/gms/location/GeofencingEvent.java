// Stand-in for Play services GeofencingEvent: reads a geofence transition from the extras of the Intent sent to the app.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

	/** int: Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT. */
	public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	/** String[]: request ids of the triggering geofences. */
	public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
	/** int: error code; absent when there is no error. */
	public static final String EXTRA_ERROR_CODE = "gms_error_code";

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	private final int errorCode;
	private final int transition;
	private final List<Geofence> triggeringGeofences = new ArrayList<>();

	private GeofencingEvent(Intent intent) {
		errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids != null) {
			for (String id : ids) {
				triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
			}
		}
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return triggeringGeofences;
	}
}
