package com.talvovia.icookie.service;

import android.os.Bundle;

/**
 * One queued BLE action, paired with the latch that signals its completion and an optional bundle
 * of arguments.
 */
public class BleOperation {

	public enum E_Action {
		GATTSERVER, // GATT Server
		STARTSCAN, // Start Scanning
		STOPSCAN, // Stop Scanning
		GETSTATE, // Request State
		CONNECT, // Connect Device
		DISCONNECT, // Disconnect Device
		REMOVE, // Remove Device
		WRITEALERT, // Write Alert
		WRITELINKLOSS, // Write Link Loss
		ALARM_PLAY, // Alarm Play
		ALARM_IMMEDIATE, // Immediate Alarm Play
		ALARM_LINKLOSS, // Link Loss Alarm Play
		ALARM_CONNECT
		// Connect Alarm Play
	}

	private E_Action type;

	private TimedLatch latch;

	private Bundle bundle;

	public BleOperation(E_Action type, TimedLatch latch) {
		this.type = type;
		this.latch = latch;
	}

	public BleOperation(E_Action type, TimedLatch latch, Bundle bundle) {
		this(type, latch);
		this.bundle = bundle;
	}

	public E_Action getType() {
		return (this.type);
	}

	public Bundle getBundle() {
		return (this.bundle);
	}

	/**
	 * The latch is reset before check, so a release left over from an earlier run cannot end this
	 * wait early.
	 */
	public boolean execute() {
		this.latch.reset();
		return (this.latch.check(this.bundle));
	}

	/**
	 * Through onPending this restarts the wait timeout; the pending result is discarded.
	 */
	public void checkPending() {
		this.latch.onPending(this.bundle);
	}

	public void waitForCompletion() throws InterruptedException {
		this.latch.await();
	}

	public void releaseWithNoCheck() {
		this.latch.release();
	}

	/**
	 * Equality uses the action type only, so two operations of the same type but with different
	 * bundles count as equal, for example when searching a queue.
	 */
	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object != null && this.getClass() == object.getClass()) {
			BleOperation info = (BleOperation) object;
			if (this.type == info.type) {
				result = true;
			}
		}
		return (result);
	}

	@Override
	public String toString() {
		return (this.type.toString());
	}
}
