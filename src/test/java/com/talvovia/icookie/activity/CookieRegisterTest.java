/*
 * Walks CookieRegisterActivity through its steps against a running service with Robolectric's
 * Bluetooth shadows. Setup enables the adapter, stores one already registered cookie and waits for
 * the activity to hold the service. The helpers click a step, start the LE scan, feed
 * advertisements into its single callback and let the 10 s scan window run out. The tests then
 * check which cookie gets a GATT connection, what is stored and which step or screen follows.
 */
package com.talvovia.icookie.activity;

import static com.talvovia.icookie.service.CookieServiceTest.cookieDevice;
import static com.talvovia.icookie.service.CookieServiceTest.linkUp;
import static com.talvovia.icookie.service.CookieServiceTest.store;
import static com.talvovia.icookie.service.CookieServiceTest.waitWhileTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.R;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.fragment.RegisterReset2Fragment;
import com.talvovia.icookie.fragment.RegisterResetFragment;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.service.CookieService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class CookieRegisterTest extends AppTestBase {

    /**
     * REGISTERED is stored during setup, so scans should skip it. MAC1 to MAC3 are new cookies.
     */
    private static final String REGISTERED = "00:11:22:33:44:09", MAC1 = "00:11:22:33:44:01",
            MAC2 = "00:11:22:33:44:02", MAC3 = "00:11:22:33:44:03";

    private CookieService service;
    private BluetoothAdapter adapter;
    private CookieRegisterActivity activity;

    @Before
    public void bindRealService() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        store(REGISTERED, "iCookie2_old");
        service = startCookieService();
        activity = Robolectric.buildActivity(CookieRegisterActivity.class).setup().get();
        waitFor(() -> activity.cookieService != null);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs work posted by the click before the next step is checked.
        ShadowLooper.idleMainLooper();
    }

    private Fragment shown() {
        // The current step is the fragment shown in layout_content.
        return activity.getFragmentManager().findFragmentById(R.id.layout_content);
    }

    /** Next from the entry step opens the scan step; waits until the LE scan runs. */
    private void scan() throws Exception {
        click(R.id.button_next);
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    private void seen(String mac, String name, int rssi) {
        BluetoothDevice device = cookieDevice(mac, name);
        // Delivers one advertisement with the given RSSI and an empty scan record to the scan's
        // single callback.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, rssi, new byte[0]);
    }

    /** The 10 s scan window ends. */
    private void scanTimeout() {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    @Test
    public void registersTheScannedCookieAndOpensMain() throws Exception {
        click(R.id.view_nordic_01);            // guide -> reset steps
        assertTrue(shown() instanceof RegisterResetFragment);
        scan();
        seen(MAC1, "iCookie2_new", -40);
        scanTimeout();

        linkUp(service, adapter.getRemoteDevice(MAC1), 0);
        waitFor(() -> activity.isFinishing());
        CookieDevice stored = CookieDatabase.getInstance(app).getCookie(MAC1);
        assertEquals("iCookie2_new", stored.getDeviceName());
        assertTrue(stored.isConnected());
        // Two rows: the cookie stored in setup and the new one.
        assertEquals(2, CookieDatabase.getInstance(app).getAllCookies().size());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanDropsWeakAndRegisteredCookiesAndPicksTheStrongest() throws Exception {
        click(R.id.view_nordic_01);
        scan();
        seen(REGISTERED, "iCookie2_old", -30);  // already registered
        seen(MAC3, "iCookie2_far", -55);        // not above -55
        seen("00:11:22:33:44:04", null, -20);  // no name
        seen(MAC1, "iCookie2_one", -45);
        seen(MAC2, "iCookie2_two", -50);
        seen(MAC2, "iCookie2_two", -42);        // seen again, closer
        scanTimeout();

        // Only MAC2 gets a GATT. The registered, unnamed and -55 sightings are dropped, and MAC2's
        // repeated sighting at -42 beats MAC1 at -45.
        waitFor(() -> !shadowOf(adapter.getRemoteDevice(MAC2)).getBluetoothGatts().isEmpty());
        for (String other : new String[] {REGISTERED, MAC3, MAC1}) {
            assertTrue(shadowOf(adapter.getRemoteDevice(other)).getBluetoothGatts().isEmpty());
        }
    }

    @Test
    public void bluetoothOffEmptyScanAndFailedConnectReturnToTheEntryStep() throws Exception {
        click(R.id.view_csr_01);               // entry step is the second reset step
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, next shows the bluetooth_off toast and stays on the entry step.
        click(R.id.button_next);
        assertEquals(activity.getString(R.string.bluetooth_off), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof RegisterReset2Fragment);

        shadowOf(adapter).setEnabled(true);
        scan();
        scanTimeout();                          // nothing seen
        // A scan that sees nothing returns to the entry step.
        waitFor(() -> shown() instanceof RegisterReset2Fragment);

        scan();
        seen(MAC1, "iCookie2_new", -40);
        scanTimeout();
        waitWhileTimePasses(() -> shown() instanceof RegisterReset2Fragment); // the cookie never answers
        assertEquals(activity.getString(R.string.cookie_not_register), ShadowToast.getTextOfLatestToast());
        assertNull(CookieDatabase.getInstance(app).getCookie(MAC1));
        // The failed attempt is closed, so a late answer cannot register the cookie after all.
        BluetoothDevice device = adapter.getRemoteDevice(MAC1);
        waitFor(() -> shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }
}
