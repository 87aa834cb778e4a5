/*
 * Drives a cookie's page in MainActivity against a running ApiServer and CookieService. Each test
 * stores a disconnected cookie with chosen connect and disconnect stamps, and sometimes a lost
 * place. It then starts the activity and steps the main looper until the page is built. Assertions
 * then click the page's buttons and read the started intents, the stored settings, the map's
 * marker and circle, and the quick tip's type. All stamps are set relative to now, so how long ago
 * the link dropped, and how long it had lasted, decides which quick tip the page shows.
 */
package com.talvovia.icookie.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.activity.CameraActivity;
import com.talvovia.icookie.activity.CookieConnectActivity;
import com.talvovia.icookie.activity.CookieInfoActivity;
import com.talvovia.icookie.activity.IntroActivity;
import com.talvovia.icookie.activity.LocationInfoActivity;
import com.talvovia.icookie.activity.MainActivity;
import com.talvovia.icookie.activity.SilentZoneActivity;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.model.GeofenceEvent;
import com.talvovia.icookie.service.CookieService;
import com.talvovia.icookie.widget.QuickTipView;
import com.talvovia.icookie.widget.QuickTipView.QuickTipType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import server.ApiServer;

/** Job 9: a cookie's page in MainActivity (state, signal and location views). */
public class CookiePageTest extends AppTestBase {

    private static final String MAC = "00:11:22:33:44:55";
    /** A user-set name with a space, a slash and a question mark, which the request paths carry. */
    private static final String NAME = "iCookie2_44 55/a?";

    private CookieService service;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void bindService() throws Exception {
        // ApiServer.accounts and ApiServer.lost are static, so they are cleared here to keep
        // reports and accounts from one test out of the next.
        startServer();
        ApiServer.accounts.clear();
        ApiServer.lost.clear();
        // The page binds to this service; tests later call onRssi on it to feed the page a
        // reading.
        service = startCookieService();
    }

    /** The yyyyMMddHHmmss digits the app stores, for the given seconds before now. */
    private static long stamp(long secondsAgo) {
        // Subtracts the seconds, in milliseconds, from now and formats the result as 14 digits.
        // The digits run from year to second, so a larger number is always a later time: stamp(60)
        // is one minute before stamp(0).
        return Long.parseLong(CookieUtils.timestampFormat.format(new Date(System.currentTimeMillis() - secondsAgo * 1000)));
    }

    /** A registered cookie that lost its link disconnectedAgo seconds ago after a day connected. */
    private void storeLostCookie(long disconnectedAgo) {
        // NAME is stored as the device name, and the request paths carry it in the server tests
        // below.
        CookieDevice cookie = new CookieDevice(MAC, NAME, null);
        cookie.setState(ConnectionState.DISCONNECTED);
        // The connect time is a day (86400 s) before the disconnect: for disconnectedAgo 60 it is
        // 86460 s ago, so the link counts as a long one, not a drop just after connecting.
        cookie.setConnectTime(stamp(disconnectedAgo + 86400));
        CookieDatabase db = CookieDatabase.getInstance(app);
        db.insertCookie(cookie);
        // The disconnect time is written after the insert, through setDisconnectTime.
        db.setDisconnectTime(MAC, stamp(disconnectedAgo));
    }

    private void recordLostPlace(long secondsAgo) {
        // The same coordinates are expected on the map marker and in the lost report sent to the
        // server.
        CookieDatabase.getInstance(app).insertGpsRecord(
                new GeofenceEvent(MAC, "Main Street 1", "DISCONNECT", 37.5665, 126.978, stamp(secondsAgo)));
    }

    private void startMain() throws Exception {
        // setup() runs the activity through create, start and resume before the looper is stepped.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // service connection, pager layout, page fragments, then the 400 ms refresh
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        // the screen asks the service for the cookie's state; with no link it is stored as UNKNOWN
        waitFor(() -> CookieDatabase.getInstance(app).getCookie(MAC).getState() == ConnectionState.UNKNOWN);
    }

    private CookieFrameFragment page() {
        // Searches the activity's fragments for the cookie page and fails the test if there is
        // none.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof CookieFrameFragment) {
                return (CookieFrameFragment) f;
            }
        }
        throw new AssertionError("no cookie page");
    }

    private QuickTipView tip() {
        return (QuickTipView) main.findViewById(R.id.quicktipview);
    }

    private Intent clickAndGetStarted(int id) {
        main.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // exactly once and in order.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void buttonsOpenTheirScreensAlarmToggleStoresAndRssiLightsBars() throws Exception {
        storeLostCookie(60);
        startMain();

        // Each per-cookie screen must receive the cookie's MAC as Extra_Address; the camera is
        // checked only for its screen class.
        Intent settings = clickAndGetStarted(R.id.button_setting);
        assertEquals(CookieInfoActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(MAC, settings.getStringExtra("Extra_Address"));
        assertEquals(CameraActivity.class.getName(), clickAndGetStarted(R.id.button_cookiecam).getComponent().getClassName());
        Intent silent = clickAndGetStarted(R.id.button_silentzone);
        assertEquals(SilentZoneActivity.class.getName(), silent.getComponent().getClassName());
        assertEquals(MAC, silent.getStringExtra("Extra_Address"));
        Intent location = clickAndGetStarted(R.id.button_location);
        assertEquals(LocationInfoActivity.class.getName(), location.getComponent().getClassName());
        assertEquals(MAC, location.getStringExtra("Extra_Address"));

        // alarm toggle: stored, and the state line says so
        main.findViewById(R.id.button_alarm_off).performClick();
        assertFalse(CookieDatabase.getInstance(app).getCookie(MAC).isCookieAlarmOn());
        assertEquals(main.getString(R.string.no_alarm), ((TextView) main.findViewById(R.id.textview_state)).getText().toString());

        // an RSSI reading from the service lights the bars up to its level
        service.onRssi(MAC, -50);
        ShadowLooper.idleMainLooper();
        int[] bars = {R.id.view_signal_1, R.id.view_signal_2, R.id.view_signal_3, R.id.view_signal_4, R.id.view_signal_5};
        for (int i = 0; i < bars.length; i++) {
            // A reading of -50 lights bars 0 to 3 and leaves the fifth dark: i <= 3 gives VISIBLE
            // for four bars and INVISIBLE for index 4.
            assertEquals("bar " + i, i <= 3 ? View.VISIBLE : View.INVISIBLE, main.findViewById(bars[i]).getVisibility());
        }
    }

    @Test
    public void lostCookieShowsItsPlaceAsMarkerWithCircle() throws Exception {
        storeLostCookie(600);
        // The lost place is recorded 300 s ago, after the disconnect 600 s ago.
        recordLostPlace(300);
        startMain();

        // map mode: the call button opens the location view
        main.findViewById(R.id.button_call).performClick();
        // 600 ms lets the fragment transition to the location view finish before its visibility is
        // checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Fragment locationFragment = page().getChildFragmentManager().findFragmentById(R.id.layout_location);
        assertTrue(locationFragment.isVisible());
        MapFragment mapFragment = (MapFragment) locationFragment.getChildFragmentManager().findFragmentById(R.id.layout_map);
        final GoogleMap[] map = new GoogleMap[1];
        // The callback writes into a one-slot array because a lambda cannot assign a local
        // variable; idling the looper below runs that callback.
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        ShadowLooper.idleMainLooper();

        assertEquals(1, map[0].getMarkers().size());
        Marker marker = map[0].getMarkers().get(0);
        assertEquals(37.5665, marker.getPosition().latitude, 1e-9);
        assertEquals(126.978, marker.getPosition().longitude, 1e-9);
        assertEquals(1, map[0].getCircles().size());
        Circle circle = map[0].getCircles().get(0);
        // The circle has radius 100 and is centred on the marker, and the camera is aimed at the
        // same place.
        assertEquals(100, circle.getRadius(), 0);
        assertEquals(marker.getPosition().latitude, circle.getCenter().latitude, 0);
        assertEquals(37.5665, map[0].getCameraPosition().target.latitude, 1e-9);

        // the close button goes back to the state view
        main.findViewById(R.id.button_close_location).performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(locationFragment.isVisible());

        // the screen is recreated, as on rotation: the page the system restores gives way to a
        // working one
        controller.recreate();
        main = controller.get();
        // The same four 300 ms steps as startMain, so the recreated page is built before it is
        // clicked.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        main.findViewById(R.id.button_call).performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The location view of the page found after recreation shows, so the restored page handles
        // the click.
        assertTrue(page().getChildFragmentManager().findFragmentById(R.id.layout_location).isVisible());
    }

    @Test
    public void quickTipReportsLostAndCancelsOnTheServer() throws Exception {
        String email = "owner@example.com", password = "secret1";
        // The account is registered on the server and stored locally with the same credentials, so
        // the page has an owner to report as.
        assertTrue(new ApiClient(app).register(email, password).isSuccess());
        CookieDatabase.getInstance(app).insertUser(new CookieInfo(email, "Owner", password, null));
        // five hours after the link was lost the cookie is still to be reported, not registered again
        storeLostCookie(5 * 3600);
        // The place is recorded one minute after the link was lost.
        recordLostPlace(5 * 3600 - 60);
        startMain();
        assertEquals(QuickTipType.PUTLOSTCOOKIE, tip().getQuickTipType());

        // The first action sends the report: the tip turns to its cancel form, and the server
        // holds an entry under the cookie's name with owner, cookie id and latitude.
        tip().findViewById(R.id.button_action).performClick();
        waitFor(() -> tip().getQuickTipType() == QuickTipType.DELETELOSTCOOKIE);
        ApiServer.Lost lost = ApiServer.lost.get(NAME);
        assertNotNull(lost);
        assertEquals(email, lost.owner);
        assertEquals(MAC, lost.cid);
        assertEquals(37.5665, lost.lat, 1e-9);
        // isNetAsk records locally that a report is open on the server.
        assertTrue(CookieDatabase.getInstance(app).getCookie(MAC).isNetAsk());

        // The same button now cancels the report: the server entry is removed, the flag is cleared
        // and the tip returns to the report form.
        tip().findViewById(R.id.button_action).performClick();
        waitFor(() -> tip().getQuickTipType() == QuickTipType.PUTLOSTCOOKIE);
        assertNull(ApiServer.lost.get(NAME));
        assertFalse(CookieDatabase.getInstance(app).getCookie(MAC).isNetAsk());
    }

    @Test
    public void quickTipFollowsTheDisconnectAndNeedsAnAccountToReport() throws Exception {
        // No user is stored in this test, so reporting has no account to use.
        storeLostCookie(60);
        startMain();
        // no account: reporting leads to the intro screen
        assertEquals(QuickTipType.PUTLOSTCOOKIE, tip().getQuickTipType());
        tip().findViewById(R.id.button_action).performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        CookieDatabase db = CookieDatabase.getInstance(app);
        // lost more than 12 hours ago: connect again
        db.setDisconnectTime(MAC, stamp(13 * 3600));
        // refreshCookie re-reads the stored stamps, so the tip is re-chosen without restarting the
        // activity.
        page().refreshCookie();
        assertEquals(QuickTipType.ERROR_DEVICE, tip().getQuickTipType());
        // its action opens the connect screen with the cookie in ERROR; coming back without success undoes that
        tip().findViewById(R.id.button_action).performClick();
        assertEquals(ConnectionState.ERROR, db.getCookie(MAC).getState());
        Intent connect = shadowOf(main).getNextStartedActivity();
        assertEquals(CookieConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals(MAC, connect.getStringExtra("Extra_Address"));
        // Returns RESULT_CANCELED for the connect intent, as if the user came back without
        // connecting.
        shadowOf(main).receiveResult(connect, Activity.RESULT_CANCELED, null);
        assertEquals(ConnectionState.DISCONNECTED, db.getCookie(MAC).getState());
        // dropped within 10 s of connecting: the cookie itself is in error
        db.setConnectTime(MAC, stamp(65));
        db.setDisconnectTime(MAC, stamp(60));
        page().refreshCookie();
        assertEquals(QuickTipType.ERROR_COOKIE, tip().getQuickTipType());
    }
}
