/*
 * Receives a Status, or null when no request was sent.
 */
package com.talvovia.icookie.geofence;

import com.google.android.gms.common.api.Status;

public interface GeofenceOperationListener {

	void onAdded(Status status);

	void onRemoved(Status status);
}
