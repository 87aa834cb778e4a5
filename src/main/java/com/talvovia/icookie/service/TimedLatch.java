package com.talvovia.icookie.service;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One-shot wait with a timeout, 1000 ms by default. reset must run before await, release or
 * onPending, because the latch is null until then.
 */
public abstract class TimedLatch {

	private CountDownLatch latch;

	private long timeoutMillis;

	private long remainingMillis;

	public TimedLatch() {
		this(1000L);
	}

	public TimedLatch(long timeout) {
		this.timeoutMillis = timeout;
		this.remainingMillis = this.timeoutMillis;
	}

	public abstract boolean check(Bundle bundle);

	/**
	 * Each call sets the next await back to the full timeout; the bundle is not used here.
	 */
	public boolean onPending(Bundle bundle) {
		boolean result = false;

		synchronized (this) {

			this.remainingMillis = this.timeoutMillis;

			result = (this.latch.getCount() > 0);
		}

		return (result);
	}

	public void reset() {
		this.latch = new CountDownLatch(1);
	}

	public void await() throws InterruptedException {
		// Returns when released or when the time runs out, and gives no sign of which happened.
		this.latch.await(this.remainingMillis, TimeUnit.MILLISECONDS);
	}

	public void release() {
		this.latch.countDown();
	}
}
