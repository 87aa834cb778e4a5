/*
 * Coordinates tag devices for the service: it takes BLE callbacks, records connection state in
 * CookieDatabase, plays sounds, shows alerts and posts notifications, and schedules reconnects as
 * AlarmManager broadcasts caught by a receiver registered at runtime. Work posted to the handler
 * runs in handleMessage on one background HandlerThread, dispatched by WHAT code. The cookienet
 * cycle chains messages in this order: location request, location upload by LocationUpdateTask
 * that fills targetNames and lostCookies, queueing of lost addresses, a 5000 ms scan, then one
 * connect probe per queued address, judged in onConnected and onDisconnected while
 * connectingAddress is set. Found tags are reported to the server by AlarmSetTask, and create()
 * builds the single instance from the service.
 */
package com.talvovia.icookie.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieLogger.LogTag;
import com.talvovia.icookie.CookieParcel;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.activity.AlertDialogActivity;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.geofence.GeofenceManager;
import com.talvovia.icookie.geofence.GeofenceOperationListener;
import com.talvovia.icookie.model.AlarmTimeout;
import com.talvovia.icookie.model.BaseResponse;
import com.talvovia.icookie.model.ConnectRequest;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.model.CookieLocation;
import com.talvovia.icookie.model.GeofenceData;
import com.talvovia.icookie.model.GeofenceEvent;
import com.talvovia.icookie.model.LostCookie;
import com.talvovia.icookie.model.LostCookiesResponse;
import com.talvovia.icookie.service.BleEventListener;
import com.talvovia.icookie.service.CookieBroadcastReceiver;
import com.talvovia.icookie.service.CookieService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Handler.Callback so posted messages land in handleMessage, and BleEventListener so
 * the service's device events land here; the listener methods that do work are onCookieScan,
 * onConnected, onDisconnected, onImmediateAlertChange and onLocationUpdate, and the rest are
 * empty.
 */
public class CookieEventManager implements Handler.Callback, BleEventListener {

    /**
     * Set once by create(); getInstance() returns null until then.
     */
    private static CookieEventManager instance;
    private Context context;
    private Handler handler;
    private HandlerThread handlerThread;
    private CookieService cookieService;
    /**
     * Acquired when a scheduled reconnect alarm fires, and released by releaseWakelock only once
     * no reconnect alarm is pending.
     */
    private PowerManager.WakeLock alarmWakeLock;
    /**
     * One pending reconnect alarm per device address, created in registerAlarmReceiver; the
     * receiver acts on a broadcast only if it can remove that address's entry, so a cancelled or
     * replaced alarm is ignored.
     */
    private ConcurrentHashMap<String, PendingIntent> pendingIntents;
    /**
     * False while a cookienet probe is waiting; onConnected sets it true so the following
     * onDisconnected reports the probed address as found.
     */
    private AtomicBoolean connectMode;
    /**
     * Lost-tag addresses awaiting a probe, at most 30; offer() drops any beyond that. The head is
     * the address under probe and is removed only in onDisconnected.
     */
    private ArrayBlockingQueue<String> addressQueue;
    /**
     * Gates every rescheduling step of the cookienet cycle; clearing it lets steps already posted
     * run once more and then stop.
     */
    private AtomicBoolean cookienetRunning;
    /**
     * True only when the last successful location upload returned a non-empty name list; the
     * NAMELIST step waits for it.
     */
    private AtomicBoolean listReady;
    /**
     * onCookieScan records names only while this is true, which is the 5000 ms between BLESTART
     * and BLESTOP.
     */
    private AtomicBoolean scanning;
    /**
     * Distinct device names, not addresses, seen in the current scan; cleared at each scan start
     * and matched against targetNames.
     */
    private ArrayList<String> scannedDevices;

    /**
     * Non-null means a cookienet probe is running; onConnected and onDisconnected then take the
     * probe branch instead of the normal one.
     */
    private String connectingAddress;
    /**
     * Lost-tag names from the server, replaced or set to null under the lock on this instance by
     * LocationUpdateTask.
     */
    private ArrayList<String> targetNames;
    /**
     * Lost-tag entries from the server with addresses and names; read under the same lock when
     * filling addressQueue.
     */
    private ArrayList<LostCookie> lostCookies;
    /**
     * Last non-null fix for the cookienet request; its coordinates go into every found report.
     */
    private Location lastLocation;
    /**
     * Timestamp from onRunningApp in the CookieUtils.timestampFormat numeric form; 0 means unset,
     * and a fresh connect resets it to 0. When set, it replaces the disconnect time as the base
     * for the reconnect delay.
     */
    private long lastRunningTime;

    /**
     * Shared wake lock built once in create() and driven only through acquireWakelock.
     */
    private static PowerManager.WakeLock cookieWakeLock;
    // seconds since the last disconnect -> reconnect delay in milliseconds
    private static LinkedHashMap<Integer, Integer> reconnectDelays;

    /**
     * Only the first call builds the wake lock, the delay table and the instance; later calls
     * return the existing instance and ignore their argument.
     */
    public static CookieEventManager create(CookieService cookieService) {
        if (instance == null) {
            PowerManager powerManager = (PowerManager) cookieService.getSystemService(Context.POWER_SERVICE);
            int flags = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
            cookieWakeLock = powerManager.newWakeLock(flags, "icookie");

            // Insertion order matters, because onDisconnected walks the keys in this order: 600,
            // 1800, 3600 and 7200 seconds map to 5000, 30000, 60000 and 600000 ms.
            reconnectDelays = new LinkedHashMap<Integer, Integer>();
            reconnectDelays.put(10 * 60, 5 * 1000);
            reconnectDelays.put(30 * 60, 30 * 1000);
            reconnectDelays.put(60 * 60, 60 * 1000);
            reconnectDelays.put(120 * 60, 10 * 60 * 1000);

            instance = new CookieEventManager(cookieService);
        }
        return instance;
    }

    /**
     * Returns null before create() has run.
     */
    public static CookieEventManager getInstance() {
        return instance;
    }

    /**
     * Starts the background thread first, because every later step posts to the handler bound to
     * its looper.
     */
    public CookieEventManager(CookieService cookieService) {
        this.context = cookieService;
        this.cookieService = cookieService;
        handlerThread = new HandlerThread("CookieService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // Passing this as the Callback routes every message to handleMessage on handlerThread.
        handler = new Handler(handlerThread.getLooper(), this);
        cookienetRunning = new AtomicBoolean();
        scanning = new AtomicBoolean();
        scannedDevices = new ArrayList<String>();
        connectMode = new AtomicBoolean();
        addressQueue = new ArrayBlockingQueue<String>(30);
        listReady = new AtomicBoolean();

        // repeat check backup cookies
        handler.sendEmptyMessageDelayed(WHAT_CHECK_BACKUP_COOKIES, 60*60*1000);

        // Creates pendingIntents, which requestConnect, releaseWakelock and the receiver all read,
        // so it must run before any device callback arrives.
        registerAlarmReceiver();
        // Posts WHAT_ADD_GEOFENCES, so geofences are added later on the handler thread and not in
        // the constructor.
        setGeofence();
    }

    /**
     * Message codes for handleMessage. WHAT_REQUEST_CONNECT carries the address in obj and the
     * value passed to connectDevice in arg1.
     */
    public static final int WHAT_REQUEST_CONNECT = 1001;
    public static final int WHAT_CLEAR_COOKIETAG = 1002;
    public static final int WHAT_CONNECT_REQUEST = 1003;
    public static final int WHAT_SET_IMAGE       = 2001;

    public static final int WHAT_CHECK_BACKUP_COOKIES = 3001;

    /**
     * The 40xx codes make up the cookienet cycle: LOCATION asks for a fix, NAMELIST queues
     * addresses, BLESTART and BLESTOP bracket a scan, CONNECT probes the queue head, and STOP and
     * NOTI are timers.
     */
    public static final int WHAT_COOKIENET_LOCATION  = 4011;
    public static final int WHAT_COOKIENET_NAMELIST  = 4021;
    public static final int WHAT_COOKIENET_BLESTART  = 4022;
    public static final int WHAT_COOKIENET_BLESTOP   = 4023;
    public static final int WHAT_COOKIENET_CONNECT   = 4024;
    public static final int WHAT_COOKIENET_DISCONNET = 4025;
    public static final int WHAT_COOKIENET_STOP      = 4031;
    public static final int WHAT_COOKIENET_NOTI      = 4041;

    public static final int WHAT_ADD_GEOFENCES       = 8001;

    /**
     * Runs on handlerThread. Returning false lets Handler fall back to its own handleMessage,
     * which a plain Handler leaves empty.
     */
    @Override
    public boolean handleMessage(Message msg) {

        CookieLogger.debug(LogTag.CS, "handleMessage() : what = " + msg.what);

        switch (msg.what) {
            case WHAT_REQUEST_CONNECT :
                {
                    String address = (String) msg.obj;
                    int delay = msg.arg1;
                    cookieService.connectDevice(address, false, delay);
                    CookieLogger.verbose(LogTag.S, "CookieEventManager.handleMessage() : WHAT_REQUEST_CONNECT address = " + address);
                }
                break;

            // Asks the server to delete the lost-tag entry for a reconnected device using the
            // stored user's credentials, and on success clears the net-ask flag that onConnected
            // checks before posting this message.
            case WHAT_CLEAR_COOKIETAG :
                {
                    String address = (String) msg.obj;
                    ApiClient apiClient = new ApiClient(context);
                    CookieDatabase cookieDb = CookieDatabase.getInstance(context);
                    CookieInfo cookieInfo = cookieDb.getUser("");
                    if (cookieInfo != null) {
                        CookieDevice cookie = cookieDb.getCookie(address);
                        BaseResponse response = apiClient.deleteLostCookie(cookieInfo.getEmail(), cookieInfo.getPassword(), cookie.getAddress(), cookie.getDeviceName());
                        if (response.isSuccess()) {
                            cookieDb.setNetAsk(address, false);
                        }
                    }
                }
                break;

            // Records that a device was found at the request's coordinates: if its latest GPS
            // record is already FOUND, only that record's time is refreshed; otherwise the place
            // is reverse-geocoded, a new FOUND record is stored and the service reports it. A
            // device with no GPS record is left unchanged.
            case WHAT_CONNECT_REQUEST : {
                ConnectRequest request = (ConnectRequest) msg.obj;
                CookieDatabase cookieDb = CookieDatabase.getInstance(context);
                GeofenceEvent currentData = cookieDb.getLatestGpsRecord(request.getAddress());
                if (currentData != null) {
                    if (currentData.getTransition() == GeofenceEvent.Transition.FOUND) {
                        // Timestamps in this class are made by formatting the current date with
                        // CookieUtils.timestampFormat and parsing the text as a long;
                        // MediaUtils.getSecondsBetween compares two such values.
                        cookieDb.updateGpsEventTime(currentData, Long.parseLong(CookieUtils.timestampFormat.format(new Date())));
                    } else {
                        String name = LocationManager2.reverseGeocode(context, request.getLatitude(), request.getLongitude());
                        GeofenceEvent newEvent = new GeofenceEvent(
                                request.getAddress(),
                                name,
                                GeofenceEvent.Transition.FOUND.name(),
                                request.getLatitude(),
                                request.getLongitude(),
                                Long.parseLong(CookieUtils.timestampFormat.format(new Date())));

                        cookieDb.insertGpsRecord(newEvent);
                        cookieService.reportFoundCookie(request.getAddress());
                        if (!cookieService.hasCallbacks()) {
                        }
                    }
                }
                }
                break;

            // Stores a tag icon from the file path in the Bundle. result stays false unless both
            // strings are non-empty and the database accepts the PNG bytes.
            case WHAT_SET_IMAGE : {
                    Bundle request = (Bundle) msg.obj;
                    String path = request.getString("Extra_SetImage_Path");
                    String address = request.getString("Extra_Address");

                    boolean result = false;
                    if (address != null && address.length() > 0 && path != null && path.length() > 0) {
                        Bitmap image = MediaUtils.loadCookieIcon(context, path);
                        CookieDatabase cookieDb = CookieDatabase.getInstance(context);
                        result = cookieDb.setCookieImage(address, MediaUtils.bitmapToPngBytes(image));
                        // The in-memory bitmap cache is refreshed only when the service has
                        // callbacks registered.
                        if (result && cookieService.hasCallbacks()) {
                            CookieUtils.removeBitmap(address);
                            CookieUtils.putBitmap(address, image);
                        }
                    }

                    // The result broadcast goes out even for rejected input, so a listener always
                    // gets an answer, with false on any failure.
                    Intent notify = new Intent(CookieUtils.ACTION_COOKIE_SETIMAGE);
                    notify.putExtra("Extra_SetImage_Result", result);
                    context.sendBroadcast(notify);
                }
                break;

            // For each enabled, disconnected device whose disconnect time is more than 43200
            // seconds old, it shows the error notification. The sound plays only when the hour is
            // 9 through 22, and only then is the disconnect time reset to now. For example, at
            // hour 23 the notification is set but the time is kept, so the 9 o'clock run plays the
            // sound and restarts the interval.
            case WHAT_CHECK_BACKUP_COOKIES : {
                CookieDatabase cookieDb = CookieDatabase.getInstance(context);
                ArrayList<CookieDevice> cookies = cookieDb.getAllCookies();
                long current = Long.parseLong(CookieUtils.timestampFormat.format(new Date()));
                for (CookieDevice cookie : cookies) {
                    if (cookie.isCookieUse() && !cookie.isConnected()) {
                        long dt = MediaUtils.getSecondsBetween(current, cookie.getDisconnectTime());
                        if (dt > 43200) {
                            cookieService.updateNotification(ConnectionState.ERROR, "", 0);
                            int curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            if (curHour >= 9 && curHour <= 22) {
                                AlarmSoundService.getInstance(context).playSound("Cookie_Connect", 0);
                                cookieDb.setDisconnectTime(cookie.getAddress(), Long.parseLong(CookieUtils.timestampFormat.format(new Date())));
                            }
                        }
                    }
                }
                // Reposts itself every 3,600,000 ms whatever the outcome, keeping the check
                // running for the life of the handler thread.
                handler.sendEmptyMessageDelayed(WHAT_CHECK_BACKUP_COOKIES, 60*60*1000);
            }
            break;

            // The fix comes back through onLocationUpdate with requestId "CookienetLocation",
            // which uploads it and, while cookienet runs, posts this message again 600,000 ms
            // later.
            case WHAT_COOKIENET_LOCATION :
                {
                    LocationManager2.getInstance().enqueueRequest("CookienetLocation");
                }
                break;

            // With a ready list it queues every lost address and starts a scan at once; without
            // one it retries in 60,000 ms. Once cookienetRunning is false the chain ends here.
            case WHAT_COOKIENET_NAMELIST :
                {
                    if (cookienetRunning.get()) {
                        if (listReady.get()) {
                            // Same lock LocationUpdateTask holds while replacing lostCookies, so
                            // the loop never sees a half-replaced list.
                            synchronized (this) {
                                if (lostCookies != null) {
                                    for (LostCookie cookie : lostCookies) {
                                        addressQueue.offer(cookie.getAddress());
                                    }
                                }
                            }
                            handler.sendEmptyMessage(WHAT_COOKIENET_BLESTART);
                        } else {
                            handler.sendEmptyMessageDelayed(WHAT_COOKIENET_NAMELIST, 60*1000);
                        }
                    }
                }
                break;

            // Clears the previous scan's names before starting, so a match in BLESTOP comes only
            // from this 5000 ms window.
            case WHAT_COOKIENET_BLESTART :
                {
                    if (cookienetRunning.get()) {
                        scanning.set(true);
                        scannedDevices.clear();
                        cookieService.startScan();
                        handler.sendEmptyMessageDelayed(WHAT_COOKIENET_BLESTOP, 5000);
                    }
                }
                break;

            // Stops the scan even when cookienet has been stopped, then reports each target name
            // seen in the scan as found, using the last cookienet fix.
            case WHAT_COOKIENET_BLESTOP :
                {
                    scanning.set(false);
                    cookieService.stopScan();

                    for (String name : targetNames) {
                        if (scannedDevices.contains(name)) {
                            CookieLogger.error(LogTag.CS, "FOUND [SCAN MODE]  - name = " + name);
                            CookieLocation item = new CookieLocation(
                                    name,
                                    lastLocation.getLatitude(),
                                    lastLocation.getLongitude(),
                                    System.currentTimeMillis()/1000);
                            new AlarmSetTask().execute(item);
                        }
                    }

                    // Scan matches are by name; the queued addresses are then probed one by one by
                    // connecting to them.
                    if (cookienetRunning.get()) {
                        handler.sendEmptyMessage(WHAT_COOKIENET_CONNECT);
                    }
                }
                break;

            // Peeks without removing, so the head stays the address that onConnected and
            // onDisconnected judge until onDisconnected polls it. An empty queue sends the cycle
            // back to NAMELIST after 60,000 ms.
            case WHAT_COOKIENET_CONNECT :
                {
                    connectingAddress = addressQueue.peek();
                    if (connectingAddress == null) {
                        if (cookienetRunning.get()) {
                            handler.sendEmptyMessageDelayed(WHAT_COOKIENET_NAMELIST, 60*1000);
                        }
                    } else {
                        // Cleared before the connect attempt, so only a connection made during
                        // this probe counts as found.
                        connectMode.set(false);
                        cookieService.reconnect(connectingAddress);
                    }
                }
                break;

            // Posted by onDisconnected with the nickname in obj; an empty nickname shows the
            // generic disconnect message.
            case WHAT_COOKIENET_DISCONNET :
                {
                    String nickname = (String) msg.obj;
                    if (nickname.length() > 0) {
                        Toast.makeText(context, context.getString(R.string.alert_disconnected, nickname), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.notification_disconnect_message, Toast.LENGTH_SHORT).show();
                    }

                }
                break;

            // Posted 600,000 ms after startCookienet. If stopCookienet declines because callbacks
            // are registered, the cycle keeps running and no new STOP is posted.
            case WHAT_COOKIENET_STOP :
                {
                    stopCookienet();
                }
                break;

            // Posted 300,000 ms after a real disconnect; onConnected removes it, so a reconnect
            // within that time keeps the foreground notification.
            case WHAT_COOKIENET_NOTI :
                {
                    cookieService.stopForegroundNotification();
                }
                break;

            // obj is the GeofenceManager built in setGeofence, and getGeofences is called with
            // null.
            case WHAT_ADD_GEOFENCES :
                {
                    GeofenceManager geoManager = (GeofenceManager) msg.obj;
                    CookieDatabase cookieDatabase = CookieDatabase.getInstance(context);
                    ArrayList<GeofenceData> geofenceList = cookieDatabase.getGeofences(null);
                    // Only active geofences are added, each through the first entry of
                    // toGeofences(). addGeofences is skipped when none are active.
                    List fences = new ArrayList();
                    for (GeofenceData geo : geofenceList) {
                        if (geo.isActive()) {
                            fences.add(geo.toGeofences().get(0));
                        }
                    }
                    if (fences.size() > 0)
                        geoManager.addGeofences(fences);
                }
                break;
        }

        return false;
    }

    @Override
    public void onCookieScan(String address, String name, int rssi) {
        if (scanning.get()) {
            if (scannedDevices.contains(name)) {
                CookieLogger.verbose(LogTag.CS, "onLeScan() - Already Scanned, name = " + name);
            } else {
                scannedDevices.add(name);
                CookieLogger.debug(LogTag.CS, "onLeScan() - Add ScannedDevice, name = " + name);
            }
        }
    }

    @Override
    public void onScanFinished() {

    }

    @Override
    public void onCookieState(String deviceAddress, ConnectionState state) {
    }

    /**
     * In probe mode any connection while connectingAddress is set counts as the probe succeeding:
     * the device is disconnected at once and the found report is left to onDisconnected. Otherwise
     * it records a real connection.
     */
    @Override
    public void onConnected(String address, String name) {
        if (connectingAddress != null) {
            connectMode.set(true);
            cookieService.disconnectDevice(connectingAddress, false);
        } else {
            CookieDatabase cookieDb = CookieDatabase.getInstance(context);
            CookieDevice cookie = cookieDb.getCookie(address);
            if (cookie == null) {
                CookieLogger.error(LogTag.S, "CookieEventManager.onConnected()- cookie is null : address : " + address);
                return;
            }

            // Lets go of the alarm wake lock held since a reconnect alarm fired, as long as no
            // other reconnect alarm is still pending.
            releaseWakelock();

            CookieLogger.error(LogTag.S, "CookieEventManager.onConnected() - state = " + cookie.getState());
            // The state change, notification, sound and dialog run only on a change from
            // not-connected, so a repeated connect callback only rewrites the link-loss alert
            // below.
            if (!cookie.isConnected()) {
                // A real connection drops the app-running time, so the next reconnect delay is
                // measured from the disconnect time again.
                lastRunningTime = 0;
                handler.removeMessages(WHAT_COOKIENET_NOTI);
                cookieService.updateNotification(ConnectionState.CONNECTED, cookie.getNickname(), 1);
                cookieDb.setConnectState(address, ConnectionState.CONNECTED);
                cookieDb.setConnectTime(address, Long.parseLong(CookieUtils.timestampFormat.format(new Date())));

                // The server call in WHAT_CLEAR_COOKIETAG runs later on the handler thread.
                if (cookie.isNetAsk()) {
                    Message clearMsg = handler.obtainMessage();
                    clearMsg.what = WHAT_CLEAR_COOKIETAG;
                    clearMsg.obj = address;
                    handler.sendMessage(clearMsg);
                }

                // Notification Sound
                AlarmSoundService.getInstance(context).stopSound();
                // The sound needs every needNotifyAlarm condition plus the connect alarm setting;
                // the dialog is shown only when no callbacks are registered with the service.
                if (needNotifyAlarmConnect(context, cookie)) {
                    AlarmSoundService.getInstance(context).playSound(cookie.getAppConnectSound(), 0);
                    if (!cookieService.hasCallbacks()) {
                        showAlertDialog(address, ConnectionState.CONNECTED);
                    }
                }

                // While the camera runs, sounds are suppressed and the change is broadcast with
                // the tag's image instead.
                if (CookieUtils.isCameraOn.get()) {
                    cookie.setState(ConnectionState.CONNECTED);
                    broadcastCookieState(cookie);
                }
            }

            // Runs on every non-probe connect. Enum.valueOf throws IllegalArgumentException if the
            // stored timeout text names no AlarmTimeout constant.
            AlarmTimeout timeout = AlarmTimeout.valueOf(cookie.getLinkLossTimeout());
            if (!cookie.isGeofenceEntered()) {
                // Inside a geofence nothing is written; otherwise the device gets the timeout
                // ordinal when link loss is on, or the OFF ordinal when it is off.
                cookieService.writeLinkLossAlert(address, cookie.isLinkLossOn() ? timeout.ordinal() : AlarmTimeout.OFF.ordinal());
            }
        }
    }

    @Override
    public void onPlayAlarm(String deviceAddress, int alarmType) {
    }

    /**
     * In probe mode this ends the probe of the queue head and moves on to the next one. Otherwise
     * it records a real disconnect and may schedule a reconnect alarm.
     */
    @Override
    public void onDisconnected(String address, int reason) {
        if (connectingAddress != null) {
            // true means onConnected ran for this probe; the name is looked up in lostCookies by
            // address, ignoring case, and stays null when no entry matches.
            if (connectMode.get()) {
                String targetName = null;
                CookieLogger.error(LogTag.CS, "FOUND[CONNECT MODE]  - address = " + connectingAddress);
                for (LostCookie lostCookie : lostCookies) {
                    if (lostCookie.getAddress().equalsIgnoreCase(connectingAddress)) {
                        targetName = lostCookie.getName();
                        break;
                    }
                }
                CookieLocation item = new CookieLocation(
                        targetName,
                        lastLocation.getLatitude(),
                        lastLocation.getLongitude(),
                        System.currentTimeMillis()/1000);
                new AlarmSetTask().execute(item);
            }
            // Polled whether or not the device was found, so a probe that never connects simply
            // skips that address.
            addressQueue.poll();
            connectingAddress = null;
            connectMode.set(false);
            handler.sendEmptyMessage(WHAT_COOKIENET_CONNECT);
        } else {
            // Releases the alarm wake lock early, before the device lookup, so it is released even
            // when the address is unknown.
            releaseWakelock();
            CookieDatabase cookieDb = CookieDatabase.getInstance(context);
            CookieDevice cookie = cookieDb.getCookie(address);
            if (cookie == null) return;
            CookieLogger.error(LogTag.S, "CookieEventManager.onDisconnected() - state = " + cookie.getState());
            // Only a device stored as connected produces the toast, notification, sound and
            // location record; a failed reconnect attempt still reaches the rescheduling below.
            if (cookie.isConnected()) {
                Message msg = handler.obtainMessage();
                msg.what = WHAT_COOKIENET_DISCONNET;
                msg.obj = cookie.getNickname();
                handler.sendMessage(msg);
                // Ends the foreground notification after 300,000 ms unless onConnected removes
                // this message first.
                handler.sendEmptyMessageDelayed(WHAT_COOKIENET_NOTI, 300*1000);
                cookieService.updateNotification(ConnectionState.DISCONNECTED, cookie.getNickname(), 0);
                cookieDb.setConnectState(address, ConnectionState.DISCONNECTED);
                cookieDb.setDisconnectTime(address, Long.parseLong(CookieUtils.timestampFormat.format(new Date())));

                if (needNotifyAlarmDisconnect(context, cookie)) {
                    AlarmSoundService.getInstance(context).playSound(cookie.getAppLinkLossSound(), 20);
                    if (!cookieService.hasCallbacks()) {
                        showAlertDialog(address, ConnectionState.DISCONNECTED);
                    }
                }

                // onLocationUpdate gets this request back with the address as its id and stores a
                // DISCONNECT GPS record.
                if (cookie.isLocationUse()) {
                    LocationManager2.getInstance().enqueueRequest(address);
                }

                if (CookieUtils.isCameraOn.get()) {
                    cookie.setState(ConnectionState.DISCONNECTED);
                    broadcastCookieState(cookie);
                }
            }

            // Uses the state read before this method's update, so a device stored as ERROR is not
            // reconnected. It re-reads the row to get the disconnect time just written.
            if (cookie.isCookieUse() && !cookie.isGeofenceEntered() && cookie.getState() != ConnectionState.ERROR) {

                CookieLogger.debug(LogTag.S, "CookieEventManager.onDisconnected() - WHAT_REQUEST_CONNECT");
                CookieDevice cookie2 = cookieDb.getCookie(address);
                CookieLogger.verbose(LogTag.TO, "CookieEventManager.onDisconnected() - getDisconnectTime " + cookie2.getDisconnectTime());
                CookieLogger.verbose(LogTag.TO, "CookieEventManager.onDisconnected() - getConnectTime " + cookie2.getConnectTime());
                CookieLogger.verbose(LogTag.TO, "CookieEventManager.onDisconnected() - connected time " + MediaUtils.getSecondsBetween(cookie2.getDisconnectTime(), cookie2.getConnectTime()));
                long now = Long.parseLong(CookieUtils.timestampFormat.format(new Date()));
                long diff;

                // Measures from the last app-running time when set, otherwise from the disconnect
                // time; after a real disconnect that time was just written, so diff is about 0.
                if (lastRunningTime > 0)
                    diff = MediaUtils.getSecondsBetween(now, lastRunningTime);
                else
                    diff = MediaUtils.getSecondsBetween(now, cookie2.getDisconnectTime());

                CookieLogger.verbose(LogTag.TO, "CookieEventManager.onDisconnected() - diff = " + diff);

                // Takes the value of the first key above diff, or the last value when none is.
                // Example: diff 0 gives 5000 ms, diff 1000 gives 30000 ms and diff 10000 gives
                // 600000 ms.
                int delay = 0;
                for (int time : reconnectDelays.keySet()) {
                    delay = reconnectDelays.get(time);
                    if (time > diff) break;
                }

                // A connection that lasted 30 seconds or less from connect to disconnect is
                // rescheduled with the calibrate flag set to 1.
                if (MediaUtils.getSecondsBetween(cookie2.getDisconnectTime(), cookie2.getConnectTime()) <= 30) {
                    CookieLogger.verbose(LogTag.TO, "CookieEventManager.onDisconnected() - requsetConnect using CALIBRATE_RSSI ");
                    requestConnect(cookie.getAddress(), 1, delay);
                } else {
                    requestConnect(cookie.getAddress(), 0, delay);
                }
            }
        }
    }

    @Override
    public void onImmediateAlertChange(String address) {
        // call app
        if (CookieUtils.isCameraOn.get()) {
            CookieDatabase cookieDb = CookieDatabase.getInstance(context);
            CookieDevice cookie = cookieDb.getCookie(address);
            Intent intent = new Intent(CookieUtils.ACTION_COOKIE_EVENT);
            intent.putExtra("Extra_Cookie_Name", cookie.getNickname());
            context.sendBroadcast(intent);
        } else {
            CookieDatabase cookieDb = CookieDatabase.getInstance(context);
            CookieDevice cookie = cookieDb.getCookie(address);
            AlarmSoundService.getInstance(context).playSound("Call_From_Cookie", cookie.getAppCallType()+30);
            if (!cookieService.hasCallbacks()) {
                showAlertDialog(address, ConnectionState.CALL_APP);
            }
        }
    }

    @Override
    public void onWriteImmediateAlert(String deviceAddress) {
    }

    @Override
    public void onRemove(String deviceAddress) {
    }

    @Override
    public void onLed(String deviceAddress, int led) {
    }

    @Override
    public void onLocationUpdate(String requestId, Location location, String placeName) {
        CookieLogger.error(LogTag.CS, "onLocation() : latitude = " + location);
        // LocationManager2 answers with a null location when it has no fix or no permission.
        if (location == null) return;
        if ("CookienetLocation".equals(requestId)) {
            lastLocation = location;
            new LocationUpdateTask().execute(lastLocation);
            if (cookienetRunning.get()) {
                handler.sendEmptyMessageDelayed(WHAT_COOKIENET_LOCATION, 10 * 60 * 1000);
            }
        } else {
            GeofenceEvent event = new GeofenceEvent(requestId,
                    placeName,
                    GeofenceEvent.Transition.DISCONNECT.name(),
                    location.getLatitude(),
                    location.getLongitude(),
                    Long.parseLong(CookieUtils.timestampFormat.format(new Date())));
            CookieDatabase cookieDb = CookieDatabase.getInstance(context);
            cookieDb.insertGpsRecord(event);
            // Uploads the disconnect location with the stored credentials.
            new LocationQueryTask().execute(location);
        }
    }

    @Override
    public void onGeofence(String deviceAddress) {
    }

    @Override
    public void onFoundCookie(String deviceAddress) {
    }

    @Override
    public void onStateChanged(boolean cookienetActive, boolean refreshCounts) {
    }

    @Override
    public void onTxPower(String deviceAddress, int txPower) {
    }

    @Override
    public void onRssi(String deviceAddress, int rssi) {
    }

    @Override
    public void onImmediateAlarm(String deviceAddress, int alarmType) {
    }

    @Override
    public void onLinkLossAlarm(String deviceAddress, int alarmType) {
    }

    @Override
    public void onConnectAlarm(String deviceAddress, int alarmType) {
    }

    @Override
    public void onFlagsChanged(boolean bluetoothEnabled, boolean gpsEnabled, boolean networkEnabled) {

    }

    /**
     * Each trigger id starts with the 17-character Bluetooth address of its device; substring
     * throws if an id is shorter. The cookie is read before setGeofenceEntered, so its geofence
     * flag still holds the state from before this transition.
     */
    public void onGeofenceTransition(int transition, String[] triggerIds) {
        CookieDatabase cookieDb = CookieDatabase.getInstance(context);
        for (String id : triggerIds) {
            CookieLogger.debug(LogTag.S, "onGeofenceTransition - Id = " + id);
            String address = id.substring(0,17);
            CookieDevice cookie = cookieDb.getCookie(address);
            boolean inGeofence = cookieDb.setGeofenceEntered(address, id, transition == Geofence.GEOFENCE_TRANSITION_ENTER);
            // The alarm changes only when the stored map-use flag differs from the new geofence
            // state, and only on entry or while connected. Leaving with the alarm on uses the
            // alarm-sound timeout ordinal, as a connect does. Every other case passes 0.
            if (cookie.isGeofenceEntered() != inGeofence && (inGeofence || cookie.isConnected())) {
                cookieService.writeLinkLossAlert(address, !inGeofence && cookie.isLinkLossOn() ? AlarmTimeout.valueOf(cookie.getLinkLossTimeout()).ordinal() : AlarmTimeout.OFF.ordinal());
            }
            // Leaving a geofence while disconnected schedules a reconnect alarm without the
            // calibrate flag.
            if (!inGeofence && !cookie.isConnected()) {
                CookieLogger.error(LogTag.S, "CookieEventManager.onGeofenceTransition() - WHAT_REQUEST_CONNECT");
                // The 10 * 60 key must stay in reconnectDelays, or get() returns null and unboxing it
                // to int throws. With the current table this schedules a reconnect after 5000 ms.
                requestConnect(cookie.getAddress(), 0, reconnectDelays.get(10*60));
            }
            // Forwards each id's address to the service after the alarm and reconnect handling.
            cookieService.onGeofence(address);
        }
    }

    public void initBluetooth() {
        cookieService.initBluetooth();
    }

    /**
     * Removes the device from the service first, so the connect starts fresh with delay 0.
     */
    public void connectCookie(String address, boolean keepReconnect) {
        cookieService.removeDevice(address);
        cookieService.connectDevice(address, keepReconnect, 0);
    }

    /**
     * Marks every device disconnected first, so the next onConnected for each takes the change
     * path, then connects only the enabled ones.
     */
    public void connectDevices(boolean keepReconnect) {
        CookieDatabase cookieDb = CookieDatabase.getInstance(context);
        ArrayList<CookieDevice> cookies = cookieDb.getAllCookies();
        for (CookieDevice cookie : cookies) {
            cookieDb.setConnectState(cookie.getAddress(), ConnectionState.DISCONNECTED);
            if (cookie.isCookieUse()) {
                cookieService.connectDevice(cookie.getAddress(), keepReconnect, 0);
            }
        }
    }

    public void disconnectDevices() {
        CookieDatabase cookieDb = CookieDatabase.getInstance(context);
        ArrayList<CookieDevice> cookies = cookieDb.getAllCookies();
        for (CookieDevice cookie : cookies) {
            cookieService.disconnectDevice(cookie.getAddress(), true);
        }
    }

    /**
     * Broadcasts a state for every device: 0 for disabled, 1 for connected, 2 for enabled but
     * disconnected. Unlike broadcastCookieState, no images are attached.
     */
    public void startCookieCamera() {
        // While this flag is set, needNotifyAlarm returns false, and connect and disconnect
        // changes are broadcast instead.
        CookieUtils.isCameraOn.set(true);
        CookieDatabase cookieDb = CookieDatabase.getInstance(context);
        ArrayList<CookieDevice> cookies = cookieDb.getAllCookies();
        ArrayList<CookieParcel> parcelList = new ArrayList<CookieParcel>();
        for (CookieDevice cookie : cookies) {
            int state = 0;
            if (cookie.isCookieUse()) {
                state = cookie.isConnected() ? 1 : 2;
            }
            CookieParcel parcel = new CookieParcel(cookie.getAddress(), cookie.getNickname(), state);
            parcelList.add(parcel);
        }

        Intent intent = new Intent(CookieUtils.ACTION_COOKIE_STATUS);
        intent.putParcelableArrayListExtra("Extra_Cookie_States", parcelList);
        context.sendBroadcast(intent);
    }

    /**
     * Keeps at most one alarm per address: any earlier one is cancelled and dropped from the map,
     * then a new broadcast is set delay ms from now. The map entry is what makes the receiver act.
     */
    private void requestConnect(String address, int calibrateRssi, int delay) {
        CookieLogger.verbose(LogTag.S, "CookieEventManager.requestConnect() : address = " + address + ", ConnectDelay = " + delay);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent old = pendingIntents.get(address);
        if (old != null) {
            pendingIntents.remove(address);
            am.cancel(old);
        }

        Intent intent = new Intent(CookieUtils.ACTION_COOKIE_ALARM);
        intent.putExtra("Extra_Address", address);
        intent.putExtra("Extra_Calibrate_Rssi", calibrateRssi);
        // The request code is the address hash, and FLAG_CANCEL_CURRENT replaces any matching
        // PendingIntent so the new extras take effect.
        PendingIntent pi = PendingIntent.getBroadcast(context, address.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        pendingIntents.put(address, pi);
        // From KITKAT on, set() may be deferred by the system, so setExact keeps the computed
        // delay; RTC_WAKEUP fires even while the device sleeps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
        }
    }

    /**
     * Sends a one-entry status list with the same state codes as startCookieCamera, adding the
     * stored image bytes when there are any.
     */
    private void broadcastCookieState(CookieDevice cookie) {
        ArrayList<CookieParcel> parcelList = new ArrayList<CookieParcel>();
        int state = 0;
        if (cookie.isCookieUse()) {
            state = cookie.isConnected() ? 1 : 2;
        }
        CookieDatabase cookieDb = CookieDatabase.getInstance(context);
        CookieParcel parcel = new CookieParcel(cookie.getAddress(), cookie.getNickname(), state);
        byte[] imageBytes = cookieDb.getCookieImage(cookie.getAddress());
        if (imageBytes != null) {
            parcel.setData(imageBytes);
        }
        parcelList.add(parcel);

        Intent intent = new Intent(CookieUtils.ACTION_COOKIE_STATUS);
        intent.putParcelableArrayListExtra("Extra_Cookie_States", parcelList);
        context.sendBroadcast(intent);
    }

    /**
     * Returns at once; the outcome arrives later as the ACTION_COOKIE_SETIMAGE broadcast.
     */
    public void sendSetImage(Bundle bundle) {
        Message msg = handler.obtainMessage();
        msg.what = WHAT_SET_IMAGE;
        msg.obj = bundle;
        handler.sendMessage(msg);
    }

    /**
     * Queues the request for handleMessage on the handler thread.
     */
    public void sendConnectRequest(ConnectRequest request) {
        Message msg = handler.obtainMessage();
        msg.what = WHAT_CONNECT_REQUEST;
        msg.obj = request;
        handler.sendMessage(msg);
    }

    /**
     * Starts only when not already running and a user is stored: the location is requested now,
     * the name list after 60,000 ms and the stop after 600,000 ms. removeMessages before each send
     * keeps a single copy of each timer.
     */
    public void startCookienet() {
        if (!cookienetRunning.get()) {
            CookieLogger.verbose(LogTag.S, "startCookienet");
            CookieDatabase cookieDb = CookieDatabase.getInstance(context);
            CookieInfo cookieInfo = cookieDb.getUser("");
            if (cookieInfo != null) {
                cookienetRunning.set(true);
                handler.removeMessages(WHAT_COOKIENET_LOCATION);
                handler.sendEmptyMessage(WHAT_COOKIENET_LOCATION);
                handler.removeMessages(WHAT_COOKIENET_NAMELIST);
                handler.sendEmptyMessageDelayed(WHAT_COOKIENET_NAMELIST, 60*1000);
                handler.removeMessages(WHAT_COOKIENET_STOP);
                handler.sendEmptyMessageDelayed(WHAT_COOKIENET_STOP, 10*60*1000);
            }
        }
    }

    /**
     * Does nothing while callbacks are registered with the service. Scan and connect steps already
     * posted still run but stop rescheduling once the flag is false.
     */
    public void stopCookienet() {
        if (!cookieService.hasCallbacks()) {
            CookieLogger.verbose(LogTag.S, "stopCookienet");
            cookienetRunning.set(false);
            handler.removeMessages(WHAT_COOKIENET_LOCATION);
            handler.removeMessages(WHAT_COOKIENET_NAMELIST);
            handler.removeMessages(WHAT_COOKIENET_STOP);
        }
    }

    /**
     * A PowerManager wake lock is reference counted by default, so each acquire needs its own
     * release; a release call when the lock is not held is skipped.
     */
    public void acquireWakelock(boolean acquire) {
        if (acquire) {
            cookieWakeLock.acquire();
        } else if (cookieWakeLock.isHeld()) {
            cookieWakeLock.release();
        }
    }

    public boolean hasCookies() {
        CookieDatabase cookieDb = CookieDatabase.getInstance(context);
        ArrayList<CookieDevice> cookies = cookieDb.getAllCookies();
        return (cookies != null && cookies.size() > 0);
    }

    private boolean needNotifyAlarmConnect(Context context, CookieDevice cookie) {
        // true only when needNotifyAlarm passes and the connect alarm is on for this device.
        boolean show = false;
        if (needNotifyAlarm(context, cookie)) {
            if (cookie.isAppConnectOn()) {
                CookieLogger.debug(LogTag.S, "needNotifyAlarmConnect() - notify alarm, address = " + cookie.getAddress());
                show = true;
            } else {
                CookieLogger.debug(LogTag.S, "needNotifyAlarmConnect() - cookie alram disabled, address = " + cookie.getAddress());
            }
        } else {
            CookieLogger.debug(LogTag.S, "needNotifyAlarmConnect() - cookie alram disabled, address = " + cookie.getAddress());
        }
        return show;
    }

    private boolean needNotifyAlarmDisconnect(Context context, CookieDevice cookie) {
        // Same chain as the connect case, ending in the link-loss alarm setting.
        boolean show = false;
        if (needNotifyAlarm(context, cookie)) {
            if (cookie.isAppLinkLossOn()) {
                CookieLogger.debug(LogTag.S, "needNotifyAlarmDisconnect() - notify alarm, address = " + cookie.getAddress());
                show = true;
            } else {
                CookieLogger.debug(LogTag.S, "needNotifyAlarmDisconnect() - linklossalarm disable = " + cookie.getAddress());
            }
        } else {
            CookieLogger.debug(LogTag.S, "needNotifyAlarmDisconnect() - notify alarm disabled, address = " + cookie.getAddress());
        }
        return show;
    }

    /**
     * Checks in order: null, RESTARTED state, disabled, alarm off, inside a geofence, camera
     * running. The first that matches logs its reason and the result stays false.
     */
    private boolean needNotifyAlarm(Context context, CookieDevice cookie) {
        boolean show = false;
        if (cookie == null) {
            CookieLogger.error(LogTag.S, "needNotifyAlarm() - cookie is null");
        } else if (cookie.getState() == ConnectionState.RESTARTED) {
            CookieLogger.debug(LogTag.S, "needNotifyAlarm() - cookie is restarted, address = " + cookie.getAddress());
        } else if (!cookie.isCookieUse()) {
            CookieLogger.debug(LogTag.S, "needNotifyAlarm() - cookie is disbled, address = " + cookie.getAddress());
        } else if (!cookie.isCookieAlarmOn()) {
            CookieLogger.debug(LogTag.S, "needNotifyAlarm() - cookie alarm disabled, address = " + cookie.getAddress());
        } else if (cookie.isGeofenceEntered()) {
            CookieLogger.debug(LogTag.S, "needNotifyAlarm() - cookie in geofence, address = " + cookie.getAddress());
        } else if (CookieUtils.isCameraOn.get()) {
            CookieLogger.debug(LogTag.S, "needNotifyAlarm() - cookieCamera is running");
        } else {
            show = true;
        }

        return show;
    }

    /**
     * The context is the service, and starting an activity from a non-activity context needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private void showAlertDialog(String address, ConnectionState alertType) {
        Intent intent = new Intent(context, AlertDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Extra_Address", address);
        intent.putExtra("Extra_Alert_Type", alertType);
        context.startActivity(intent);
    }

    /**
     * Fires for alarms set in requestConnect. The action is compared without case, and the
     * calibrate flag defaults to 0.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase(CookieUtils.ACTION_COOKIE_ALARM)) {
                CookieLogger.error(LogTag.CS, "AlarmBroadcastReceiver - ACTION_COOKIE_ALARM");
                String address = intent.getStringExtra("Extra_Address");
                int calibrateRssi = intent.getIntExtra("Extra_Calibrate_Rssi", 0);
                // only act on alarms that were scheduled through requestConnect()
                if (address != null && pendingIntents.remove(address) != null) {
                    // Holds the CPU until onConnected or onDisconnected calls releaseWakelock with
                    // no alarm left pending.
                    alarmWakeLock.acquire();
                    cookieService.connectDevice(address, false, calibrateRssi);
                }
            }
        }
    };

    /**
     * Builds the alarm map, the receiver registration and the wake lock together, so any alarm
     * broadcast finds all three ready.
     */
    private void registerAlarmReceiver() {
        pendingIntents = new ConcurrentHashMap<String, PendingIntent>();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CookieUtils.ACTION_COOKIE_ALARM);
        context.registerReceiver(alarmReceiver, filter);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        alarmWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeupAlarm");
        // Not counted: alarms firing for several addresses hold it once, and one release ends it.
        alarmWakeLock.setReferenceCounted(false);
    }

    /**
     * Releases only when no reconnect alarm is pending, so an alarm still waiting for another
     * address keeps the lock held.
     */
    private void releaseWakelock() {
        CookieLogger.error(LogTag.CS, "releaseWakelock - mPendingIntentMap = " + pendingIntents.size());
        if (pendingIntents.size() <= 0 && alarmWakeLock.isHeld()) {
            CookieLogger.error(LogTag.CS, "releaseWakelock - release!!= ");
            alarmWakeLock.release();
        }
    }

    /**
     * Sets the base that onDisconnected uses for the reconnect delay until the next real
     * connection.
     */
    public void onRunningApp() {
        lastRunningTime = Long.parseLong(CookieUtils.timestampFormat.format(new Date()));
        CookieLogger.debug(LogTag.S, "onRunningApp - state = " + lastRunningTime);
    }

    /**
     * Looks only at the first stored device: connected keeps the connected notification, a
     * disconnect under 300 seconds old keeps the disconnected notification, and anything else,
     * including no devices at all, ends the foreground notification.
     */
    public void onAppStopped() {
        CookieDatabase cookieDb = CookieDatabase.getInstance(context);
        ArrayList<CookieDevice> cookies = cookieDb.getAllCookies();
        if (cookies != null && cookies.size() > 0) {
            long now = Long.parseLong(CookieUtils.timestampFormat.format(new Date()));
            CookieDevice cookie = cookies.get(0);
            if (cookie.isConnected()) {
                cookieService.updateNotification(ConnectionState.CONNECTED, cookie.getNickname(), 1);
            } else {
                if (MediaUtils.getSecondsBetween(now, cookie.getDisconnectTime()) < 5 * 60) {
                    cookieService.updateNotification(ConnectionState.DISCONNECTED, cookie.getNickname(), 0);
                } else {
                    cookieService.stopForegroundNotification();
                }
            }
        } else {
            cookieService.stopForegroundNotification();
        }
    }

    /**
     * Writes the stored timeout ordinal to the given address without checking the link-loss switch
     * or the geofence state.
     */
    public void notifyCookieState(CookieDevice cookie, String address) {
        AlarmTimeout timeout = AlarmTimeout.valueOf(cookie.getLinkLossTimeout());
        cookieService.writeLinkLossAlert(address, timeout.ordinal());
    }

    /**
     * Uploads a per-device disconnect location with the stored credentials, returning null when no
     * user is stored.
     */
    private class LocationQueryTask extends AsyncTask<Location, Void, LostCookiesResponse> {

        @Override
        protected LostCookiesResponse doInBackground(Location... locations) {
            return queryLocation(locations);
        }

        protected LostCookiesResponse queryLocation(Location... locations) {
            Location location = locations[0];
            CookieDatabase cookieDb = CookieDatabase.getInstance(context);
            ApiClient apiClient = new ApiClient(context);
            CookieInfo cookieInfo = cookieDb.getUser("");
            if (cookieInfo != null) {
                return apiClient.updateLocation(cookieInfo.getEmail(), cookieInfo.getPassword(),
                        location.getLatitude(), location.getLongitude());
            }
            return null;
        }
    }

    /**
     * Uploads the cookienet fix and, on success, replaces the target lists the scan and queue
     * steps read.
     */
    private class LocationUpdateTask extends AsyncTask<Location, Void, LostCookiesResponse> {

        @Override
        protected LostCookiesResponse doInBackground(Location... locations) {
            return updateLocation(locations);
        }

        protected LostCookiesResponse updateLocation(Location... locations) {
            Location location = locations[0];
            CookieDatabase cookieDb = CookieDatabase.getInstance(context);
            ApiClient apiClient = new ApiClient(context);
            CookieInfo cookieInfo = cookieDb.getUser("");
            LostCookiesResponse response = null;

            if (cookieInfo != null) {
                response = apiClient.updateLocation(
                        cookieInfo.getEmail(),
                        cookieInfo.getPassword(),
                        location.getLatitude(),
                        location.getLongitude());
            }

            if (response != null && response.isSuccess()) {
                // Same lock handleMessage takes when reading lostCookies; a failed upload leaves
                // the previous lists in place.
                synchronized (CookieEventManager.this) {
                    if (response.lostCookies != null) {
                        targetNames = new ArrayList<String>(Arrays.asList(response.lostCookies));
                        // An empty name list leaves listReady false, so NAMELIST keeps waiting.
                        listReady.set(targetNames.size() > 0);
                    } else {
                        listReady.set(false);
                        targetNames = null;
                    }

                    if (response.lostCookieList != null) {
                        lostCookies = response.lostCookieList;
                    } else {
                        lostCookies = null;
                    }
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(LostCookiesResponse result) {
            handleResult(result);
        }

        /**
         * Runs on the main thread after the upload. A success reports whether the list is ready,
         * and a null response reports cookienet inactive.
         */
        protected void handleResult(LostCookiesResponse response) {
            super.onPostExecute(response);
            if (response != null) {
                CookieLogger.error(LogTag.S, "AsyncUpdateLocation : result = " + response.statusCode);
                if (response.isSuccess()) {
                    cookieService.onStateChanged(listReady.get(), false);
                }
            } else {
                CookieLogger.error(LogTag.S, "AsyncUpdateLocation : result = error");
                cookieService.onStateChanged(false, false);
            }
        }
    }

    /**
     * Built on the caller's thread, then posted with a 1000 ms delay so the active geofences are
     * read and added on the handler thread; the listener only logs the add result.
     */
    private void setGeofence() {
        GeofenceManager geoManager = new GeofenceManager(context, new GeofenceOperationListener() {
            @Override
            public void onAdded(Status status) {
                CookieLogger.verbose(LogTag.S, "setGeofence:onAddResult = " + status);
            }

            @Override
            public void onRemoved(Status status) {

            }
        });

        Message msg = handler.obtainMessage();
        msg.what = WHAT_ADD_GEOFENCES;
        msg.obj = geoManager;
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Reports a found tag by name and coordinates to the server, then may schedule the found
     * notification.
     */
    private class AlarmSetTask extends AsyncTask<CookieLocation, Void, BaseResponse> {

        @Override
        protected BaseResponse doInBackground(CookieLocation... cookieLocations) {
            return runAlarmSet(cookieLocations);
        }

        protected BaseResponse runAlarmSet(CookieLocation... cookieLocations) {
            BaseResponse baseResp = null;
            if (cookieLocations != null && cookieLocations.length > 0) {
                CookieLocation cookieLocation = cookieLocations[0];
                CookieDatabase cookieDb = CookieDatabase.getInstance(context);
                CookieInfo cookieInfo = cookieDb.getUser("");
                ApiClient apiClient = new ApiClient(context);

                if (cookieInfo != null) {
                    // found cookie web process
                    baseResp = apiClient.foundCookie(cookieInfo.getEmail(),
                            cookieInfo.getPassword(),
                            cookieLocation.getName(),
                            cookieLocation.getLatitude(),
                            cookieLocation.getLongitude());
                }
                // step2 notification
                if (baseResp != null && baseResp.isSuccess()) {
                    // The notification is scheduled only when recordTodayNet returns a count above
                    // 0.
                    long count = cookieDb.recordTodayNet(cookieLocation.getName());
                    if (count > 0) {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        Intent netNotification = new Intent(context, CookieBroadcastReceiver.class);
                        netNotification.setAction(CookieUtils.FOUND_NOTIFICATION);
                        // Request code 0 and no flags give every found report the same
                        // PendingIntent, so each set() replaces the earlier alarm; RTC does not
                        // wake a sleeping device, so the alarm may fire late.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, netNotification, 0);
                        Calendar next = Calendar.getInstance();
                        next.setTimeInMillis(System.currentTimeMillis());
                        next.add(Calendar.SECOND,10);
                        am.set(AlarmManager.RTC, next.getTimeInMillis(), pendingIntent);
                    }
                } else {
                    // Any non-success answer becomes null, so handleResult treats a server failure
                    // the same as no stored user.
                    baseResp = null;
                }
            }

            return baseResp;
        }

        @Override
        protected void onPostExecute(BaseResponse baseResponse) {
            handleResult(baseResponse);
        }

        protected void handleResult(BaseResponse baseResponse) {
            super.onPostExecute(baseResponse);

            // Tells the service that cookienet is active and its counts need refreshing after a
            // successful report.
            if (baseResponse != null && baseResponse.isSuccess()) {
                cookieService.onStateChanged(true, true);
            }
        }
    }
}
