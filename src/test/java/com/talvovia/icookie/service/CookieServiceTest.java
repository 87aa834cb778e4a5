/*
 * Runs CookieService against Robolectric's Bluetooth shadows. cookieDevice gives a remote device
 * whose connection interceptor installs the cookie's GATT services, and linkUp brings the n-th
 * connection attempt up on the phone's GATT server and on the client. listen records each listener
 * call as a string, so tests can wait for exact calls, including the disconnect codes. Private
 * fields are read by reflection because the service does its work on its own threads, and waitFor
 * or waitWhileTimePasses poll for the results. waitWhileTimePasses also advances main-looper time,
 * which timed steps such as RSSI polling and rescans need.
 */
package com.talvovia.icookie.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.R;
import com.talvovia.icookie.activity.AlertDialogActivity;
import com.talvovia.icookie.api.AlarmSoundService;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CookieServiceTest extends AppTestBase {

    public static final String MAC = "00:11:22:33:44:01";
    public static final String NAME = "iCookie2_A1";

    private static UUID uuid(String shortOrFull) {
        // A four-character id is a 16-bit assigned number placed in the Bluetooth base UUID, so
        // "ffe1" becomes 0000ffe1-0000-1000-8000-00805f9b34fb; any other string is parsed as a
        // full UUID.
        return UUID.fromString(shortOrFull.length() == 4 ? "0000" + shortOrFull + "-0000-1000-8000-00805f9b34fb" : shortOrFull);
    }

    /** The cookie's own GATT services: key press (ffe0/ffe1), Link Loss (1803), TX power (13bce640). */
    public static BluetoothGattCharacteristic keyPress, linkLoss, txPower;

    /** A cookie in range: the device the adapter hands out, answering with the cookie's services. */
    public static BluetoothDevice cookieDevice(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The interceptor runs for each connectGatt on this device. The static characteristics are
        // therefore rebuilt each time and always refer to the latest connection's.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            keyPress = new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            keyPress.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            linkLoss = new BluetoothGattCharacteristic(uuid("2a06"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            txPower = new BluetoothGattCharacteristic(uuid("13bce641-a857-11e4-b3b4-080027629cc4"),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            // The TX power characteristic starts at {2, 0}, which the service reports as level 2
            // in the TX power test.
            txPower.setValue(new byte[] {2, 0});
            String[] ids = {"ffe0", "1803", "13bce640-a857-11e4-b3b4-080027629cc4"};
            BluetoothGattCharacteristic[] chars = {keyPress, linkLoss, txPower};
            // ids and chars are paired by index: each service gets one characteristic.
            for (int i = 0; i < 3; i++) {
                BluetoothGattService s = new BluetoothGattService(uuid(ids[i]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                s.addCharacteristic(chars[i]);
                shadowOf(gatt).addDiscoverableService(s);
            }
            // Without this, the service could not turn on notifications for the key press
            // characteristic.
            shadowOf(gatt).allowCharacteristicNotification(keyPress);
        });
        return device;
    }

    /** The GATT server the service opened (on its command thread). */
    public static BluetoothGattServer gattServer(CookieService service) throws Exception {
        // The server is opened on the service's command thread, so the field is polled until it is
        // set.
        Field f = CookieService.class.getDeclaredField("mBluetoothGattServer");
        f.setAccessible(true);
        waitFor(() -> f.get(service) != null);
        return (BluetoothGattServer) f.get(service);
    }

    /** The service's GATT client for the address, once connectGatt has been called and stored. */
    @SuppressWarnings("unchecked")
    public static BluetoothGatt client(CookieService service, String mac) throws Exception {
        Field f = CookieService.class.getDeclaredField("mBluetoothGattClients");
        f.setAccessible(true);
        // Returns null until connectGatt has been called and its client stored; callers do their
        // own waiting.
        return ((Map<String, BluetoothGatt>) f.get(service)).get(mac);
    }

    /** The n-th connection attempt (0-based) to the cookie comes up: the phone's GATT server sees it, then the client. */
    public static BluetoothGatt linkUp(CookieService service, BluetoothDevice device, int n) throws Exception {
        // Waits until the n-th client exists and is the one the service now holds, so the
        // connection is not delivered to a replaced client.
        waitFor(() -> shadowOf(device).getBluetoothGatts().size() > n
                && client(service, device.getAddress()) == shadowOf(device).getBluetoothGatts().get(n));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(n);
        shadowOf(gattServer(service)).notifyConnection(device);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    /** The cookie writes the phone's Immediate Alert level, as its key does. */
    private static void writeImmediateAlert(CookieService service, BluetoothDevice device) throws Exception {
        BluetoothGattServer server = gattServer(service);
        // A fixed write request id with no prepared write, no response needed and offset 0.
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, 1,
                server.getService(uuid("1802")).getCharacteristic(uuid("2a06")), false, false, 0, new byte[] {2});
    }

    /** Records every BleEventListener call as "name(args)". */
    public static List<String> listen(CookieService service) {
        // Synchronized because the service calls listeners from its own threads while the test
        // reads the list.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        service.registerCallback((BleEventListener) Proxy.newProxyInstance(BleEventListener.class.getClassLoader(),
                new Class<?>[] {BleEventListener.class}, (proxy, m, args) -> {
                    // hashCode and equals are answered here and not recorded, so the list holds
                    // only listener callbacks; every such proxy hashes to 1 but equals only
                    // itself.
                    if (m.getName().equals("hashCode")) return 1;
                    if (m.getName().equals("equals")) return proxy == args[0];
                    // For example, an RSSI of -61 is recorded as "onRssi[" followed by the MAC, ",
                    // -61]".
                    calls.add(m.getName() + Arrays.toString(args));
                    return null;
                }));
        return calls;
    }

    /** Stores a registered cookie that is not connected (addCookie stores it as connected). */
    public static void store(String mac, String name) {
        CookieDevice cookie = new CookieDevice(mac, name, null);
        cookie.setState(ConnectionState.DISCONNECTED);
        CookieDatabase.getInstance(RuntimeEnvironment.getApplication()).insertCookie(cookie);
    }

    /** Lets time pass (1 s steps) until the condition holds. */
    public static void waitWhileTimePasses(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each poll first advances the main looper by one second, so delayed posts become due
            // while waiting.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return condition.call();
        });
    }

    /** Title and text of the foreground notification. */
    private String notification(CookieService service) {
        // Joins the last foreground notification's title and text with ": ", the same form the
        // tests build from resources.
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Before
    public void bluetoothOn() {
        // Every test starts with the adapter enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void bootConnectsCookieThenKeyPressLinkLossAndReconnect() throws Exception {
        store(MAC, NAME);
        BluetoothDevice device = cookieDevice(MAC, NAME);
        Intent boot = new Intent(app, CookieService.class).putExtra("Extra_NotificationId", true);
        // Built with the boot intent and a start command, so the service connects the stored
        // cookie itself, without connectDevice.
        CookieService service = Robolectric.buildService(CookieService.class, boot).create().startCommand(0, 1).get();

        // GATT server: Immediate Alert added, then Link Loss once the first is reported added.
        BluetoothGattServer server = gattServer(service);
        BluetoothGattService alert = server.getService(uuid("1802"));
        // The test reports the first service as added; the service only adds Link Loss after that
        // report, which the wait below checks.
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, alert);
        waitFor(() -> server.getService(uuid("1803")) != null);

        // Connect: services discovered, key press notifications on, link-loss level written.
        BluetoothGatt gatt = linkUp(service, device, 0);
        waitFor(() -> CookieDatabase.getInstance(app).getCookie(MAC).isConnected());
        waitFor(() -> Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                keyPress.getDescriptor(uuid("2902")).getValue()));
        // The link-loss write happens after discovery, so the test waits for a value before
        // comparing it.
        waitFor(() -> linkLoss.getValue() != null);
        assertArrayEquals(new byte[] {1}, linkLoss.getValue()); // alarm S5
        assertEquals(app.getString(R.string.notification_connect_title) + ": " + app.getString(R.string.alert_connected, NAME),
                notification(service));

        // Key press: call-app sound and the alert screen (no screen is bound).
        keyPress.setValue(new byte[] {1});
        // The test delivers the notification straight into the client's callback, as the stack
        // would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keyPress);
        Intent alertIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), alertIntent.getComponent().getClassName());
        assertEquals(ConnectionState.CALL_APP, alertIntent.getSerializableExtra("Extra_Alert_Type"));
        SoundPool pool = soundPool();
        waitFor(() -> shadowOf(pool).wasResourcePlayed(R.raw.call_from_cookie));

        // Link loss: disconnected notification, app link-loss alarm, reconnect alarm scheduled.
        shadowOf(gatt).notifyDisconnection(MAC);
        waitFor(() -> !CookieDatabase.getInstance(app).getCookie(MAC).isConnected());
        assertEquals(app.getString(R.string.notification_disconnect_title) + ": " + app.getString(R.string.alert_disconnected, NAME),
                notification(service));
        waitFor(() -> shadowOf(pool).wasResourcePlayed(R.raw.alarm_sound_linkloss));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the scheduled reconnect alarm, then idles the looper so the reconnect runs.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // Index 1, because the reconnect makes a second client for the device.
        linkUp(service, device, 1);
        waitFor(() -> CookieDatabase.getInstance(app).getCookie(MAC).isConnected());
    }

    @Test
    public void connectedCookieRssiPollingTxPowerServerAlertAndUserDisconnect() throws Exception {
        store(MAC, NAME);
        BluetoothDevice device = cookieDevice(MAC, NAME);
        CookieService service = Robolectric.buildService(CookieService.class).create().get();
        List<String> calls = listen(service);
        service.connectDevice(MAC, true, 0);
        BluetoothGatt gatt = linkUp(service, device, 0);
        waitFor(() -> calls.contains("onConnected[" + MAC + ", " + NAME + "]"));
        // The foreground notification stays up while a cookie is connected.
        assertFalse(shadowOf(service).isForegroundStopped());

        // RSSI is polled every 2 s while on, and no more once off.
        shadowOf(gatt).setRssi(-61);
        service.readRssi(MAC, true);
        waitWhileTimePasses(() -> calls.contains("onRssi[" + MAC + ", -61]"));
        service.readRssi(MAC, false);
        // After polling is turned off, one second plus a short sleep lets any poll already under
        // way finish before the list is cleared.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(200);
        calls.clear();
        // Six more seconds would cover three 2 s polls, so any onRssi now means polling did not
        // stop.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertFalse(calls.toString(), calls.toString().contains("onRssi"));

        // TX power read, then written and read back.
        service.readTxPower(MAC);
        waitFor(() -> calls.contains("onTxPower[" + MAC + ", 2]"));
        service.writeTxPower(MAC, 4);
        waitFor(() -> calls.contains("onTxPower[" + MAC + ", 4]"));
        // The written level reaches the characteristic as {4, 0}.
        assertArrayEquals(new byte[] {4, 0}, txPower.getValue());

        // The cookie writing the phone's Immediate Alert is a key press too.
        writeImmediateAlert(service, device);
        // Checked without waiting, so the listener is called within the write request itself.
        assertTrue(calls.contains("onImmediateAlertChange[" + MAC + "]"));

        // User disconnect: client closed, listeners told, foreground notification removed.
        service.disconnectDevice(MAC, true);
        // A user disconnect reports code 1002 and closes the client.
        waitFor(() -> calls.contains("onDisconnected[" + MAC + ", 1002]"));
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void connectRescansAndRetriesOnlyWhenTheCookieIsSeenClose() throws Exception {
        store(MAC, NAME);
        BluetoothDevice device = cookieDevice(MAC, NAME);
        CookieService service = Robolectric.buildService(CookieService.class).create().get();
        List<String> calls = listen(service);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();

        // Calibrated connect (reconnect after a short link): -75 is not close enough; reported as 1003.
        service.connectDevice(MAC, false, 1);
        waitFor(() -> client(service, MAC) != null && !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -75, new byte[0]);
        waitWhileTimePasses(() -> calls.contains("onDisconnected[" + MAC + ", 1003]"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Still one client: no retry was made after the scan.
        assertEquals(1, gatts.size());

        // Plain connect: -75 is close enough, so the connect is retried and the cookie answers.
        service.connectDevice(MAC, false, 0);
        // The second connect makes client 1 and starts a new scan.
        waitFor(() -> gatts.size() == 2 && client(service, MAC) == gatts.get(1)
                && !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -75, new byte[0]);
        // The retry after the scan creates a third client, index 2, which then comes up.
        waitWhileTimePasses(() -> gatts.size() == 3);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        linkUp(service, device, 2);
        waitFor(() -> calls.contains("onConnected[" + MAC + ", " + NAME + "]"));
        // The failed attempts' clients are closed.
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertTrue(shadowOf(gatts.get(1)).isClosed()); // no stale client left beside the new one
    }

    @Test
    public void oneCookiesKeyPressAndDropLeaveAnotherCookiesConnectToItsOwnResult() throws Exception {
        String macB = "00:11:22:33:44:02", nameB = "iCookie2_B2";
        store(MAC, NAME);
        store(macB, nameB);
        BluetoothDevice a = cookieDevice(MAC, NAME), b = cookieDevice(macB, nameB);
        CookieService service = Robolectric.buildService(CookieService.class).create().get();
        List<String> calls = listen(service);
        service.connectDevice(MAC, true, 0);
        BluetoothGatt gattA = linkUp(service, a, 0);
        waitFor(() -> calls.contains("onConnected[" + MAC + ", " + NAME + "]"));

        // A's write to the phone's Immediate Alert while B connects is A's key press; B then answers.
        service.connectDevice(macB, true, 0);
        // B's client exists before A writes, so A's write arrives while B is still connecting.
        waitFor(() -> client(service, macB) != null);
        calls.clear();
        writeImmediateAlert(service, a);
        // The exact list proves nothing was reported for B.
        assertEquals("[onImmediateAlertChange[" + MAC + "]]", calls.toString());
        SoundPool pool = soundPool();
        waitFor(() -> shadowOf(pool).wasResourcePlayed(R.raw.call_from_cookie));
        // B still comes up normally after A's key press.
        linkUp(service, b, 0);
        waitFor(() -> calls.contains("onConnected[" + macB + ", " + nameB + "]"));

        // A's late write result and drop while B connects again and B stays silent: B's attempt ends with its own failure.
        service.disconnectDevice(macB, true);
        waitFor(() -> calls.contains("onDisconnected[" + macB + ", 1002]"));
        service.connectDevice(macB, true, 0);
        waitFor(() -> client(service, macB) != null);
        // A's link-loss write fails and then A drops, all while B's new attempt is pending.
        shadowOf(gattA).getGattCallback().onCharacteristicWrite(gattA, linkLoss, BluetoothGatt.GATT_FAILURE);
        shadowOf(gattA).notifyDisconnection(MAC);
        waitFor(() -> calls.contains("onDisconnected[" + MAC + ", 4002]"));
        // Time is advanced until B's attempt ends on its own result, separate from A's.
        waitWhileTimePasses(() -> calls.contains("onDisconnected[" + macB + ", 1003]"));
    }

    @Test
    public void legacyConnectOfAKeyPressWithoutDescriptorLeavesTheServiceHandlerWorking() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("iFOUND");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            // the key press notifies but has no configuration descriptor (0x2902)
            BluetoothGattService s = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            s.addCharacteristic(keyPress = new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
            shadowOf(gatt).addDiscoverableService(s);
            shadowOf(gatt).allowCharacteristicNotification(keyPress);
        });
        CookieService service = Robolectric.buildService(CookieService.class).create().get();
        List<String> calls = listen(service);
        Field legacy = CookieService.class.getDeclaredField("mLegacyMode"); // as on Samsung phones before Lollipop
        legacy.setAccessible(true);
        // The flag is set by reflection before connecting, so the connect runs in legacy mode.
        legacy.set(service, true);
        service.connectDevice(MAC, false, 0);
        waitFor(() -> client(service, MAC) != null);
        // Its write to the phone's Immediate Alert has the connect rechecked 2 s later, when it has ended.
        writeImmediateAlert(service, device);
        // The link comes up only after the write.
        BluetoothGatt gatt = linkUp(service, device, 0);
        waitFor(() -> calls.contains("onConnected[" + MAC + ", iFOUND]"));
        shadowOf(gatt).setRssi(-61);
        service.readRssi(MAC, true);
        waitWhileTimePasses(() -> calls.contains("onRssi[" + MAC + ", -61]"));
        // RSSI still answers and the client is still open, so the service handler kept working
        // through the missing descriptor.
        assertFalse(shadowOf(gatt).isClosed());
    }

    @Test
    public void aScreenRegisteringWhileAnEventIsDeliveredLeavesTheDeliveryWhole() throws Exception {
        CookieService service = Robolectric.buildService(CookieService.class).create().get();
        // inside signals that the GATT thread is inside the first listener's callback; registered
        // holds it there until the main thread has added another listener.
        CountDownLatch inside = new CountDownLatch(1), registered = new CountDownLatch(1);
        service.registerCallback((BleEventListener) Proxy.newProxyInstance(BleEventListener.class.getClassLoader(),
                new Class<?>[] {BleEventListener.class}, (proxy, m, args) -> {
                    if (m.getName().equals("hashCode")) return 1;
                    if (m.getName().equals("equals")) return proxy == args[0];
                    if (m.getName().equals("onWriteImmediateAlert")) {
                        inside.countDown();
                        registered.await();
                    }
                    return null;
                }));
        // This recording listener is registered before the delivery starts, so it must receive the
        // call.
        List<String> calls = listen(service);
        Thread gattThread = new Thread(() -> service.onWriteImmediateAlert(MAC));
        gattThread.start();
        inside.await();
        listen(service); // on the main thread, while the GATT thread is among the listeners
        registered.countDown();
        gattThread.join();
        // The listener that was registered before the delivery still received it.
        assertTrue(calls.toString(), calls.contains("onWriteImmediateAlert[" + MAC + "]"));
    }

    @Test
    public void destroyEndsTheServiceThreadsAndClosesItsGattServerAndClients() throws Exception {
        cookieDevice(MAC, NAME);
        // Created without a start command; creating the service opens its GATT server.
        ServiceController<CookieService> controller = Robolectric.buildService(CookieService.class).create();
        CookieService service = controller.get();
        BluetoothGattServer server = gattServer(service);
        service.connectDevice(MAC, true, 0);
        waitFor(() -> client(service, MAC) != null);
        BluetoothGatt gatt = client(service, MAC);
        // Destroy must close the server and the client and end both threads; each thread gets 5 s
        // to finish.
        controller.destroy();
        assertTrue(shadowOf(server).isClosed());
        assertTrue(shadowOf(gatt).isClosed());
        for (String name : new String[] {"mCommandThread", "mEventCallbackThread"}) {
            Field f = CookieService.class.getDeclaredField(name);
            f.setAccessible(true);
            Thread thread = (Thread) f.get(service);
            thread.join(5000);
            assertFalse(name, thread.isAlive());
        }
    }

    private SoundPool soundPool() throws Exception {
        Field f = AlarmSoundService.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        // Reads the sound pool from the AlarmSoundService singleton, so tests can check which
        // sounds were played.
        return (SoundPool) f.get(AlarmSoundService.getInstance(app));
    }
}
