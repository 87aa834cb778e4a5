/*
 * Implemented by the activity hosting CookieFrameFragment, which casts to it in onAttach.
 */
package com.talvovia.icookie.fragment;

import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.service.BleClient;

public interface ServiceHost {
    public BleClient getService();
    public CookieInfo getAccount();
}
