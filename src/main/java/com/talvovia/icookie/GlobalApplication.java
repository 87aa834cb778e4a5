/*
 * At startup, reads the "Enable_Log" preference (false when unset) to switch logging on or off. It
 * then writes the log to icookie.log in the external cache directory and starts Crashlytics with a
 * build tag.
 */
package com.talvovia.icookie;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import android.app.Application;

/**
 * ClassName: GlobalApplication.java
 * <br>Description: 应用程序全局类
 */
public class GlobalApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		// 初始化调试LOG
		CookieLogger.setEnabled(new PrefsHelper(this).getBoolean("Enable_Log"));
		CookieLogger.setLogFile(getExternalCacheDir(), "icookie.log");

		// 初始化第三方库并设置构建日期
		Fabric.with(this, new Crashlytics());
		Crashlytics.setString("BuildDate", "0831538_86d18df6");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Clearing the path stops file writes, and later messages reach only logcat.
		CookieLogger.setLogFile(null, null);
	}
}
