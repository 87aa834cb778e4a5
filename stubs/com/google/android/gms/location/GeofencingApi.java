// Stand-in for Play services GeofencingApi: keeps the registered geofences, and the PendingIntent each reports to, in a static registry.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

	private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
	private static final Map<String, PendingIntent> pendingIntents = new HashMap<>();

	/** The geofences registered now, in the order they were added. */
	public static synchronized List<Geofence> getRegisteredGeofences() {
		return new ArrayList<>(geofences.values());
	}

	/** The PendingIntent transitions of a registered geofence go to, or null. */
	public static synchronized PendingIntent getPendingIntent(String requestId) {
		return pendingIntents.get(requestId);
	}

	public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
			PendingIntent pendingIntent) {
		if (client.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("ACCESS_FINE_LOCATION is required to add geofences");
		}
		synchronized (GeofencingApi.class) {
			for (Geofence geofence : request.getGeofences()) {
				geofences.put(geofence.getRequestId(), geofence);
				pendingIntents.put(geofence.getRequestId(), pendingIntent);
			}
		}
		return new PendingResult<>(new Status(Status.SUCCESS));
	}

	public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
		synchronized (GeofencingApi.class) {
			for (String requestId : geofenceRequestIds) {
				geofences.remove(requestId);
				pendingIntents.remove(requestId);
			}
		}
		return new PendingResult<>(new Status(Status.SUCCESS));
	}
}
