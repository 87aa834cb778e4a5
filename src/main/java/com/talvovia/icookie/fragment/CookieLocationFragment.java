package com.talvovia.icookie.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talvovia.icookie.R;
import com.talvovia.icookie.model.GeofenceEvent;

/**
 * Shows one cookie's position on a child MapFragment as a magenta marker with a 100 m circle
 * around it.
 */
public class CookieLocationFragment extends Fragment implements OnMapReadyCallback {

	private Button closeButton;
	private MapFragment mapFragment;

	private GoogleMap map;
	private UiSettings uiSettings;

	private Marker marker;
	private Circle circle;

	private CookieFrameHost listener;

	private GeofenceEvent location;

	public static CookieLocationFragment newInstance(CookieFrameHost listener) {
		CookieLocationFragment fragment = new CookieLocationFragment();
		fragment.listener = listener;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent is the listener, also when the system recreates this fragment.
		listener = (CookieFrameHost) getParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_cookie_location, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		closeButton = (Button) getView().findViewById(R.id.button_close_location);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.toggleLocationView();
			}
		});

		// mapFragment only exists from here on, so showLocation must not be called before
		// onActivityCreated. A recreated fragment gets its map back from the child manager.
		mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.layout_map);
		if (mapFragment == null) {
			mapFragment = MapFragment.newInstance();
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.layout_map, mapFragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		uiSettings = map.getUiSettings();

		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setCompassEnabled(true);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomGesturesEnabled(true);
		uiSettings.setTiltGesturesEnabled(true);
		uiSettings.setRotateGesturesEnabled(true);

		showLocation(location);
	}

	public void showLocation(GeofenceEvent location)
	{
		// Until the map is ready, the latest location is kept and onMapReady draws it. Each call
		// made before then requests the map again.
		if (map == null)
		{
			// Map not ready yet: remember the location and show it once onMapReady is called
			mapFragment.getMapAsync(this);
			this.location = location;
		}
		else
		{
			// Only one cookie is shown at a time, so the previous marker and circle are removed
			// first.
			if (marker != null) marker.remove();
			if (circle != null) circle.remove();

			// The location must be non-null here, including the one stored for onMapReady.
			LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
			CameraPosition cameraPosition = new CameraPosition.Builder()
			        .target(center)
			        .zoom(15.5f)
			        .build();
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			marker = map.addMarker(new MarkerOptions()
	        .position(center)
	        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA)));
			// The radius is in metres. The fill 0x330000FF is ARGB: alpha 0x33 (about 20%) over
			// pure blue.
			circle = map.addCircle(new CircleOptions()
				.center(center)
				.strokeWidth(0)
				.radius(100)
				.fillColor(0x330000FF));
		}
	}

	public void setScrollEnabled(boolean enabled)
	{
		// uiSettings is set together with map, so it is non-null here. Calls made before the map
		// is ready have no effect.
		if (map != null)
			uiSettings.setScrollGesturesEnabled(enabled);
	}
}
