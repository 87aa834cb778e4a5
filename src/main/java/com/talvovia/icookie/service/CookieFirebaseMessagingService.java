/*
 * Handles Firebase push data messages. Every data pair is logged, and then the message branches on
 * push_type. Type "30" parses lat and lng into a ConnectRequest for the cid and passes it to
 * CookieEventManager. Type "31" sends an explicit SEARCH_NOTIFICATION broadcast to
 * CookieBroadcastReceiver, which posts the search notice. Nothing beyond logging happens when
 * push_type is absent, has another value, or the event manager instance is null, and that null
 * check covers type "31" too.
 */
package com.talvovia.icookie.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieLogger.LogTag;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.api.CookieEventManager;
import com.talvovia.icookie.model.ConnectRequest;

import java.util.Map;

public class CookieFirebaseMessagingService extends FirebaseMessagingService {

	// Push message received callback
	@Override
	public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		CookieLogger.debug(LogTag.S, "From : " + remoteMessage.getFrom());

		Map<String, String> data = remoteMessage.getData();

		for (String key : data.keySet()) {
			String value = data.get(key);
			CookieLogger.debug(LogTag.S, "Data : key = " + key + ", value = " + value);
		}

		String message = data.get("locKey");

		String pushType = data.get("push_type");
		String cId = data.get("cid");
		String collapseKey = data.get("collapse_key");

		CookieEventManager eventManager = CookieEventManager.getInstance();

		if (eventManager != null && pushType != null) {
			if (pushType.equalsIgnoreCase("30")) {
				// 쿠키를 찾았다
				CookieLogger.verbose(LogTag.TO, "ALERT_COOKIE_FIND found cookie");

				// Type "30" requires lat and lng as decimal strings, such as "37.5". parseDouble
				// throws on a missing value or on non-numeric text.
				double latitude = Double.parseDouble(data.get("lat"));
				double longitude = Double.parseDouble(data.get("lng"));

				eventManager.sendConnectRequest(new ConnectRequest(cId, latitude, longitude));
			} else if (pushType.equalsIgnoreCase("31")) {
				CookieLogger.verbose(LogTag.TO, "ALERT_COOKIENET_SEARCH_COOKIE send notification");

				// Naming the receiver class makes this an explicit broadcast, so it reaches this
				// app's CookieBroadcastReceiver directly.
				Intent intent = new Intent(CookieFirebaseMessagingService.this.getApplicationContext(),
						CookieBroadcastReceiver.class);
				intent.setAction(CookieUtils.SEARCH_NOTIFICATION);
				sendBroadcast(intent);
			}
		}
	}
}
