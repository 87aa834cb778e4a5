/*
 * Shows a cookie's past GPS events on a map, with a sliding list of events that the user toggles
 * and picks from. The cookie address comes from the intent. Its history from CookieDatabase fills
 * the list, and the first entry is drawn once the map is ready. With no history, a location
 * request is queued and the first matching fix centres the map. Because the map arrives
 * asynchronously, `selectedHistory` and `pendingFix` hold what arrives earlier, and onMapReady
 * replays them. Connection callbacks check a cookie list that is loaded when the service binds,
 * and show an alert only when a cookie's cached state actually changes.
 */
package com.talvovia.icookie.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.LocationManager2;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.fragment.LocationHost;
import com.talvovia.icookie.fragment.LocationListFragment;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.GeofenceEvent;
import com.talvovia.icookie.widget.SlidingPanelController;

import java.util.ArrayList;

public class LocationInfoActivity extends ServiceAlertActivity implements OnMapReadyCallback,
        LocationHost {

    private LocationListFragment historyFragment;
    private SlidingPanelController sheetController;
    private FrameLayout frameLayout;
    /**
     * Tracks the list's state for toggleLocationList. It is only changed through expandSheet and
     * collapseSheet.
     */
    private boolean sheetExpanded;
    private GoogleMap map;
    private UiSettings uiSettings;
    private Marker marker;
    private Circle circle;
    private GeofenceEvent selectedHistory;
    /**
     * True only while waiting for the first fix after an empty history. Once cleared, later
     * location updates no longer move the camera.
     */
    private boolean pendingCameraMove;
    private Location pendingFix;
    private String address;
    /**
     * Null until onServiceBound runs. findCookie iterates it, so connection callbacks depend on
     * the service being bound first.
     */
    private ArrayList<CookieDevice> cookies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_info);
        getActionBar().setTitle(R.string.past_history);

        // The sheet is set up before the history is loaded, because setLocations and setLocation
        // below use `historyFragment`.
        initAlertViews();
        setupSheet();
        initMap();

        Intent fromIntent = getIntent();
        address = fromIntent.getStringExtra("Extra_Address");
        CookieDatabase db = CookieDatabase.getInstance(this);
        ArrayList<GeofenceEvent> locations = db.getGpsHistory(address);
        historyFragment.setLocations(locations);

        if (locations.size() > 0) {
            // The map is not ready yet here, so this only records the first entry and collapses
            // the sheet.
            setLocation(locations.get(0));
        } else {
            pendingCameraMove = true;
            LocationManager2.getInstance().enqueueRequest(address);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the sliding panel controller reports false, the touch is dropped entirely and never
        // reaches the views.
        if (sheetController != null && !sheetController.onTouchEvent(ev)) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void setupSheet() {
        frameLayout = (FrameLayout) findViewById(R.id.frame_listview);

        historyFragment = new LocationListFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.frame_listview, historyFragment);
        // Allows the commit even if state was already saved, so the list fragment is always
        // attached during creation.
        transaction.commitAllowingStateLoss();

        sheetController = new SlidingPanelController(this, frameLayout);
        sheetController.open(false);
    }

    private void expandSheet() {
        if (historyFragment != null) {
            sheetExpanded = true;
            sheetController.open(true);
        }
    }

    private void collapseSheet() {
        if (historyFragment != null) {
            sheetExpanded = false;
            sheetController.close(false);
        }
    }

    @Override
    public boolean toggleLocationList() {
        if (sheetExpanded) {
            collapseSheet();
        } else {
            expandSheet();
        }
        // Returns the new state, for example true right after expanding a collapsed list.
        return sheetExpanded;
    }

    @Override
    public void setLocation(GeofenceEvent location) {
        // Until the map is ready this only records the selection, which onMapReady draws.
        selectedHistory = location;
        if (map != null) {
            showLocation(location);
        }
        collapseSheet();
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

        // Draws whichever event was selected before the map existed. A null selection draws
        // nothing.
        showLocation(selectedHistory);
        if (pendingFix != null) {
            onLocationUpdate(address, pendingFix, null);
        }
    }

    @Override
    public void onLocationUpdate(String requestId, Location location, String placeName) {
        // Only the first update for this screen's cookie after an empty history moves the camera;
        // one that comes before the map is ready is kept for onMapReady. Later updates leave it
        // alone.
        // LocationManager2 answers with a null location when it has no fix or no permission.
        if (pendingCameraMove && location != null && this.address.equals(requestId)) {
            if (map == null) {
                pendingFix = location;
                return;
            }
            // Cleared before moving so that the replayed `pendingFix` and any later updates leave
            // the camera where the user puts it.
            pendingCameraMove = false;
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(15.5f)
                    .build();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
            map.moveCamera(update);
        }
    }

    @Override
    protected void onServiceBound() {
        CookieDatabase db = CookieDatabase.getInstance(this);
        cookies = db.getAllCookies();
    }

    @Override
    public void onConnected(String address, String name) {
        CookieDevice target = findCookie(address);
        // The cached state is updated with the alert, so a repeated connect or disconnect for the
        // same cookie does not alert twice.
        if (target != null && target.getAddress().equals(address) && !target.isConnected()) {
            target.setState(ConnectionState.CONNECTED);
            String message = getString(R.string.alert_connected, target.getNickname());
            showAlert(address, true, message, R.drawable.icookie_top2);
        }
    }

    @Override
    public void onDisconnected(String address, int reason) {
        CookieDevice target = findCookie(address);
        if (target != null && target.getAddress().equals(address) && target.isConnected()) {
            target.setState(ConnectionState.DISCONNECTED);
            String message = getString(R.string.alert_disconnected, target.getNickname());
            showAlert(address, false, message, R.drawable.icookie_top1);
        }
    }

    @Override
    public void onImmediateAlertChange(String address) {
        CookieDevice cookie = findCookie(address);
        // Only connected cookies raise this alert. The cached state is left unchanged.
        if (cookie != null && cookie.getAddress().equals(address) && cookie.isConnected()) {
            String message = getString(R.string.alert_call_app, cookie.getNickname());
            showAlert(address, true, message, R.drawable.icookie_top3);
        }
    }

    @Override
    public void onTxPower(String deviceAddress, int txPower) {

    }

    private CookieDevice findCookie(String address) {
        for (CookieDevice cookie : cookies) {
            if (cookie.getAddress().equals(address)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Supplies a fully custom info window for one event. getInfoContents returns null because
     * getInfoWindow already returns the whole view.
     */
    private class HistoryInfoWindow implements GoogleMap.InfoWindowAdapter {

        private GeofenceEvent location;
        /**
         * Inflated once per adapter and refilled on each getInfoWindow call.
         */
        private final View infoView;

        HistoryInfoWindow(GeofenceEvent location) {
            this.location = location;
            this.infoView = getLayoutInflater().inflate(R.layout.view_location_marker, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            fillInfoWindow(marker, infoView);
            return infoView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void fillInfoWindow(Marker marker, View infoView) {
            TextView textviewTitle = (TextView) infoView.findViewById(R.id.textview_title);
            TextView textviewTime = (TextView) infoView.findViewById(R.id.textview_time);
            TextView textviewState = (TextView) infoView.findViewById(R.id.textview_state);

            String title = location.getAddress();
            // A null or empty address hides the title line instead of showing a blank one.
            if (title != null && title.length() > 0) {
                textviewTitle.setVisibility(View.VISIBLE);
                textviewTitle.setText(title);
            } else {
                textviewTitle.setVisibility(View.GONE);
            }
            String formattedTimestamp = CookieUtils.formatTimestamp(LocationInfoActivity.this,
                    location.getTime());
            textviewTime.setText(formattedTimestamp);
            // Disconnect events show the connection-lost text and every other transition shows the
            // find text, each with its own fixed text color.
            if (location.getTransition() == GeofenceEvent.Transition.DISCONNECT) {
                textviewState.setText(R.string.connection_lost);
                textviewState.setTextColor(0xFFFF5050);
            } else {
                textviewState.setText(R.string.find);
                textviewState.setTextColor(0xFF34B1DF);
            }
        }
    }

    private void initMap() {
        // `map` is still null on the first call, so this requests the map, and onMapReady is
        // called later with it.
        if (map == null) {
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(
                    R.id.history_map);
            mapFragment.getMapAsync(this);
        }
    }

    private void showLocation(GeofenceEvent location) {
        if (location != null) {
            // Only one marker and circle are kept, so the previous event's shapes are removed
            // before drawing the new one.
            if (marker != null) {
                marker.remove();
            }
            if (circle != null) {
                circle.remove();
            }
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder().target(position)
                    .zoom(15.5f).build();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
            map.moveCamera(update);
            marker = map.addMarker(new MarkerOptions().position(position).title(
                    location.getAddress()));
            // The circle radius is 0.1 * 1000 = 100 meters around the event, with no outline.
            circle = map.addCircle(new CircleOptions().center(position).strokeWidth(0)
                    .radius(0.1 * 1000).fillColor(0x330000FF));
            // A new adapter bound to this event replaces the old one, so the info window always
            // describes the current marker.
            map.setInfoWindowAdapter(new HistoryInfoWindow(location));
            map.setOnInfoWindowClickListener(null);
            marker.showInfoWindow();
        }
    }
}
