/*
 * Drives the silent-zone screen and the geofence transitions service under Robolectric, checking
 * what each step leaves in the cookie database, in the registered geofences, in the link-loss
 * value and in the alarm manager. Setup stores one disconnected cookie and starts the cookie
 * service. Most tests open the screen for that cookie, add a zone at a fixed location fix, and
 * then deliver enter or exit transitions through the PendingIntent the zone was registered with.
 * The `db` and `service` fields set in setUp are shared by the helpers and the tests.
 */
package com.talvovia.icookie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.geofence.GeofenceTransitionsService;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.GeofenceData;
import com.talvovia.icookie.service.CookieService;
import com.talvovia.icookie.service.CookieServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SilentZoneTest extends AppTestBase {

    /**
     * Address of the one cookie every test uses, both as its database key and as the screen's
     * "Extra_Address" extra.
     */
    private static final String MAC = "D0:5F:B8:11:22:33";

    private CookieDatabase db;
    private CookieService service;

    @Before
    public void setUp() {
        // The same database instance the app code writes to, so the assertions read what the
        // screen and the services stored.
        db = CookieDatabase.getInstance(app);
        addCookie(MAC, "iCookie2_zone");
        // The cookie starts disconnected; the exit test depends on this state when it expects a
        // reconnect alarm.
        db.setConnectState(MAC, ConnectionState.DISCONNECTED);

        // Kept so the connected-cookie test can call connectDevice on the running service.
        service = startCookieService();
    }

    private SilentZoneActivity openScreen() {
        Intent intent = new Intent(app, SilentZoneActivity.class).putExtra("Extra_Address", MAC);
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks.
        return Robolectric.buildActivity(SilentZoneActivity.class, intent).setup().get();
    }

    private void addZone(SilentZoneActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.edittext_zone_name)).setText(name);
        // A name of only blanks is refused with a toast and nothing is stored, as the refusal test
        // shows.
        activity.findViewById(R.id.button_add).performClick();
    }

    /** With fine location and a fix here, the screen adds a zone by that name and switches it on. */
    private SilentZoneActivity openScreenAndAddZone(String name) throws Exception {
        // The permission must be granted before the screen opens; with coarse permission only, the
        // zone is stored but left off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // These coordinates become the zone's latitude and longitude, which the first test checks
        // to 1e-9.
        setLastKnownLocation(37.5665, 126.9780);
        SilentZoneActivity activity = openScreen();
        addZone(activity, name);
        // The test waits rather than asserting at once, because both the row and its active flag
        // must be present before anything is read from it.
        waitFor(() -> db.getGeofences(MAC).size() == 1 && db.getGeofences(MAC).get(0).isActive());
        return activity;
    }

    private static boolean isRegistered(String requestId) {
        // Linear scan by request id; returns false when nothing is registered.
        for (Geofence geofence : GeofencingApi.getRegisteredGeofences()) {
            if (geofence.getRequestId().equals(requestId)) {
                return true;
            }
        }
        return false;
    }

    /** Sends a transition the way Play services does: through the PendingIntent the zone was registered with. */
    private void sendTransition(String requestId, int transition) throws Exception {
        // Carries the two extras GeofencingEvent reads: the transition type and a one-element
        // array of geofence ids.
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] {requestId});
        // Clears earlier starts so the next call returns only the service that this send started.
        shadowOf(app).clearStartedServices();
        // The event is passed as fill-in, so its extras are merged into the zone's registered
        // intent.
        GeofencingApi.getPendingIntent(requestId).send(app, 0, event);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceTransitionsService.class.getName(), started.getComponent().getClassName());
        // The started intent is only recorded, not run, so the service is built and given that
        // intent through onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(GeofenceTransitionsService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void zoneAddedEnteredAndRemoved() throws Exception {
        SilentZoneActivity activity = openScreenAndAddZone("Office");
        GeofenceData zone = db.getGeofences(MAC).get(0);
        assertEquals("Office", zone.getZoneName());
        assertEquals(37.5665, zone.getLatitude(), 1e-9);
        assertEquals(126.9780, zone.getLongitude(), 1e-9);
        // Adding the zone also registers it under its stored request id.
        assertTrue(isRegistered(zone.getRequestId()));
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());

        sendTransition(zone.getRequestId(), Geofence.GEOFENCE_TRANSITION_ENTER);
        // The cookie's entered flag (geofence_entered, read back through isShowMapUse).
        waitFor(() -> db.getCookie(MAC).isGeofenceEntered());
        // After an enter, the zone row's enter flag is set as well as the cookie's.
        assertTrue(db.getGeofences(MAC).get(0).isEnterEnabled());

        // Clicking the row opens a confirmation dialog, and its positive button deletes the zone.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so the deletion is complete before the checks.
        ShadowLooper.idleMainLooper();
        // Deleting removes the row and the registration, and clears the cookie's entered flag.
        assertTrue(db.getGeofences(MAC).isEmpty());
        assertFalse(isRegistered(zone.getRequestId()));
        assertFalse(db.getCookie(MAC).isGeofenceEntered());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** A connected cookie: entering a zone silences it (level 0); leaving restores the alarm's level, 0 with the alarm off. */
    @Test
    public void transitionsOfConnectedCookieWriteTheAlarmLevel() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = CookieServiceTest.cookieDevice(MAC, "iCookie2_zone");
        service.connectDevice(MAC, true, 0);
        CookieServiceTest.linkUp(service, device, 0);
        // The link-loss value must be written once on connect before the transitions are sent.
        waitFor(() -> db.getCookie(MAC).isConnected() && CookieServiceTest.linkLoss.getValue() != null);
        openScreenAndAddZone("Home");
        String requestId = db.getGeofences(MAC).get(0).getRequestId();

        // The same enter and exit pair runs twice: first with the alarm on, then with it off.
        for (boolean alarmOn : new boolean[] {true, false}) {
            db.setLinkLossUse(MAC, alarmOn);
            // 9 is a value neither transition writes, so each wait can see when the write
            // happened. Enter writes 0; exit writes 1 when the alarm is on and 0 when it is off.
            CookieServiceTest.linkLoss.setValue(new byte[] {9});
            sendTransition(requestId, Geofence.GEOFENCE_TRANSITION_ENTER);
            waitFor(() -> CookieServiceTest.linkLoss.getValue()[0] == 0);
            CookieServiceTest.linkLoss.setValue(new byte[] {9});
            sendTransition(requestId, Geofence.GEOFENCE_TRANSITION_EXIT);
            waitFor(() -> CookieServiceTest.linkLoss.getValue()[0] != 9);
            assertEquals(alarmOn ? 1 : 0, CookieServiceTest.linkLoss.getValue()[0]); // S5 is level 1
        }
    }

    @Test
    public void zoneRefusedWithoutNameOrLocationAndLeftOffWithoutFinePermission() throws Exception {
        SilentZoneActivity activity = openScreen();

        // Blank names are treated as empty.
        addZone(activity, "  ");
        assertEquals(app.getString(R.string.silentzone_name_empty), ShadowToast.getTextOfLatestToast());

        // Coarse permission and no fix yet: the add is refused with the no-location toast and no
        // row.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        addZone(activity, "Home");
        assertEquals(app.getString(R.string.silentzone_no_location), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getGeofences(MAC).isEmpty());

        // The fix is readable with coarse permission, but geofences need fine: stored, not switched on.
        setLastKnownLocation(37.0, 127.0);
        addZone(activity, "Home");
        // The failure toast appears only after a wait, so the test checks afterwards that the row
        // exists but is not active.
        waitFor(() -> app.getString(R.string.silentzone_register_failed).equals(ShadowToast.getTextOfLatestToast()));
        List<GeofenceData> zones = db.getGeofences(MAC);
        assertEquals(1, zones.size());
        assertFalse(zones.get(0).isActive());
        assertFalse(isRegistered(zones.get(0).getRequestId()));
    }

    @Test
    public void exitWhileDisconnectedSchedulesReconnectAndErrorEventIsIgnored() throws Exception {
        openScreenAndAddZone("Office");
        String requestId = db.getGeofences(MAC).get(0).getRequestId();

        sendTransition(requestId, Geofence.GEOFENCE_TRANSITION_ENTER);
        waitFor(() -> db.getCookie(MAC).isGeofenceEntered());

        // An error event leaves the state as it is.
        Intent error = new Intent(app, GeofenceTransitionsService.class)
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] {requestId});
        // This error intent is started directly rather than through the PendingIntent. It carries
        // error code 1000 together with an exit for the same zone.
        Robolectric.buildService(GeofenceTransitionsService.class, error).create().startCommand(0, 1);
        // Gives any background handling time to finish, so a wrongly applied exit would show in
        // the next check.
        Thread.sleep(300);
        assertTrue(db.getCookie(MAC).isGeofenceEntered());

        // Lower bound for the reconnect alarm's trigger time.
        long before = System.currentTimeMillis();
        sendTransition(requestId, Geofence.GEOFENCE_TRANSITION_EXIT);
        waitFor(() -> !db.getCookie(MAC).isGeofenceEntered());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        Intent reconnect = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CookieUtils.ACTION_COOKIE_ALARM, reconnect.getAction());
        assertEquals(MAC, reconnect.getStringExtra("Extra_Address"));
        // The reconnect is due 5 s after the exit. With before = T and the check at T+200, the
        // trigger must fall between T+5000 and T+5200.
        assertTrue(alarm.triggerAtTime >= before + 5000 && alarm.triggerAtTime <= System.currentTimeMillis() + 5000);
    }
}
