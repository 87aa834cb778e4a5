/*
 * Drives push messages and system and camera broadcasts into the app's services and receivers,
 * then checks their effects through the cookie database, the notification manager, the alarm
 * manager and the broadcasts and starts that Robolectric records. A push is delivered by building
 * CookieFirebaseMessagingService with the message as its Intent and starting it. Broadcast helpers
 * idle the main Looper so receivers run before the asserts. Work done on the event manager's
 * handler thread is awaited with waitFor or drainEventHandler. A CookieService must be created
 * before pushes or camera broadcasts act: pushRules and the last test check that nothing happens
 * without one.
 */
package com.talvovia.icookie.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieParcel;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.activity.AlertDialogActivity;
import com.talvovia.icookie.activity.SplashActivity;
import com.talvovia.icookie.api.CookieEventManager;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.GeofenceEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Jobs 20 and 21: push messages, and the system and camera broadcasts. */
public class PushAndBroadcastTest extends AppTestBase {

    /**
     * The cookie's address: stored by addCookie, sent as "cid" in type-30 pushes, and expected
     * back as the title of the cookie's parcel.
     */
    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void pushesRecordFoundCookieShowSearchNotificationAndTokenIsLogged() throws Exception {
        // The service is created first; pushRules shows that a push sent before any CookieService
        // exists has no effect.
        Robolectric.buildService(CookieService.class).create();
        addCookie(MAC, "ICOOKIE2_A");
        CookieDatabase db = CookieDatabase.getInstance(app);
        // The seeded DISCONNECT record is needed, since pushRules shows that a find for a cookie
        // with no recorded location adds nothing.
        db.insertGpsRecord(new GeofenceEvent(MAC, "Home", "DISCONNECT", 37.5, 127.0, 20240101120000L));

        // type 30: someone found this phone's cookie
        push("30", "cid", MAC, "lat", "37.57", "lng", "126.98");
        // The push is handled off the test thread, so this polls until the newest record's
        // transition becomes FOUND.
        waitFor(() -> db.getLatestGpsRecord(MAC).getTransition() == GeofenceEvent.Transition.FOUND);
        GeofenceEvent found = db.getLatestGpsRecord(MAC);
        assertEquals(37.57, found.getLatitude(), 1e-9);
        assertEquals(126.98, found.getLongitude(), 1e-9);

        // type 31: a cookie was lost nearby; the notification opens the search prompt
        push("31");
        ShadowLooper.idleMainLooper();
        // The search prompt is looked up under the notification id it is posted with.
        Notification search = notifications().getNotification(990098);
        assertEquals("Start searching", search.extras.getString(Notification.EXTRA_TITLE));
        // The shadow exposes the Intent wrapped in the notification's PendingIntent, which should
        // open AlertDialogActivity with the SEARCH_COOKIE alert type.
        Intent prompt = shadowOf(search.contentIntent).getSavedIntent();
        assertEquals(AlertDialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(ConnectionState.SEARCH_COOKIE, prompt.getSerializableExtra("Extra_Alert_Type"));

        // Logging is turned on before the token refresh so that its line reaches ShadowLog for the
        // check below.
        CookieLogger.setEnabled(true);
        Robolectric.buildService(CookieFirebaseInstanceIdService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Refreshed token: " + token)));
    }

    @Test
    public void pushRules() throws Exception {
        // No CookieService has been created yet, so this push is expected to post nothing.
        push("31");
        ShadowLooper.idleMainLooper();
        assertEquals("no event manager, no action", 0, notifications().size());

        Robolectric.buildService(CookieService.class).create();
        addCookie(MAC, "ICOOKIE2_A");
        addCookie("00:11:22:33:44:66", "ICOOKIE2_B");
        CookieDatabase db = CookieDatabase.getInstance(app);
        db.insertGpsRecord(new GeofenceEvent(MAC, "Home", "DISCONNECT", 37.5, 127.0, 20240101120000L));
        push("30", "cid", MAC, "lat", "37.57", "lng", "126.98");
        push("30", "cid", MAC, "lat", "37.58", "lng", "126.99");
        // a cookie with no recorded location is left alone
        push("30", "cid", "00:11:22:33:44:66", "lat", "37.57", "lng", "126.98");
        push("32");
        push(null);
        // These pushes are handled on the event manager's thread, so the asserts wait until it has
        // worked through them.
        drainEventHandler();
        assertEquals("a repeated find refreshes the record", 2, db.getGpsHistory(MAC).size());
        assertEquals(37.57, db.getLatestGpsRecord(MAC).getLatitude(), 1e-9);
        assertNull(db.getLatestGpsRecord("00:11:22:33:44:66"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications().size());
    }

    @Test
    public void bootCameraNotificationAndShutdownBroadcasts() throws Exception {
        // Boot is expected to start CookieService with Extra_NotificationId set to true and to
        // switch on the alarm flag.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CookieService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("Extra_NotificationId", false));
        assertTrue(CookieUtils.isAlarmOn.get());
        // Replacing this app's own package starts the service again; the last test shows that
        // another package name starts nothing.
        packageReplaced(app.getPackageName());
        assertEquals(CookieService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Bluetooth is enabled before the service is created; the status check below expects type
        // 1, "connected", for the cookie.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildService(CookieService.class).create();
        addCookie(MAC, "ICOOKIE2_A");
        // the camera screen starts: it gets the cookies' states
        camera(CookieUtils.ACTION_CAMERA_START, null);
        assertTrue(CookieUtils.isCameraOn.get());
        Intent states = lastBroadcast(CookieUtils.ACTION_COOKIE_STATUS);
        ArrayList<CookieParcel> list = states.getParcelableArrayListExtra("Extra_Cookie_States");
        assertEquals(1, list.size());
        assertEquals(MAC, list.get(0).title);
        assertEquals("connected", 1, list.get(0).type);
        // it sets a picture as the cookie's image
        File picture = new File(app.getCacheDir(), "picture.png");
        // A real 200x200 PNG is written because a path to a missing file gives a false result, as
        // the last test shows.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bundle image = new Bundle();
        image.putString("Extra_Address", MAC);
        image.putString("Extra_SetImage_Path", picture.getPath());
        camera(CookieUtils.ACTION_CAMERA_SETIMAGE, image);
        // The set-image result arrives later than the broadcast that asked for it, so this waits
        // for it to appear.
        waitFor(() -> lastBroadcast(CookieUtils.ACTION_COOKIE_SETIMAGE) != null);
        assertTrue(lastBroadcast(CookieUtils.ACTION_COOKIE_SETIMAGE).getBooleanExtra("Extra_SetImage_Result", false));
        assertNotNull(CookieDatabase.getInstance(app).getCookieImage(MAC));
        camera(CookieUtils.ACTION_CAMERA_STOP, null);
        assertFalse(CookieUtils.isCameraOn.get());
        camera(CookieUtils.ACTION_CAMERA_LAUNCH, null);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // found notifications shown a second apart, each removed 10 s later
        app.sendBroadcast(new Intent(app, CookieBroadcastReceiver.class).setAction(CookieUtils.FOUND_NOTIFICATION));
        // The clock is moved on one second between the two notifications, and both are expected to
        // be shown at once.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        app.sendBroadcast(new Intent(app, CookieBroadcastReceiver.class).setAction(CookieUtils.FOUND_NOTIFICATION));
        ShadowLooper.idleMainLooper();
        assertEquals(2, notifications().size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm removal : new ArrayList<>(alarms.getScheduledAlarms())) {
            assertEquals(CookieUtils.REMOVE_NOTIFICATION, shadowOf(removal.operation).getSavedIntent().getAction());
            alarms.fireAlarm(removal);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications().size());

        // shutdown disconnects every cookie
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        // Shutdown schedules an alarm once it has been handled; after that the cookie's stored
        // state must be DISCONNECTED.
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(ConnectionState.DISCONNECTED, CookieDatabase.getInstance(app).getCookie(MAC).getState());
    }

    @Test
    public void broadcastsWithoutEventManagerOrForAnotherPackage() throws Exception {
        // No CookieService is created in this test, so the camera broadcasts find no event
        // manager.
        addCookie(MAC, "ICOOKIE2_A");
        Bundle image = new Bundle();
        image.putString("Extra_Address", MAC);
        image.putString("Extra_SetImage_Path", "/no/such/picture.png");
        camera(CookieUtils.ACTION_CAMERA_SETIMAGE, image);
        // A path to a missing file answers with Extra_SetImage_Result false.
        assertFalse(lastBroadcast(CookieUtils.ACTION_COOKIE_SETIMAGE).getBooleanExtra("Extra_SetImage_Result", true));
        camera(CookieUtils.ACTION_CAMERA_START, null);
        // Without the service, camera start leaves the flag off and sends no status broadcast.
        assertFalse(CookieUtils.isCameraOn.get());
        assertNull(lastBroadcast(CookieUtils.ACTION_COOKIE_STATUS));

        packageReplaced("org.example.other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Delivers a push as the messaging stand-in does: the data pairs as extras. */
    private void push(String type, String... pairs) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("from", "sender");
        // With a null type the push_type extra is left out; pushRules sends such a message with
        // push(null).
        if (type != null) {
            intent.putExtra("push_type", type);
        }
        // The pairs are read as key and value in turn, e.g. ("lat", "37.57", "lng", "126.98")
        // gives two extras. An odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        // Each push builds and starts a new service instance with the message as its start Intent.
        Robolectric.buildService(CookieFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Robolectric registers a manifest receiver with one filter holding only its actions, so an
     * Intent with the "package:" data the system sends would match none: hand it to the receiver
     * registered for the action.
     */
    private void packageReplaced(String packageName) {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
        shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_REPLACED)).get(0).onReceive(app, replaced);
    }

    /** Sends a camera-screen broadcast as CameraActivity does. */
    private void camera(String action, Bundle extras) {
        // Setting the package limits delivery to this app's own receivers.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        app.sendBroadcast(intent);
        // Idling the main Looper runs the receivers before the caller checks their effects.
        ShadowLooper.idleMainLooper();
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // The shadow keeps every broadcast sent so far, so the last match is the newest; null
        // means none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits until the event manager's handler thread has handled what was queued before. */
    private void drainEventHandler() throws Exception {
        // The empty set-image request is queued behind earlier work, so its reply broadcast shows
        // that the earlier work is done. This only holds if no set-image broadcast was sent
        // earlier in the test.
        CookieEventManager.getInstance().sendSetImage(new Bundle());
        waitFor(() -> lastBroadcast(CookieUtils.ACTION_COOKIE_SETIMAGE) != null);
    }
}
