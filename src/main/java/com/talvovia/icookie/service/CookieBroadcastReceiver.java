/*
 * Dispatches broadcast intents by action name, compared case-insensitively. Boot completion and
 * replacement of this app's own package start CookieService, and shutdown asks CookieEventManager
 * to disconnect devices. Camera actions start the camera, clear the camera flag, launch the splash
 * screen or forward an image request. Three notification actions show a found notice, show a
 * search notice or cancel a notice. The found branch schedules a REMOVE_NOTIFICATION alarm back to
 * this receiver, which links those two branches through the notification id.
 */
package com.talvovia.icookie.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieLogger.LogTag;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.activity.AlertDialogActivity;
import com.talvovia.icookie.activity.MainActivity;
import com.talvovia.icookie.activity.SplashActivity;
import com.talvovia.icookie.api.CookieEventManager;
import com.talvovia.icookie.model.ConnectionState;

import java.util.Calendar;

public class CookieBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		CookieLogger.debug(LogTag.S, "CookieBroadcastReceiver - " + action);

		// Looked up once per broadcast. It can be null, so each branch that uses it checks for
		// null first.
		CookieEventManager eventManager = CookieEventManager.getInstance();

		if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			CookieUtils.isAlarmOn.set(true);

			Intent serviceIntent = new Intent(context, CookieService.class);
			// The key "Extra_NotificationId" carries a boolean flag here, while the
			// REMOVE_NOTIFICATION branch reads the same key as an int id.
			serviceIntent.putExtra("Extra_NotificationId", true);

			context.startService(serviceIntent);
		} else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// Bluetooth state changes need no handling here
		} else if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
			onShutdown();
		} else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
			// Package broadcasts carry a "package:<name>" data URI whose scheme-specific part is
			// the bare name, so only an update of this app restarts the service.
			String packageName = intent.getData().getEncodedSchemeSpecificPart();

			// action 이 replace 이면서 package name 이 자기 자신이면 CookieService start
			if (packageName.equalsIgnoreCase(context.getPackageName())) {
				Intent serviceIntent = new Intent(context, CookieService.class);
				serviceIntent.putExtra("Extra_NotificationId", true);

				context.startService(serviceIntent);
			}
		} else if (action.equalsIgnoreCase(CookieUtils.ACTION_CAMERA_START)) {
			if (eventManager != null) {
				eventManager.startCookieCamera();
			}
		} else if (action.equalsIgnoreCase(CookieUtils.ACTION_CAMERA_STOP)) {
			CookieUtils.isCameraOn.set(false);
		} else if (action.equalsIgnoreCase(CookieUtils.ACTION_CAMERA_LAUNCH)) {
			Intent startCookieApp = new Intent(context, SplashActivity.class);
			// Starting an activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK because
			// there is no calling task to join.
			startCookieApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startCookieApp);
		} else if (action.equalsIgnoreCase(CookieUtils.ACTION_CAMERA_SETIMAGE)) {
			if (eventManager != null) {
				eventManager.sendSetImage(intent.getExtras());
			} else {
				// When the event manager is missing, a reply is still broadcast, with
				// Extra_SetImage_Result set to false.
				Intent responseIntent = new Intent(CookieUtils.ACTION_COOKIE_SETIMAGE);
				responseIntent.putExtra("Extra_SetImage_Result", false);

				context.sendBroadcast(responseIntent);
			}
		} else if (action.equalsIgnoreCase(CookieUtils.FOUND_NOTIFICATION)) {
			CookieLogger.verbose(LogTag.TO, "CookieBroadcastReceiver ACTION_FOUND_NOTIFICATION ");
			NotificationManager notification_manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder = new Notification.Builder(context);

			// The current time truncated to int gives each found notice its own id, so repeated
			// notices stack instead of replacing one another. The same id keys the removal alarm
			// below.
			int notificationId = (int) System.currentTimeMillis();
			builder.setSmallIcon(R.drawable.top_cookienet)
					.setContentTitle(context.getString(R.string.noti_cookienet_search_title))
					.setContentText(context.getString(R.string.noti_cookienet_search_content));

			final Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.addFlags(16);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(contentIntent);
			notification_manager.notify(notificationId, builder.build());
			context.sendBroadcast(new Intent(CookieUtils.FOUND_NOTIFICATION));

			// Remove the notification again after 10 seconds
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(context, CookieBroadcastReceiver.class);
			alarmIntent.setAction(CookieUtils.REMOVE_NOTIFICATION);
			alarmIntent.putExtra("Extra_NotificationId", notificationId);

			// Using notificationId as the request code keeps each removal PendingIntent distinct,
			// so a second found notice does not overwrite the first notice's pending removal.
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, notificationId, alarmIntent, 0);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, 10);
			// RTC does not wake the device. A notice posted at time t is therefore cancelled at t
			// plus 10 seconds, or at the first wake after that.
			alarmMgr.set(AlarmManager.RTC, calendar.getTimeInMillis(), alarmPendingIntent);
		} else if (action.equalsIgnoreCase(CookieUtils.SEARCH_NOTIFICATION)) {
			CookieLogger.verbose(LogTag.TO, "CookieBroadcastReceiver ACTION_SEARCH_NOTIFICATION ");
			NotificationManager notification_manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder = new Notification.Builder(context);

			builder.setSmallIcon(R.drawable.top_cookienet)
					.setContentTitle(context.getString(R.string.cookie_search_start))
					.setContentText(context.getString(R.string.nearplace_find_cookie));

			// Auto-cancel dismisses the search notice when it is tapped.
			builder.setAutoCancel(true);
			final Intent notificationIntent = new Intent(context, AlertDialogActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("Extra_Alert_Type", ConnectionState.SEARCH_COOKIE);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 990098,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(contentIntent);
			// The fixed id 990098, also used as the PendingIntent request code, makes a new search
			// notice replace the previous one instead of stacking.
			notification_manager.notify(990098, builder.build());
		} else if (action.equalsIgnoreCase(CookieUtils.REMOVE_NOTIFICATION)) {
			NotificationManager notification_manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// -1 is the default for a missing extra, so an intent without an id cancels nothing.
			int notificationId = intent.getIntExtra("Extra_NotificationId", -1);
			if (notificationId != -1) {
				notification_manager.cancel(notificationId);
			}
		}
	}

	/**
	 * Asks the event manager to disconnect devices before power-off, and does nothing when no
	 * instance exists.
	 */
	private void onShutdown() {
		CookieEventManager eventManager = CookieEventManager.getInstance();
		if (eventManager != null) {
			eventManager.disconnectDevices();
		}
	}
}
