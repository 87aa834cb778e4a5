package com.talvovia.icookie.fragment;

/**
 * onCookieEvent carries a button code and the id of the device it came from.
 */
public interface CookieViewListener {
    public void onCookieEvent(int button, String cookieId);
    public void onRefresh();
    public void onConnecting();
    public void onDisconnected();
    public void showSignal();
    public void hideSignal();
}
