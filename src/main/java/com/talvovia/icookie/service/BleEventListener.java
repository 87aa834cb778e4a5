/*
 * Receives asynchronous BLE-side events: connection and state changes, scan hits with RSSI, TX
 * power, location updates keyed by a request id with a place name, and alarm triggers carrying an
 * integer alarm type. It is the type passed to BleClient.registerCallback and unregisterCallback.
 * Implementations therefore see events for every device, and must filter by the address argument
 * where a per-device view is needed.
 */
package com.talvovia.icookie.service;

import android.location.Location;

import com.talvovia.icookie.model.ConnectionState;

/**
 * BLE callbacks. Most name the device by address string, and
 * onStateChanged, onFlagsChanged and onScanFinished name no device.
 */
public interface BleEventListener {

	void onImmediateAlertChange(String deviceAddress);

	void onTxPower(String deviceAddress, int txPower);

	void onLocationUpdate(String requestId, Location location, String placeName);

	void onCookieState(String deviceAddress, ConnectionState state);

	void onConnected(String deviceAddress, String name);

	void onCookieScan(String deviceAddress, String name, int rssi);

	void onStateChanged(boolean cookienetActive, boolean refreshCounts);

	void onFlagsChanged(boolean bluetoothEnabled, boolean gpsEnabled, boolean networkEnabled);

	void onWriteImmediateAlert(String deviceAddress);

	void onDisconnected(String deviceAddress, int reason);

	void onRemove(String deviceAddress);

	void onRssi(String deviceAddress, int rssi);

	void onScanFinished();

	void onGeofence(String deviceAddress);

	void onLed(String deviceAddress, int led);

	void onFoundCookie(String deviceAddress);

	void onImmediateAlarm(String deviceAddress, int alarmType);

	void onPlayAlarm(String deviceAddress, int alarmType);

	void onLinkLossAlarm(String deviceAddress, int alarmType);

	void onConnectAlarm(String deviceAddress, int alarmType);
}
