/*
 * Checks that queued location requests are answered through the service's listeners, each as an
 * onLocationUpdate carrying the request id, the last known fix and a place name from the geocoder.
 * Requests reach the queue in two ways: directly through enqueueRequest, or through the service's
 * disconnect handling, which can also store a GPS history event for the cookie. setUp registers a
 * proxy listener that records the arguments of each update. The tests poll that record with
 * waitFor, because the answers arrive off the test thread. Each test grants the location
 * permission and sets the last fix and PlaceGeocoder.place before it makes the request that should
 * see them.
 */
package com.talvovia.icookie.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.PlaceGeocoder;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.GeofenceEvent;
import com.talvovia.icookie.service.BleEventListener;
import com.talvovia.icookie.service.CookieService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationManager2Test extends AppTestBase {

    private static final String MAC = "D0:5F:B8:10:C0:01";

    private CookieService service;
    /** Each onLocationUpdate the service hands to its listeners: {request id, location, place}. */
    private final List<Object[]> updates = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        service = Robolectric.buildService(CookieService.class).create().get();
        // The dynamic proxy implements the whole BleEventListener interface, so only
        // onLocationUpdate is recorded. Every other callback returns null, which works for methods
        // that return void or an object.
        service.registerCallback((BleEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BleEventListener.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onLocationUpdate": updates.add(args); return null;
                        // Uses System.identityHashCode rather than proxy.hashCode(), which would
                        // be routed back into this same handler and recurse without end; equals
                        // likewise compares by identity.
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "listener";
                        default: return null;
                    }
                }));
    }

    @Test
    public void lastKnownLocationDeliveredToEveryQueuedRequest() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLastKnownLocation(37.5665, 126.9780);
        PlaceGeocoder.place = "대한민국 서울특별시 중구 세종대로 110";

        LocationManager2.getInstance().enqueueRequest("first");
        LocationManager2.getInstance().enqueueRequest("second");
        // Both answers must arrive before checking, and the index checks below expect them in the
        // order the requests were queued.
        waitFor(() -> updates.size() == 2);

        assertEquals("first", updates.get(0)[0]);
        assertEquals("second", updates.get(1)[0]);
        for (Object[] update : updates) {
            Location location = (Location) update[1];
            // The 1e-9 tolerance means the coordinates must come back as they were set, with no
            // rounding by the geocoder path.
            assertEquals(37.5665, location.getLatitude(), 1e-9);
            assertEquals(126.9780, location.getLongitude(), 1e-9);
            // The place name without its country.
            assertEquals("서울특별시 중구 세종대로 110", update[2]);
        }
    }

    @Test
    public void disconnectWithCallAppStoresDisconnectEventAtThatPlace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLastKnownLocation(35.1796, 129.0756);
        PlaceGeocoder.place = "Busan";
        addCookie(MAC, "iCookie2_loc");
        // The GPS history is read from the same database instance the service writes to.
        CookieDatabase db = CookieDatabase.getInstance(app);

        // The GATT client reports the drop of a connected cookie.
        service.onDisconnected(MAC, 0);
        // The event is written asynchronously, so the test waits for exactly one history row
        // rather than reading at once.
        waitFor(() -> db.getGpsHistory(MAC).size() == 1);

        GeofenceEvent event = db.getGpsHistory(MAC).get(0);
        assertEquals(GeofenceEvent.Transition.DISCONNECT, event.getTransition());
        assertEquals(35.1796, event.getLatitude(), 1e-9);
        assertEquals(129.0756, event.getLongitude(), 1e-9);
        assertEquals("Busan", event.getAddress());
        // The update is keyed by the cookie's address, so a disconnect queues its location request
        // under the MAC.
        assertEquals(MAC, updates.get(0)[0]);
    }

    @Test
    public void noLocationOrCallAppOffStoresNothing() throws Exception {
        CookieDatabase db = CookieDatabase.getInstance(app);
        // A second cookie whose location use is turned off below, to check that its disconnect
        // asks for nothing.
        String callAppOff = "D0:5F:B8:10:C0:02";
        addCookie(MAC, "iCookie2_loc");
        addCookie(callAppOff, "iCookie2_loc2");
        // The location switch of the cookie's info screen.
        db.setLocationUse(callAppOff, false);
        // Permission is granted but no last location is set yet, so the first disconnect finds no
        // fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // No fix yet: the request is answered at once with no location, and no event is stored.
        service.onDisconnected(MAC, 0);
        waitFor(() -> updates.size() == 1);
        assertNull(updates.get(0)[1]);
        // With no fix the place comes back as an empty string, not null.
        assertEquals("", updates.get(0)[2]);
        assertTrue(db.getGpsHistory(MAC).isEmpty());

        // With call-app off no location is asked for.
        setLastKnownLocation(37.0, 127.0);
        service.onDisconnected(callAppOff, 0);
        // A check that nothing happens has no condition to wait for, so the test sleeps to let
        // background work run and then drains the main looper; any request would show up as a
        // second update.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // Still only the update from the first disconnect.
        assertEquals(1, updates.size());
        assertTrue(db.getGpsHistory(callAppOff).isEmpty());
    }

    /** A geocoder whose one match has no address line. */
    @Implements(Geocoder.class)
    public static class LinelessGeocoder {
        /**
         * Reporting the geocoder as present makes the code take the geocoding path rather than
         * skip it.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // A fresh Address has no address lines, so the code must handle a match that has
            // nothing to join into a place name.
            return Collections.singletonList(new Address(Locale.getDefault()));
        }
    }

    @Test
    @Config(shadows = LinelessGeocoder.class)
    public void matchWithoutAddressLineAnswersWithAnEmptyPlace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLastKnownLocation(37.5665, 126.9780);
        LocationManager2.getInstance().enqueueRequest("first");
        waitFor(() -> updates.size() == 1);
        // The location still arrives in full even though the place lookup yields nothing usable.
        assertEquals(37.5665, ((Location) updates.get(0)[1]).getLatitude(), 1e-9);
        assertEquals("", updates.get(0)[2]);
    }
}
