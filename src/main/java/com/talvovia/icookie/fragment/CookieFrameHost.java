/*
 * Operations that child fragments call on their parent frame: read the cached device, account and
 * location, reload them, switch views, and send alarm and transmit-power commands.
 */
package com.talvovia.icookie.fragment;

import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.model.GeofenceEvent;

public interface CookieFrameHost {
    public CookieDevice getCookie();
    public CookieInfo getAccount();
    public GeofenceEvent getLocation();
    public void refreshCookie();
    public void toggleStateView();
    public void toggleLocationView();
    public void adjustTxPower(int level);
    public void playAlarm(int level);
    public void readTxPower();
}
