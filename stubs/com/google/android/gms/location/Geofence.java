// Stand-in for Play services Geofence: a circular region watched for enter/exit transitions.
package com.google.android.gms.location;

public final class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final long NEVER_EXPIRE = -1L;

	public static final class Builder {
		private String requestId;
		private int transitionTypes;
		private double latitude;
		private double longitude;
		private float radius;
		private long expirationDuration;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			this.expirationDuration = durationMillis;
			return this;
		}

		/**
		 * Builds without checks, unlike the library, whose build throws IllegalArgumentException
		 * when the request id, transition types, region or expiration has not been set.
		 */
		public Geofence build() {
			return new Geofence(this);
		}
	}

	private final String requestId;
	private final int transitionTypes;
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final long expirationDuration;

	private Geofence(Builder builder) {
		requestId = builder.requestId;
		transitionTypes = builder.transitionTypes;
		latitude = builder.latitude;
		longitude = builder.longitude;
		radius = builder.radius;
		expirationDuration = builder.expirationDuration;
	}

	public String getRequestId() {
		return requestId;
	}

	public int getTransitionTypes() {
		return transitionTypes;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public long getExpirationDuration() {
		return expirationDuration;
	}
}
