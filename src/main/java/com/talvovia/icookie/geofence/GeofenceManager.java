/*
 * Registers and unregisters geofences through a Google Play services client and reports each
 * outcome to a GeofenceOperationListener. The constructor builds the client and a service
 * PendingIntent aimed at GeofenceTransitionsService, then starts connecting; the connection
 * callbacks only log. addGeofences and removeGeofences act only once the client reports connected.
 * Before that, they call the listener at once with null, so a request made right after
 * construction can get null until the asynchronous connect finishes. Results from the service come
 * back through the two result-callback fields.
 */
package com.talvovia.icookie.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieLogger.LogTag;

import java.util.List;

public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private Context context;

	private GeofenceOperationListener listener;

	private GoogleApiClient apiClient;

	private PendingIntent pendingIntent;

	public GeofenceManager(Context context, GeofenceOperationListener listener) {
		this.context = context;
		this.listener = listener;
		this.apiClient = new GoogleApiClient.Builder(this.context).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		// Request code 0 with FLAG_UPDATE_CURRENT means a matching PendingIntent for the same
		// service is updated rather than duplicated, so adds from any instance deliver through one
		// intent.
		this.pendingIntent = PendingIntent
				.getService(this.context, 0, new Intent(this.context, GeofenceTransitionsService.class),
						PendingIntent.FLAG_UPDATE_CURRENT);

		// connect is asynchronous, and isConnected stays false until onConnected has run.
		this.apiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		CookieLogger.verbose(LogTag.S, "GeoFenceManager : onConnected");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		CookieLogger.verbose(LogTag.S, "GeoFenceManager : onConnectionSuspended = " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		CookieLogger.verbose(LogTag.S, "GeoFenceManager : onConnectionFailed = " + result.toString());
	}

	public void addGeofences(List<Geofence> geofences) {
		// When not connected, onAdded(null) runs synchronously, so a null status means no request
		// was sent.
		if (this.apiClient.isConnected()) {
			try {
				GeofencingRequest geofencingRequest = new GeofencingRequest.Builder().addGeofences(geofences).build();

				PendingResult<Status> addResult = LocationServices.GeofencingApi
						.addGeofences(this.apiClient, geofencingRequest, this.pendingIntent);

				// The listener is not called here; the Status, success or failure, reaches it
				// later through addResultCallback.
				addResult.setResultCallback(addResultCallback);

			} catch (SecurityException e) {
				// The geofencing API throws SecurityException when location permission is missing.
				// The listener still gets exactly one onAdded call per addGeofences call, here
				// with null.
				CookieLogger.error(LogTag.U, "GeoFence Add Error");

				this.listener.onAdded(null);
			}
		} else {
			this.listener.onAdded(null);
		}
	}

	/**
	 * Mirrors addGeofences: one onRemoved per call, null when not connected or when permission is
	 * refused.
	 */
	public void removeGeofences(List<String> geofenceIds) {
		if (this.apiClient.isConnected()) {

			try {
				PendingResult<Status> removeResult = LocationServices.GeofencingApi
						.removeGeofences(this.apiClient, geofenceIds);

				// removeResultCallback forwards the final Status to onRemoved once the service
				// answers.
				removeResult.setResultCallback(removeResultCallback);

			} catch (SecurityException e) {
				CookieLogger.error(LogTag.U, "GeoFence Remove Error");

				this.listener.onRemoved(null);
			}
		} else {
			this.listener.onRemoved(null);
		}
	}

	/**
	 * Forwards each add Status to the listener's onAdded; handleResult only adds a level of
	 * indirection.
	 */
	private ResultCallback<Status> addResultCallback = new ResultCallback<Status>() {

		@Override
		public void onResult(Status status) {
			handleResult(status);
		}

		public void handleResult(Status status) {
			GeofenceManager.this.listener.onAdded(status);
		}
	};

	/**
	 * Forwards each removal Status to onRemoved, matching the add path.
	 */
	private ResultCallback<Status> removeResultCallback = new ResultCallback<Status>() {

		@Override
		public void onResult(Status status) {
			handleResult(status);
		}

		public void handleResult(Status status) {
			GeofenceManager.this.listener.onRemoved(status);
		}
	};
}
