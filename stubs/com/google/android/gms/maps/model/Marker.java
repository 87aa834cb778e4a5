// Stand-in for Maps Marker: a marker on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.title = options.title;
		this.icon = options.icon;
	}

	public void remove() {
		map.remove(this);
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** Null for the default marker image. */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
