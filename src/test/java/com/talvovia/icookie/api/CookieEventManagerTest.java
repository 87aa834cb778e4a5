/*
 * Drives CookieEventManager through CookieService's disconnect and connect callbacks. The tests
 * check the reconnect alarms and their delays, the cases that suppress them, alarm sounds and
 * dialogs, the periodic 12-hour warning, and the wake lock held while reconnect attempts run. Each
 * test creates the service with Bluetooth on and then inspects the shadow alarm manager, the sound
 * pool's playbacks for each raw resource (reached by reflection), started activities, toasts and
 * notifications. Times are stored in the database as numbers built by `stamp`. One test moves the
 * default time zone, and `restoreZone` puts it back after every test.
 */
package com.talvovia.icookie.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.PowerManager;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.activity.AlertDialogActivity;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.service.CookieService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Job 18: reconnect scheduling after a link loss, the 12-hour check and the alarm sounds. */
public class CookieEventManagerTest extends AppTestBase {

    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Captured when the test instance is created, before useLocalHour can change it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private CookieService service;
    private CookieDatabase db;
    private ShadowAlarmManager alarms;
    /**
     * Set by delaySecondsAfterDisconnect so that a test can read the extras of the reconnect
     * intent.
     */
    private Intent lastReconnect;

    @Before
    public void startService() {
        // Bluetooth is switched on before the service is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(CookieService.class).create().get();
        db = CookieDatabase.getInstance(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void linkLossSchedulesReconnectAlarmThatReconnects() throws Exception {
        addCookie(MAC, "ICOOKIE2_A");
        long before = System.currentTimeMillis();
        // A link loss reported with status 4002, with the cookie freshly added.
        service.onDisconnected(MAC, 4002);
        long after = System.currentTimeMillis();

        assertEquals(ConnectionState.DISCONNECTED, db.getCookie(MAC).getState());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A single RTC_WAKEUP alarm 5 s after the call; `before` and `after` bracket the moment
        // the alarm was scheduled.
        assertTrue(alarm.getTriggerAtMs() >= before + 5000 && alarm.getTriggerAtMs() <= after + 5000);
        Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CookieUtils.ACTION_COOKIE_ALARM, scheduled.getAction());
        assertEquals(MAC, scheduled.getStringExtra("Extra_Address"));
        // The toast text uses the cookie's stored name.
        waitFor(() -> "ICOOKIE2_A is disconnected.".equals(ShadowToast.getTextOfLatestToast()));
        // default settings: the phone's link-loss alarm plays Sound_Default, looping
        waitFor(() -> Integer.valueOf(-1).equals(loopOf(R.raw.alarm_sound_linkloss)));

        // Firing the alarm delivers its intent, and idling the main looper runs the receiver,
        // which opens a GATT connection to the device.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        // the link comes up without the phone's GATT server: the attempt fails, the next is scheduled
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(MAC);
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
    }

    @Test
    public void reconnectDelayGrowsWithTimeSinceDisconnect() throws Exception {
        addCookie(MAC, "ICOOKIE2_A");
        db.setConnectState(MAC, ConnectionState.DISCONNECTED);
        // a failed reconnect reports another disconnect: the delay follows the time since the link loss
        assertEquals(5, delaySecondsAfterDisconnect(120));
        // The steps pin the table: 120 s gives 5 s, 600 s and 1799 s give 30 s, 2400 s gives 60 s,
        // and 3600 s or more gives 600 s.
        assertEquals(30, delaySecondsAfterDisconnect(600));
        assertEquals(30, delaySecondsAfterDisconnect(1799));
        assertEquals(60, delaySecondsAfterDisconnect(2400));
        assertEquals(600, delaySecondsAfterDisconnect(3600));
        assertEquals(600, delaySecondsAfterDisconnect(30000));
        // once a screen has seen the cookie's state, the time counts from then
        CookieEventManager.getInstance().onRunningApp();
        // After onRunningApp, a link loss 30000 s ago counts as recent again and gets the 5 s
        // delay.
        assertEquals(5, delaySecondsAfterDisconnect(30000));

        // a connection of 30 s or less asks the reconnect to calibrate (Extra_Calibrate_Rssi 1)
        db.setConnectTime(MAC, stamp(130));
        // Connected 130 s ago and disconnected 120 s ago: the link lasted 10 s, which is at most
        // 30 s, so the reconnect asks to calibrate.
        delaySecondsAfterDisconnect(120);
        assertEquals(1, lastReconnect.getIntExtra("Extra_Calibrate_Rssi", -1));
        db.setConnectTime(MAC, stamp(160));
        // 160 s ago to 120 s ago is 40 s, more than 30 s, so the extra is 0.
        delaySecondsAfterDisconnect(120);
        assertEquals(0, lastReconnect.getIntExtra("Extra_Calibrate_Rssi", -1));
    }

    @Test
    public void reconnectOnlyForEnabledCookieOutsideSilentZoneAndNotInError() throws Exception {
        addCookie(MAC, "ICOOKIE2_A");
        db.setConnectState(MAC, ConnectionState.DISCONNECTED);
        db.setDisconnectTime(MAC, stamp(60));
        service.onDisconnected(MAC, 1004);
        // getNextScheduledAlarm removes the alarm, so the final peek sees only alarms set by the
        // three suppressed cases.
        assertNotNull(alarms.getNextScheduledAlarm());

        // Disabled, inside a silent zone, or in the error state: none of these three disconnects
        // may schedule a reconnect.
        db.setCookieUse(MAC, false);
        service.onDisconnected(MAC, 1004);
        db.setCookieUse(MAC, true);
        db.setCookieGeofenceEntered(MAC, true);
        service.onDisconnected(MAC, 1004);
        db.setCookieGeofenceEntered(MAC, false);
        db.setConnectState(MAC, ConnectionState.ERROR);
        service.onDisconnected(MAC, 1004);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void alarmSoundsFollowTheCookieSettings() throws Exception {
        String macB = "00:11:22:33:44:66";
        addCookie(MAC, "ICOOKIE2_A");
        addCookie(macB, "ICOOKIE2_B");
        db.setAppLinkLossAlarm(MAC, "Sound_Car");
        // Each cookie gets a different sound, so each playback shows which cookie caused it.
        db.setAppLinkLossAlarm(macB, "Sound_Boathorn");

        // link loss: the chosen phone alarm loops until stopped, unless the phone alarm is off
        db.setAppLinkLossUse(MAC, false);
        service.onDisconnected(MAC, 4002);
        service.onDisconnected(macB, 4002);
        // A loop count of -1 makes SoundPool repeat the sound until it is stopped.
        waitFor(() -> Integer.valueOf(-1).equals(loopOf(R.raw.linkloss_boathorn)));
        assertNull(loopOf(R.raw.linkloss_car_alarm));
        assertDialog(ConnectionState.DISCONNECTED, macB);

        // reconnect: silent unless the connect alarm is on; its dialog opens when no screen listens
        service.onConnected(MAC, "ICOOKIE2_A");
        db.setAppConnectUse(macB, true);
        db.setAppConnectAlarm(macB, "Sound_Button9");
        service.onConnected(macB, "ICOOKIE2_B");
        // Loop 0 plays the connect sound once.
        waitFor(() -> Integer.valueOf(0).equals(loopOf(R.raw.linkloss_button_9)));
        assertDialog(ConnectionState.CONNECTED, macB);
        // No further activity was started, so A's events opened no dialog.
        assertNull(shadowOf(app).getNextStartedActivity());

        // notifications off, or the cookie camera running: no alarm
        db.setAppLinkLossUse(MAC, true);
        db.setCookieAlarm(MAC, false);
        service.onDisconnected(MAC, 4002);
        // The camera flag is static, so it is reset right after use to keep it from reaching later
        // steps and tests.
        CookieUtils.isCameraOn.set(true);
        service.onDisconnected(macB, 4002);
        CookieUtils.isCameraOn.set(false);
        service.onConnected(macB, "ICOOKIE2_B");
        service.onDisconnected(macB, 4002);
        // Two boathorn playbacks: the earlier link loss and the one after the camera was switched
        // off. The camera-time disconnect added none.
        waitFor(() -> pool().getResourcePlaybacks(R.raw.linkloss_boathorn).size() == 2);
        assertNull(loopOf(R.raw.linkloss_car_alarm));
    }

    @Test
    public void twelveHourCheckWarnsAndSoundsOnlyByDay() throws Exception {
        String eleven = "00:11:22:33:44:01", disabled = "00:11:22:33:44:02";
        addCookie(eleven, "ICOOKIE2_ELEVEN");
        addCookie(disabled, "ICOOKIE2_OFF");
        addCookie(MAC, "ICOOKIE2_A");
        // One cookie lost 11 hours ago, under the 12-hour mark, and two lost 13 hours ago.
        long elevenHours = stamp(11 * 3600), lost = stamp(13 * 3600);
        for (String mac : new String[] {eleven, disabled, MAC}) {
            db.setConnectState(mac, ConnectionState.DISCONNECTED);
            db.setDisconnectTime(mac, lost);
        }
        db.setDisconnectTime(eleven, elevenHours);
        db.setCookieUse(disabled, false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // at night: the error notification only
        useLocalHour(3);
        // Advancing the main looper by an hour lets the periodic check run. The notification id is
        // the one the app uses.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        waitFor(() -> shadowOf(notifications).getNotification(990100) != null);
        // The disconnect time is checked only once the handler has finished, so a night-time reset
        // could not slip in after the check.
        drainEventHandler();
        assertEquals(lost, db.getCookie(MAC).getDisconnectTime());
        // Cancelled so the daytime check has to post its notification again.
        notifications.cancelAll();

        // by day: notification, the connect sound, and the 12 hours start again
        useLocalHour(12);
        // The test keeps advancing an hour until the check resets the lost cookie's disconnect
        // time.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
            return db.getCookie(MAC).getDisconnectTime() != lost;
        });
        assertNotNull(shadowOf(notifications).getNotification(990100));
        waitFor(() -> Integer.valueOf(0).equals(loopOf(R.raw.cookie_connect)));
        assertEquals(1, pool().getResourcePlaybacks(R.raw.cookie_connect).size());
        // The 11-hour cookie and the disabled cookie keep their times.
        assertEquals(elevenHours, db.getCookie(eleven).getDisconnectTime());
        assertEquals(lost, db.getCookie(disabled).getDisconnectTime());
    }

    @Test
    public void wakeLockOfReconnectAlarmsEndsWhenTheLastAttemptEnds() throws Exception {
        String macB = "00:11:22:33:44:66";
        addCookie(MAC, "ICOOKIE2_A");
        addCookie(macB, "ICOOKIE2_B");
        service.onDisconnected(MAC, 4002);
        service.onDisconnected(macB, 4002);
        CookieEventManager manager = CookieEventManager.getInstance();
        // The private wake lock is read by reflection to watch it across both attempts.
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(manager, "alarmWakeLock");
        // A's alarm fires and its attempt connects while B's alarm is still pending; then B's
        for (String mac : new String[] {MAC, macB}) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Fires only the alarm whose intent names this cookie.
                if (mac.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("Extra_Address"))) {
                    alarms.fireAlarm(alarm);
                }
            }
            ShadowLooper.idleMainLooper();
            // Still held while any attempt started by an alarm is open.
            assertTrue(wakeLock.isHeld());
            // Ending an attempt with onConnected; the lock must stay held until the last attempt
            // ends.
            manager.onConnected(mac, "ICOOKIE2");
        }
        assertFalse(wakeLock.isHeld());
    }

    /** Reports another disconnect N seconds after the link loss; the reconnect delay in seconds. */
    private long delaySecondsAfterDisconnect(long secondsAgo) {
        db.setDisconnectTime(MAC, stamp(secondsAgo));
        long before = System.currentTimeMillis();
        // Status 1004 reports a failed reconnect as another disconnect.
        service.onDisconnected(MAC, 1004);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNull("one alarm per cookie", alarms.peekNextScheduledAlarm());
        lastReconnect = shadowOf(alarm.operation).getSavedIntent();
        // Integer division gives seconds: a trigger 5003 ms after `before` returns 5.
        return (alarm.getTriggerAtMs() - before) / 1000;
    }

    /** Waits until the event manager's handler thread has handled what was queued before. */
    private void drainEventHandler() throws Exception {
        // Its broadcast is sent only once the handler reaches this message, so everything queued
        // earlier has run.
        CookieEventManager.getInstance().sendSetImage(new Bundle());
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> CookieUtils.ACTION_COOKIE_SETIMAGE.equals(i.getAction())));
    }

    private void assertDialog(ConnectionState type, String mac) {
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog's type and cookie are passed as intent extras.
        assertEquals(type, dialog.getSerializableExtra("Extra_Alert_Type"));
        assertEquals(mac, dialog.getStringExtra("Extra_Address"));
    }

    private static long stamp(long secondsAgo) {
        // Formats "now minus secondsAgo" with the app's timestamp format and parses the result as
        // a long, the form the database compares. For example, 60 gives the stamp for one minute
        // ago.
        return Long.parseLong(CookieUtils.timestampFormat.format(new Date(System.currentTimeMillis() - secondsAgo * 1000)));
    }

    /** Moves the default zone so that the local hour is the given one. */
    private static void useLocalHour(int hour) {
        // UTC hour from epoch milliseconds, at 3600000 ms per hour.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // Offset in -12..11. For hour 3 at 20 UTC: 3-20+12 = -5, floorMod gives 19, minus 12 is
        // +7, and 20+7 wraps to 3.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        // "%+03d" always writes a sign and two digits, for example "GMT+07:00" or "GMT-05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private ShadowSoundPool pool() {
        // The sound pool inside the AlarmSoundService instance, read by reflection.
        SoundPool soundPool = ReflectionHelpers.getField(AlarmSoundService.getInstance(app), "soundPool");
        return shadowOf(soundPool);
    }

    /** The loop count of the last playback of the raw sound, or null when it never played. */
    private Integer loopOf(int rawId) {
        List<ShadowSoundPool.Playback> plays = pool().getResourcePlaybacks(rawId);
        // Returns the newest playback's loop count, since a sound can play more than once in a
        // test.
        return plays.isEmpty() ? null : plays.get(plays.size() - 1).loop;
    }
}
