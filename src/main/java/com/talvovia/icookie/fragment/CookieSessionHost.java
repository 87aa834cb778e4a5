/*
 * Supplies the Bluetooth client and current cookie device, and asks the host to reload that
 * device.
 */
package com.talvovia.icookie.fragment;

import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.service.BleClient;

public interface CookieSessionHost {
    public BleClient getService();
    public CookieDevice getCookie();
    public void reloadCookie();
}
