/*
 * Handles geofence transition intents delivered through the PendingIntent that GeofenceManager
 * registers. It reads the transition type and the request ids of the triggering geofences, then
 * hands both to CookieEventManager when that instance exists. Events with an error are logged and
 * dropped, and the transition is logged after dispatch.
 */
package com.talvovia.icookie.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieLogger.LogTag;
import com.talvovia.icookie.api.CookieEventManager;

import java.util.List;

public class GeofenceTransitionsService extends IntentService {

	public GeofenceTransitionsService() {
		super(GeofenceTransitionsService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Retrieve the geofencing event
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

		// An error event carries no usable transition or geofence list, so returning early avoids
		// reading them.
		if (geofencingEvent.hasError()) {
			CookieLogger
					.error(LogTag.S, "GeofenceIntentService : Error = " + geofencingEvent.getErrorCode());

			return;
		}

		// Get the transition type
		int geofenceTransition = geofencingEvent.getGeofenceTransition();

		// Get the geofences that were triggered
		List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

		// Ids are copied in trigger order; for example, fences with request ids "a" and "b" give
		// {"a", "b"}.
		String[] geofenceIds = new String[triggeringGeofences.size()];
		for (int index = 0; index < triggeringGeofences.size(); index++) {
			geofenceIds[index] = triggeringGeofences.get(index).getRequestId();
		}

		CookieEventManager eventManager = CookieEventManager.getInstance();
		// With no event manager instance the transition is not delivered, and only the log line
		// below records it.
		if (eventManager != null) {
			eventManager.onGeofenceTransition(geofenceTransition, geofenceIds);
		}

		CookieLogger.verbose(LogTag.S, "GeofenceIntentService : Transition = " + geofenceTransition);
	}
}
