/*
 * Logs the new Firebase messaging token whenever Firebase reports a refresh; this code does not
 * store or send the token anywhere.
 */
package com.talvovia.icookie.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.talvovia.icookie.CookieLogger;

public class CookieFirebaseInstanceIdService extends FirebaseInstanceIdService {

	// Token refresh callback
	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();

		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		CookieLogger.debug(CookieLogger.LogTag.S, "Refreshed token: " + refreshedToken);
	}
}
