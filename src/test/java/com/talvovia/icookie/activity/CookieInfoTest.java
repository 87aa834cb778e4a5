/*
 * Exercises the three tabs of CookieInfoActivity: cookie, alarm and additional functions. Setup
 * binds a real CookieService over Robolectric's Bluetooth shadows. Tests that need a live link
 * first store a cookie with storeCookie and then bring it in range with connectCookie, which
 * offers the GATT services the tabs read and write. startInfo is called only after that, and the
 * tests drive the screen by clicking views and dialog items. They check the database row, the
 * written characteristic bytes and the shown text. Separate tests cover the connect screen for a
 * cookie that dropped long ago, and deletion through the main screen's result round trip.
 */
package com.talvovia.icookie.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.GeofenceData;
import com.talvovia.icookie.service.CookieService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Job 10: cookie settings, the three tabs of CookieInfoActivity. */
public class CookieInfoTest extends AppTestBase {

    /**
     * The one cookie address and name used by every test in this class.
     */
    private static final String MAC = "00:11:22:33:44:66";
    private static final String NAME = "iCookie2_4466";
    /**
     * Two service UUIDs the tests look up again after discovery, LINK_LOSS for the alarm level and
     * TX_POWER for the extra tab.
     */
    private static final UUID LINK_LOSS = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_POWER = UUID.fromString("13bce640-a857-11e4-b3b4-080027629cc4");

    private CookieService service;
    private CookieDatabase db;

    @Before
    public void bindService() {
        db = CookieDatabase.getInstance(app);
        service = startCookieService();
    }

    /**
     * Formats the moment secondsAgo seconds before now with CookieUtils.timestampFormat and parses
     * the result as a long, the form the database takes for connect and disconnect times.
     */
    private static long stamp(long secondsAgo) {
        return Long.parseLong(CookieUtils.timestampFormat.format(new Date(System.currentTimeMillis() - secondsAgo * 1000)));
    }

    /**
     * Stores a disconnected cookie whose connect time lies one hour before its disconnect time.
     * For example storeCookie(60) gives a link made 3660 s ago that dropped 60 s ago. The tests
     * use 60 for a recent drop and 600 for one old enough that the info screen offers the connect
     * screen.
     */
    private void storeCookie(long disconnectedAgo) {
        CookieDevice cookie = new CookieDevice(MAC, NAME, null);
        cookie.setState(ConnectionState.DISCONNECTED);
        cookie.setConnectTime(stamp(disconnectedAgo + 3600));
        db.insertCookie(cookie);
        db.setDisconnectTime(MAC, stamp(disconnectedAgo));
    }

    /**
     * Builds a primary service holding a single characteristic with the given properties and one
     * descriptor, in the shape the shadow GATT can return from discovery.
     */
    private static BluetoothGattService gattService(UUID uuid, String characteristic, int properties) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(characteristic), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        s.addCharacteristic(c);
        return s;
    }

    /** The cookie comes into range: it joins the phone's GATT server, then the service's client connects to it. */
    private BluetoothGatt connectCookie() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        // Starts the service's own connect path, which creates the client GATT the test then waits
        // for and takes over.
        service.connectDevice(MAC, false, 0);
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // All four services are registered on the shadow GATT before the connection is notified,
        // so the discovery that follows finds them.
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        shadowOf(gatt).addDiscoverableService(gattService(UUID.fromString("00001802-0000-1000-8000-00805f9b34fb"),
                "00002a06-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        shadowOf(gatt).addDiscoverableService(gattService(LINK_LOSS, "00002a06-0000-1000-8000-00805f9b34fb", readWrite));
        BluetoothGattService txPower = gattService(TX_POWER, "13bce641-a857-11e4-b3b4-080027629cc4", readWrite);
        // This preset value is what the extra tab later reads back and shows as txpower_02.
        txPower.getCharacteristics().get(0).setValue(new byte[] {0x02, 0x00});
        shadowOf(gatt).addDiscoverableService(txPower);
        shadowOf(gatt).addDiscoverableService(gattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                "0000ffe1-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        // The GATT server is a private field of CookieService, so it is read by reflection, and
        // only after the service has created it.
        Field server = CookieService.class.getDeclaredField("mBluetoothGattServer");
        server.setAccessible(true);
        waitFor(() -> server.get(service) != null);
        // The phone's server sees the cookie first and the client connection follows, in the order
        // the method's comment describes.
        shadowOf((BluetoothGattServer) server.get(service)).notifyConnection(device);
        shadowOf(gatt).notifyConnection(MAC);
        // Returns only once the database row reports connected, so the screens started next see a
        // live cookie.
        waitFor(() -> db.getCookie(MAC).isConnected());
        return gatt;
    }

    private CookieInfoActivity startInfo() {
        Intent intent = new Intent(app, CookieInfoActivity.class).putExtra("Extra_Address", MAC);
        CookieInfoActivity activity = Robolectric.buildActivity(CookieInfoActivity.class, intent).setup().get();
        // Lets work posted during setup run for 100 ms, so the tabs show database values before
        // the test clicks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity;
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when none is found. It reaches the dialog's EditText, which the test has no id for.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Casts the view to TextView, so the id must name one.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cookieTabChangesPictureNameUseAndConnection() throws Exception {
        storeCookie(60);
        BluetoothGatt gatt = connectCookie();
        CookieInfoActivity info = startInfo();

        // nickname
        info.findViewById(R.id.text_name).performClick();
        // Clicking the name opens the nickname dialog, which is the latest dialog at this point.
        AlertDialog nameDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(nameDialog.getWindow().getDecorView(), EditText.class).setText("Keys");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the positive button before the row and the title are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Keys", db.getCookie(MAC).getNickname());
        assertEquals("Keys", text(info, R.id.text_name));

        // picture from the gallery, then deleted
        File picture = new File(app.getCacheDir(), "cookie.png");
        // A real 40x30 PNG in the cache directory gives the gallery result a file that can be
        // decoded.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        info.findViewById(R.id.rel_title_image).performClick();
        // In the picture dialog, item 1 is the gallery (checked through ACTION_GET_CONTENT), item
        // 0 the camera and item 2 deletion.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertNotNull(db.getCookieImage(MAC));
        assertNotNull(CookieUtils.getBitmap(MAC));
        // from the camera, which returns it as its "data" extra
        info.findViewById(R.id.rel_title_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888)));
        // A width of 16 proves that the camera bitmap replaced the 40-pixel gallery picture.
        assertEquals(16, CookieUtils.getBitmap(MAC).getWidth());
        info.findViewById(R.id.rel_title_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertNull(db.getCookieImage(MAC));
        assertNull(CookieUtils.getBitmap(MAC));

        // use off: stored and the link closed; use on: connecting again
        info.findViewById(R.id.btn_use_cookie).performClick();
        assertFalse(db.getCookie(MAC).isCookieUse());
        // Turning use off must close the live GATT. Turning it back on must connect again, and the
        // shadow then holds two GATTs, the closed one and the new one.
        waitFor(() -> shadowOf(gatt).isClosed());
        info.findViewById(R.id.btn_use_cookie).performClick();
        assertTrue(db.getCookie(MAC).isCookieUse());
        BluetoothDevice device = gatt.getDevice();
        waitFor(() -> shadowOf(device).getBluetoothGatts().size() == 2);
    }

    @Test
    public void longDisconnectedCookieOffersTheConnectScreen() {
        // A drop 600 s ago makes layout_connect visible.
        storeCookie(600);
        CookieInfoActivity info = startInfo();
        View connect = info.findViewById(R.id.layout_connect);
        assertEquals(View.VISIBLE, connect.getVisibility());

        connect.performClick();
        // The click writes ERROR before starting the connect screen, with the address and the
        // Extral_Cookie2 flag.
        assertEquals(ConnectionState.ERROR, db.getCookie(MAC).getState());
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(CookieConnectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MAC, intent.getStringExtra("Extra_Address"));
        assertTrue(intent.getBooleanExtra("Extral_Cookie2", false));
        shadowOf(info).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // A cancelled connect screen puts the row back to DISCONNECTED.
        assertEquals(ConnectionState.DISCONNECTED, db.getCookie(MAC).getState());

        connect.performClick();
        intent = shadowOf(info).getNextStartedActivity();
        // The test does the connect screen's part by writing CONNECTED before returning RESULT_OK,
        // after which the connect layout is hidden.
        db.setConnectState(MAC, ConnectionState.CONNECTED);
        shadowOf(info).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(ConnectionState.CONNECTED, db.getCookie(MAC).getState());
        assertEquals(View.GONE, connect.getVisibility());
    }

    /** Settings of the main screen's first page, delete, then back to the main screen as Android brings it back. */
    private void deleteFromMainScreen(ActivityController<MainActivity> controller) throws Exception {
        MainActivity main = controller.get();
        // The settings button starts the info screen for the cookie of the current page. The
        // intent is captured so the result can be delivered back to it.
        main.findViewById(R.id.button_setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The main screen is paused and stopped the way Android does when another activity covers
        // it.
        controller.pause().stop();
        CookieInfoActivity info = Robolectric.buildActivity(CookieInfoActivity.class, settings).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // another cookie's removal (a reconnect first drops its old link) leaves this screen open
        service.onRemove("AA:BB:CC:DD:EE:01");
        assertFalse(info.isFinishing());

        info.findViewById(R.id.button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete finishes the screen asynchronously. It should leave RESULT_OK with
        // Extra_Cookie_Remove set and no row for the address.
        waitFor(info::isFinishing);
        assertNull(db.getCookie(settings.getStringExtra("Extra_Address")));
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        Intent result = shadowOf(info).getResultIntent();
        assertTrue(result.getBooleanExtra("Extra_Cookie_Remove", false));

        // Restart, result delivery and resume follow the order in which Android returns to the
        // main screen. The four 300 ms idles let its delayed refresh finish.
        controller.restart();
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, result);
        controller.resume();
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void deleteRemovesTheRowAndMainActivityLeavesForRegistrationWhenNoneRemain() throws Exception {
        storeCookie(60);
        // Together with storeCookie this makes three cookies, so the main screen starts with three
        // pages.
        addCookie("00:11:22:33:44:67", "iCookie2_4467");
        addCookie("00:11:22:33:44:68", "iCookie2_4468");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }

        // 3 -> 2 and 2 -> 1: the main screen stays, one page fewer
        for (int left = 2; left >= 1; left--) {
            deleteFromMainScreen(controller);
            assertFalse(main.isFinishing());
            assertEquals(left, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        }

        // 1 -> 0: registration
        deleteFromMainScreen(controller);
        assertTrue(db.getAllCookies().isEmpty());
        assertEquals(CookieRegisterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void alarmTabWritesTheLinkLossTimeToTheCookie() throws Exception {
        storeCookie(60);
        BluetoothGatt gatt = connectCookie();
        // The level characteristic of the link-loss service holds the last value the alarm tab
        // wrote.
        BluetoothGattCharacteristic level = gatt.getService(LINK_LOSS).getCharacteristics().get(0);
        CookieInfoActivity info = startInfo();
        info.findViewById(R.id.radio_alarm).performClick();

        // none: the cookie's own alarm off (OFF), and no app alarm
        info.findViewById(R.id.radio_alarm_none).performClick();
        // None writes {0}. The test waits for that exact write and expects both alarm flags off.
        waitFor(() -> Arrays.equals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes()));
        assertArrayEquals(new byte[] {0}, level.getValue());
        CookieDevice cookie = db.getCookie(MAC);
        assertFalse(cookie.isLinkLossOn());
        assertFalse(cookie.isAppLinkLossOn());

        // all: both on, 5 seconds (S5)
        info.findViewById(R.id.radio_alarm_all).performClick();
        // All writes {1} and turns on both the cookie alarm and the app alarm.
        waitFor(() -> Arrays.equals(new byte[] {1}, level.getValue()));
        cookie = db.getCookie(MAC);
        assertTrue(cookie.isLinkLossOn());
        assertTrue(cookie.isAppLinkLossOn());

        // 30 seconds: stored and written (S30)
        info.findViewById(R.id.lin_alarm_time).performClick();
        // Item 1 of the time dialog is 30 seconds. It is written as {2}, stored as S30 and shown
        // through the alarm_time string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> Arrays.equals(new byte[] {2}, level.getValue()));
        assertEquals("S30", db.getCookie(MAC).getLinkLossTimeout());
        assertEquals(info.getString(R.string.alarm_time, 30), text(info, R.id.text_cookie_alarm_time));

        // app alarm on connect, call alert type
        info.findViewById(R.id.btn_use_app_alarm).performClick();
        assertTrue(db.getCookie(MAC).isAppConnectOn());
        info.findViewById(R.id.lin_call_alert).performClick();
        // Item 2 of the call alert dialog stores type 2 and shows call_alert_all.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, db.getCookie(MAC).getAppCallType());
        assertEquals(info.getString(R.string.call_alert_all), text(info, R.id.text_call_alert));
    }

    @Test
    public void extraTabReadsAndWritesTxPowerAndKeepsItsSwitches() throws Exception {
        storeCookie(60);
        BluetoothGatt gatt = connectCookie();
        // One stored geofence makes the silent zone count read 1.
        GeofenceData zone = new GeofenceData(MAC, "Home", "Main Street 1", 37.5, 127.0, true);
        db.insertGeofence(zone);
        CookieInfoActivity info = startInfo();

        // the tab reads the TX power from the cookie
        info.findViewById(R.id.radio_addi_func).performClick();
        // The tab reads TX power from the cookie, and the {0x02,0x00} value preset in
        // connectCookie is shown as txpower_02.
        waitFor(() -> info.getString(R.string.txpower_02).equals(text(info, R.id.text_txpower)));
        assertEquals(info.getString(R.string.silentzone_count, 1), text(info, R.id.text_silentzone));

        // a new level is written and read back
        info.findViewById(R.id.layout_txpower).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picking item 3 and confirming writes {0x04,0x00} and then shows txpower_04.
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> info.getString(R.string.txpower_04).equals(text(info, R.id.text_txpower)));
        assertArrayEquals(new byte[] {0x04, 0x00}, shadowOf(gatt).getLatestWrittenBytes());

        // Location use starts on and show-map starts off, so one click flips each.
        info.findViewById(R.id.btn_use_location).performClick();
        assertFalse(db.getCookie(MAC).isLocationUse());
        info.findViewById(R.id.switch_view_map_direct).performClick();
        assertTrue(db.getCookie(MAC).isShowMapUse());

        info.findViewById(R.id.rel_view_history).performClick();
        Intent history = shadowOf(info).getNextStartedActivity();
        assertEquals(LocationInfoActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(MAC, history.getStringExtra("Extra_Address"));
        info.findViewById(R.id.lin_prev_alarm_area).performClick();
        Intent zones = shadowOf(info).getNextStartedActivity();
        assertEquals(SilentZoneActivity.class.getName(), zones.getComponent().getClassName());
        // The geofence is removed before the silent zone screen returns, so the count refreshed on
        // return must read 0.
        db.deleteGeofence(zone);
        shadowOf(info).receiveResult(zones, Activity.RESULT_OK, null);
        assertEquals(info.getString(R.string.silentzone_count, 0), text(info, R.id.text_silentzone));
    }
}
