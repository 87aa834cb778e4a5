/*
 * Tests the location history screen of one cookie. Setup starts the service and stores a
 * disconnected cookie. Each test writes GPS records with record, opens the screen and takes the
 * GoogleMap through getMapAsync, then compares markers, circle, camera and info window with the
 * list and with location fixes sent to the service or the screen. The camera is expected to follow
 * only the first fix for this cookie, and fixes for other addresses are ignored. A touch test
 * checks the sliding list panel.
 */
package com.talvovia.icookie.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.LocationManager2;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.GeofenceEvent;
import com.talvovia.icookie.service.CookieService;
import com.talvovia.icookie.widget.SlidingPanelController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Job 12: location history of a cookie on the map and in the list. */
public class LocationInfoTest extends AppTestBase {

    private static final String MAC = "00:11:22:33:44:88";

    private CookieService service;
    private LocationInfoActivity activity;
    private GoogleMap map;

    @Before
    public void storeCookie() {
        service = startCookieService();
        CookieDevice cookie = new CookieDevice(MAC, "iCookie2_4488", null);
        cookie.setState(ConnectionState.DISCONNECTED);
        CookieDatabase.getInstance(app).insertCookie(cookie);
    }

    private void record(String place, String transition, double lat, double lng, long secondsAgo) {
        // Timestamps use the same CookieUtils format as the database, secondsAgo seconds before
        // now.
        long time = Long.parseLong(CookieUtils.timestampFormat.format(new Date(System.currentTimeMillis() - secondsAgo * 1000)));
        CookieDatabase.getInstance(app).insertGpsRecord(new GeofenceEvent(MAC, place, transition, lat, lng, time));
    }

    private void open() {
        activity = Robolectric.buildActivity(LocationInfoActivity.class,
                new Intent(app, LocationInfoActivity.class).putExtra("Extra_Address", MAC)).setup().get();
        // The looper is idled twice, once for work posted after setup and once so the getMapAsync
        // callback fills map.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.history_map);
        mapFragment.getMapAsync(googleMap -> map = googleMap);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The map must show only the chosen entry: one marker, one 100 m circle, the camera centred on
     * it and the place as the info window title.
     */
    private void assertShown(String place, double lat, double lng) {
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(lat, marker.getPosition().latitude, 1e-9);
        assertEquals(lng, marker.getPosition().longitude, 1e-9);
        assertEquals(1, map.getCircles().size());
        assertEquals(100, map.getCircles().get(0).getRadius(), 1e-9);
        assertEquals(lat, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(lng, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(place, ((TextView) map.getInfoWindow().findViewById(R.id.textview_title)).getText().toString());
    }

    @Test
    public void historyIsListedAndTappingAnEntryMovesTheMap() {
        // Recorded 3000, 2000 and 1000 s ago, so the list shows them in reverse order and Main
        // Street 1 is the newest.
        record("Station Road 3", "DISCONNECT", 37.55, 126.97, 3000);
        record("Park Lane 2", "FOUND", 37.56, 126.98, 2000);
        record("Main Street 1", "CONNECT", 37.57, 126.99, 1000);
        open();

        // newest first, and the newest on the map
        ListView list = (ListView) activity.findViewById(R.id.listview_location);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Main Street 1", ((TextView) row.findViewById(R.id.textview_title)).getText().toString());
        row = list.getAdapter().getView(2, null, list);
        // The oldest row is the DISCONNECT event, shown as connection_lost.
        assertEquals(activity.getString(R.string.connection_lost),
                ((TextView) row.findViewById(R.id.textview_state)).getText().toString());
        assertShown("Main Street 1", 37.57, 126.99);

        // Tapping row 2 moves the single marker, circle and camera to that entry.
        list.performItemClick(row, 2, 2);
        assertShown("Station Road 3", 37.55, 126.97);
        assertEquals(activity.getString(R.string.connection_lost),
                ((TextView) map.getInfoWindow().findViewById(R.id.textview_state)).getText().toString());
    }

    @Test
    public void withoutHistoryTheCameraGoesToTheFirstFixOnly() throws Exception {
        open();
        assertEquals(0, map.getMarkers().size());
        // a lookup without permission or fix is answered with no location: the screen waits on
        service.onLocationUpdate(MAC, null, "");
        // A null location leaves the camera at latitude 0.
        assertEquals(0, map.getCameraPosition().target.latitude, 0);
        // a cookie that is not ours (a lost one probed by the cookienet search) comes and goes unseen
        service.onConnected("AA:BB:CC:DD:EE:01", "");
        service.onDisconnected("AA:BB:CC:DD:EE:01", 1004);

        // Permission, an enabled GPS provider and a last known fix let the enqueued request
        // deliver 37.4, 127.1. The camera goes there.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.4);
        fix.setLongitude(127.1);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // any fix delivered to the service listeners, here the one asked for when the cookie drops
        LocationManager2.getInstance().enqueueRequest(MAC);
        waitFor(() -> map.getCameraPosition().target.latitude == 37.4);
        assertEquals(127.1, map.getCameraPosition().target.longitude, 1e-9);

        // a later fix leaves the camera where it is
        fix.setLatitude(36.0);
        fix.setTime(System.currentTimeMillis() + 1000);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        LocationManager2.getInstance().enqueueRequest(MAC);
        // The second fix is stored, making two history rows, but the camera stays at the first
        // fix.
        waitFor(() -> CookieDatabase.getInstance(app).getGpsHistory(MAC).size() == 2);
        assertEquals(37.4, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void onlyThisCookiesFixMovesTheCameraAlsoBeforeTheMapIsReady() {
        ActivityController<LocationInfoActivity> controller = Robolectric.buildActivity(LocationInfoActivity.class,
                new Intent(app, LocationInfoActivity.class).putExtra("Extra_Address", MAC)).create();
        LocationInfoActivity screen = controller.get();
        // the map is not handed out yet: this cookie's fix, then one for the cookienet search
        screen.onLocationUpdate(MAC, fix(37.4, 127.1), "Main Street 1");
        screen.onLocationUpdate("CookienetLocation", fix(35.1, 129.0), "");
        controller.start().resume();
        GoogleMap[] ready = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.history_map)).getMapAsync(m -> ready[0] = m);
        ShadowLooper.idleMainLooper();
        assertEquals(37.4, ready[0].getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void aCancelledHeaderDragLeavesLaterTouchesToTheScreen() {
        open();
        SlidingPanelController sheet = ReflectionHelpers.getField(activity, "sheetController");
        View panel = activity.findViewById(R.id.frame_listview);
        // The status bar height is added to the panel's top to turn it into a raw touch position.
        // The extra 5 px puts the touch just inside the header.
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        float header = panel.getTop() + statusBar + 5;
        // A down on the header gets false. The test then drags 30 px up and cancels.
        assertEquals(false, sheet.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, header, 0)));
        sheet.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, header - 30, 0));
        sheet.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 10, header - 30, 0));
        // After the cancel, a fresh down at y 1 is expected to return true.
        assertEquals(true, sheet.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 10, 1, 0)));
    }

    /**
     * Builds a GPS fix with only a position, for calls made directly on the screen.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }
}
