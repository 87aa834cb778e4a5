// Stand-in for Maps GoogleMap: keeps the camera, markers, circles and the shown info window instead of drawing them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<Circle> circles = new ArrayList<>();
	private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
	private InfoWindowAdapter infoWindowAdapter;
	private View infoWindow;
	private Marker infoWindowMarker;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(this, options);
		circles.add(circle);
		return circle;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** Info windows are never clicked here, so the listener is not kept. */
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
	}

	/** The markers on the map, oldest first. */
	public List<Marker> getMarkers() {
		return new ArrayList<>(markers);
	}

	/** The circles on the map, oldest first. */
	public List<Circle> getCircles() {
		return new ArrayList<>(circles);
	}

	/** The view of the info window shown now (from the InfoWindowAdapter), or null. */
	public View getInfoWindow() {
		return infoWindow;
	}

	/** Called by Marker.showInfoWindow: asks the adapter for the window, then for its contents. */
	public void showInfoWindow(Marker marker) {
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		infoWindow = view;
		infoWindowMarker = marker;
	}

	/** Called by Marker.remove and Circle.remove. */
	public void remove(Object shape) {
		markers.remove(shape);
		circles.remove(shape);
		if (shape == infoWindowMarker) {
			infoWindow = null;
			infoWindowMarker = null;
		}
	}
}
