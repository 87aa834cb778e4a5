// Stand-in for Play services GeofencingRequest: the geofences of one add call.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {

	public static final class Builder {
		private final List<Geofence> geofences = new ArrayList<>();

		public Builder addGeofences(List<Geofence> geofences) {
			this.geofences.addAll(geofences);
			return this;
		}

		public GeofencingRequest build() {
			return new GeofencingRequest(geofences);
		}
	}

	private final List<Geofence> geofences;

	private GeofencingRequest(List<Geofence> geofences) {
		this.geofences = geofences;
	}

	public List<Geofence> getGeofences() {
		return geofences;
	}
}
