package com.talvovia.icookie.service;

/**
 * BLE operations on devices named by address string; each call returns a boolean whose meaning is
 * left to the implementation.
 */
public interface BleClient {

	boolean startScan2();

	boolean registerCallback(BleEventListener listener);

	boolean connectDevice(String deviceAddress, boolean autoConnect);

	boolean connectDeviceWithTimeout(String deviceAddresss, boolean autoConnect, int connectTimeoutInSec);

	boolean stopScan2();

	boolean unregisterCallback(BleEventListener listener);

	boolean disconnectDevice(String deviceAddress, boolean disabconnect);

	boolean isBluetoothEnabled();

	boolean removeDevice(String deviceAddress);

	boolean writeAlert(String deviceAddress);

	boolean writeLinkLoss(String deviceAddress);

	boolean playAlarm(String deviceAddress, int alarmLevel);

	boolean playImmediateAlarm(String deviceAddress, int alarmLevel);

	boolean playLinkLossAlarm(String deviceAddress, int alarmLevel);
}
