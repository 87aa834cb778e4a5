package com.talvovia.icookie.fragment;

/**
 * setButtonBar carries the visibility of the button bar and the label of its next button.
 */
public interface CookieViewListener {
    public void setButtonBar(int visibility, String nextLabel);
    public void startNordicReset();
    public void startScan();
    public void connectSelectedCookie();
    public void openShop();
    public void startCsrReset();
}
