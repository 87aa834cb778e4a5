package com.talvovia.icookie.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.activity.AlertDialogActivity;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.service.CookieBroadcastReceiver;
import com.talvovia.icookie.service.CookieService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import server.ApiServer;

/** Job 19: the lost-cookie search started from the search prompt. */
public class CookienetTest extends AppTestBase {

    private static final String LOST_MAC = "AA:BB:CC:DD:EE:01";
    private static final String LOST_NAME = "ICOOKIE2 LOST/1";
    private static final String FINDER = "finder@example.com";

    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        startServer();
        ApiServer.accounts.clear();
        ApiServer.lost.clear();
        ApiServer.found.clear();
        // another account has reported its cookie lost
        ApiClient api = new ApiClient(app);
        assertTrue(api.register("owner@example.com", "secret1").isSuccess());
        assertTrue(api.putLostCookie("owner@example.com", "secret1", LOST_MAC, LOST_NAME, "Keys", 0L, 37.5, 127.0).isSuccess());
        // this phone's account, and its last known fix
        assertTrue(api.register(FINDER, "secret2").isSuccess());
        CookieDatabase.getInstance(app).insertUser(new CookieInfo(FINDER, "Finder", "secret2", null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLastKnownLocation(37.56, 126.97);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Robolectric.buildService(CookieService.class).create();
    }

    @Test
    public void searchPromptScansForLostCookieReportsItFoundAndStops() throws Exception {
        startSearchFromPrompt();
        awaitLostListFromServer();

        // a minute later: a 5 s scan, which hears the lost cookie
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(() -> !scanCallbacks().isEmpty());
        BluetoothDevice lost = ShadowBluetoothDevice.newInstance(LOST_MAC);
        shadowOf(lost).setName(LOST_NAME);
        for (BluetoothAdapter.LeScanCallback callback : scanCallbacks()) {
            callback.onLeScan(lost, -70, new byte[0]);
        }
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> !ApiServer.found.isEmpty());
        ApiServer.Found found = ApiServer.found.get(0);
        assertEquals(FINDER, found.reporter);
        assertEquals(LOST_NAME, found.deviceName);
        assertEquals(37.56, found.lat, 1e-9);
        assertEquals(126.97, found.lng, 1e-9);
        // the finder is told 10 s later
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        Intent told = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(CookieUtils.FOUND_NOTIFICATION, told.getAction());
        assertEquals(CookieBroadcastReceiver.class.getName(), told.getComponent().getClassName());

        // then the listed cookie is probed by a connect; it does not answer, so nothing more is reported
        BluetoothGatt probe = awaitProbe();
        waitFor(() -> shadowOf(probe).isClosed());
        assertEquals(1, ApiServer.found.size());

        // after 10 minutes the search stops: the next round, due by then, does not scan
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        drainEventHandler();
        Thread.sleep(300);
        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void probeConnectFindsLostCookieThatIsNotHeardAndSearchNeedsAnAccount() throws Exception {
        CookieDatabase.getInstance(app).clearUsers();
        startSearchFromPrompt();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        drainEventHandler();
        Thread.sleep(300);
        assertTrue("no account, no search", scanCallbacks().isEmpty());

        CookieDatabase.getInstance(app).insertUser(new CookieInfo(FINDER, "Finder", "secret2", null));
        startSearchFromPrompt();
        awaitLostListFromServer();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(() -> !scanCallbacks().isEmpty());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // nothing heard; the probe connect reaches the lost cookie
        BluetoothGatt probe = awaitProbe();
        shadowOf(probe).notifyConnection(LOST_MAC);
        waitFor(() -> !ApiServer.found.isEmpty());
        assertEquals(LOST_NAME, ApiServer.found.get(0).deviceName);
        assertEquals(FINDER, ApiServer.found.get(0).reporter);
        // the report's task must end within this test: ending later, it would reopen the database
        // singleton with this test's context, and the next test would use that database
        awaitAppTasks();
        CookieEventManager.getInstance().stopCookienet();
    }

    private void startSearchFromPrompt() {
        Intent prompt = new Intent(app, AlertDialogActivity.class);
        prompt.putExtra("Extra_Alert_Type", ConnectionState.SEARCH_COOKIE);
        AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, prompt).setup().get();
        dialog.findViewById(R.id.button_detail).performClick();
        assertTrue(dialog.isFinishing());
    }

    /** The phone's location reaches the server, which answers with the lost list. */
    private void awaitLostListFromServer() throws Exception {
        waitFor(() -> ApiServer.accounts.get(FINDER).lat == 37.56 && ApiServer.accounts.get(FINDER).lng == 126.97);
        awaitAppTasks();  // the answer has been read
    }

    /** The app's AsyncTasks run one at a time: once this one ran, those queued before it are done. */
    private static void awaitAppTasks() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
    }

    private BluetoothGatt awaitProbe() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(LOST_MAC);
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    private Set<BluetoothAdapter.LeScanCallback> scanCallbacks() {
        return shadowOf(adapter).getLeScanCallbacks();
    }

    /** Waits until the event manager's handler thread has handled what was queued before. */
    private void drainEventHandler() throws Exception {
        CookieEventManager.getInstance().sendSetImage(new Bundle());
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> CookieUtils.ACTION_COOKIE_SETIMAGE.equals(i.getAction())));
    }
}
