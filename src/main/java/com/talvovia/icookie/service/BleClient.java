/*
 * Declares the BLE operations offered to callers: scanning, connecting and disconnecting devices
 * by address, reading RSSI and TX power, writing alert and TX levels, and registering
 * BleEventListener callbacks. Every method returns a boolean, and its meaning is left to
 * implementations.
 */
package com.talvovia.icookie.service;

public interface BleClient {

	boolean isBluetoothEnabled();

	boolean registerCallback(BleEventListener listener);

	boolean disconnectDevice(String deviceAddress, boolean disconnectForce);

	boolean connectDevice(String deviceAddress, boolean keepReconnect, int calibrateRssi);

	boolean startScan();

	boolean unregisterCallback(BleEventListener listener);

	boolean readRssi(String deviceAddress, boolean enable);

	boolean stopScan();

	boolean getState(String deviceAddress);

	boolean removeDevice(String deviceAddress);

	boolean readTxPower(String deviceAddress);

	boolean writeImmediateAlert(String deviceAddress, int alarmLevel);

	boolean writeLinkLossAlert(String deviceAddress, int alarmLevel);

	boolean writeTxPower(String deviceAddress, int level);
}
