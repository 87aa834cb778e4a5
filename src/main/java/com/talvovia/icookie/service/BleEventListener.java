package com.talvovia.icookie.service;

import android.location.Location;

import com.talvovia.icookie.model.ConnectionState;

/**
 * BLE callbacks. Most name the device by address string, but onRssi2 uses a device name, and
 * onStateChanged, onFlagsChanged and onScanFinished name no device.
 */
public interface BleEventListener {

	void onDeviceFound(String deviceAddress);

	void onRssi2(String deviceName, int rssi);

	void onLocationUpdate(String hwId, Location location, String macAddress);

	void onAlertType(String macAddress, ConnectionState value);

	void onMessage(String macAddress, String message);

	void onMessageWithCode(String macAddress, String text, int code);

	void onStateChanged(boolean enabled, boolean connected);

	void onFlagsChanged(boolean devicesAppeared, boolean devicesFound, boolean devicesBusy);

	void onDeviceLost(String deviceAddress);

	void onDeviceConnected(String deviceAddress, int alertLevel);

	void onDeviceDisconnected(String deviceAddress);

	void onRetry(String deviceAddress, int retryCount);

	void onScanFinished();

	void onDeviceRemoved(String deviceAddress);

	void onProgress(String deviceAddress, int value);

	void onAlertRead(String deviceAddress);

	void onValueChanged(String deviceAddress, int value);

	void onBatteryLevel(String deviceAddress, int value);

	void onError(String macAddress, int code);

	void onStatus(String macAddress, int code);
}
