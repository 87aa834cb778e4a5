// Stand-in for Maps CircleOptions: how a circle is made (radius in metres, colours ARGB).
package com.google.android.gms.maps.model;

public final class CircleOptions {

	LatLng center;
	double radius;
	float strokeWidth = 10;
	int fillColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}

	public CircleOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}
}
