// Stand-in for Maps Circle: a circle on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {

	private final GoogleMap map;
	private final LatLng center;
	private final double radius;
	private final float strokeWidth;
	private final int fillColor;

	public Circle(GoogleMap map, CircleOptions options) {
		this.map = map;
		this.center = options.center;
		this.radius = options.radius;
		this.strokeWidth = options.strokeWidth;
		this.fillColor = options.fillColor;
	}

	public void remove() {
		map.remove(this);
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getFillColor() {
		return fillColor;
	}
}
