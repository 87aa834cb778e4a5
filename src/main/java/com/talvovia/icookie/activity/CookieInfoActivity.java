/*
 * Shows one cookie's details across three tab fragments and reacts to connection events for that
 * cookie. onCreate adds the fragments and wires a radio group that hides all three and shows the
 * chosen one, then loads the cookie record named by the address extra. The fragments reach that
 * record and the BLE client through the CookieSessionHost methods. Connection callbacks change the
 * cached record's state and show an alert only when the event's address matches and the state
 * really changes. Removing this cookie deletes its record and sends a flag back to the caller.
 */
package com.talvovia.icookie.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvovia.icookie.R;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.fragment.AlarmFragment;
import com.talvovia.icookie.fragment.CookieInfoFragment;
import com.talvovia.icookie.fragment.CookieSessionHost;
import com.talvovia.icookie.fragment.InfoFragment;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.service.BleClient;

/**
 * The Class CookieInfoActivity.
 */
public class CookieInfoActivity extends ServiceAlertActivity implements CookieSessionHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cookie_info);
        getActionBar().setTitle(R.string.cookie_info);

        initAlertViews();
        createFragments();

        tabGroup = (RadioGroup) findViewById(R.id.radio_cookie_info);
        // The listener is attached before the tab fields are found, but it does not run until
        // check() below.
        tabGroup.setOnCheckedChangeListener(tabChangeListener);
        
        cookieTab = (RadioButton) findViewById(R.id.radio_cookie_default);
        alarmTab = (RadioButton) findViewById(R.id.radio_alarm);
        addiTab = (RadioButton) findViewById(R.id.radio_addi_func);

        // check() fires the listener right away, which touches all three tab buttons and
        // fragments, so they must already be assigned.
        tabGroup.check(R.id.radio_cookie_default);
        address = getIntent().getStringExtra("Extra_Address");
        // Until this line getCookie() returns null.
        reloadCookie();
    }

    @Override
    public void onConnected(String address, String name) {
        // The !isConnected guard stops repeated connect events from alerting twice. For example,
        // two onConnected calls in a row for the same address give one alert, because the first
        // sets the state to CONNECTED.
        if (cookie.getAddress().equals(address) && !cookie.isConnected()) {
            // inform connected event
            cookie.setState(ConnectionState.CONNECTED);
            showAlert(address, true, getString(R.string.alert_connected, cookie.getNickname()),
                    R.drawable.icookie_top2);
        }
    }

    /**
     * The second parameter is not used here; only the address and current state decide.
     */
    @Override
    public void onDisconnected(final String address, int txpower) {
        if (cookie.getAddress().equals(address) && cookie.isConnected()) {
            cookie.setState(ConnectionState.DISCONNECTED);
            showAlert(address, false, getString(R.string.alert_disconnected, cookie.getNickname()),
                    R.drawable.icookie_top1);
        }
    }

    @Override
    public void onImmediateAlertChange(String address) {
        // A call-app alert is shown only while the cookie is marked connected.
        if (cookie.getAddress().equals(address) && cookie.isConnected()) {
            showAlert(address, true, getString(R.string.alert_call_app, cookie.getNickname()),
                    R.drawable.icookie_top3);
        }
    }

    @Override
    public void onWriteImmediateAlert(String address) {
        if (cookie.getAddress().equals(address)) {
            // The alarm tab's loading dialog closes once this callback arrives for this cookie.
            alarmFragment.dismissLoadingDialog();
        }
    }

    @Override
    public BleClient getService() {
        // Returns the client held by the base activity.
        return cookieService;
    }

    private RadioGroup.OnCheckedChangeListener tabChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Every tab is first reset to its normal look. Only the checked tab then gets the
            // focus look and is disabled, so the selected tab cannot be pressed again.
            cookieTab.setEnabled(true);
            alarmTab.setEnabled(true);
            addiTab.setEnabled(true);
            cookieTab.setBackgroundResource(R.color.transparent);
            alarmTab.setBackgroundResource(R.color.transparent);
            addiTab.setBackgroundResource(R.color.transparent);
            cookieTab.setTextAppearance(CookieInfoActivity.this, R.style.tab_button_normal);
            alarmTab.setTextAppearance(CookieInfoActivity.this, R.style.tab_button_normal);
            addiTab.setTextAppearance(CookieInfoActivity.this, R.style.tab_button_normal);

            // All three are hidden and at most one is shown again. An id other than these three
            // leaves none visible.
            transaction.hide(defaultFragment);
            transaction.hide(alarmFragment);
            transaction.hide(addiFragment);
            if (checkedId == R.id.radio_cookie_default) {
                cookieTab.setBackgroundResource(R.drawable.tap_focus);
                cookieTab.setTextAppearance(CookieInfoActivity.this, R.style.tab_button_select);
                cookieTab.setEnabled(false);
                transaction.show(defaultFragment);
            } else if (checkedId == R.id.radio_alarm) {
                alarmTab.setBackgroundResource(R.drawable.tap_focus);
                alarmTab.setTextAppearance(CookieInfoActivity.this, R.style.tab_button_select);
                alarmTab.setEnabled(false);
                transaction.show(alarmFragment);
            } else if (checkedId == R.id.radio_addi_func) {
                addiTab.setBackgroundResource(R.drawable.tap_focus);
                addiTab.setTextAppearance(CookieInfoActivity.this, R.style.tab_button_select);
                addiTab.setEnabled(false);
                transaction.show(addiFragment);
                // The info fragment is refreshed each time its tab is chosen; the other two are
                // not.
                addiFragment.refreshView(true);
            }
            transaction.commit();
        }
    };

    @Override
    public void reloadCookie() {
        // Replaces the cached record with a new database read for the same address.
        cookie = CookieDatabase.getInstance(this).getCookie(address);
    }

    @Override
    public CookieDevice getCookie() {
        return cookie;
    }

    @Override
    public void onRemove(String address) {
        // The removal of this screen's own cookie drops its record and tells the caller through
        // Extra_Cookie_Remove; another cookie's removal leaves this screen alone.
        if (!cookie.getAddress().equals(address)) {
            return;
        }
        // Uses the record's address, which equals the argument by the check above.
        CookieDatabase.getInstance(this).deleteCookie(cookie.getAddress());

        Intent data = new Intent();
        data.putExtra("Extra_Cookie_Remove", true);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The add order does not decide what is visible: the tab listener hides and shows the
     * fragments afterwards. commitAllowingStateLoss lets the commit go through even after state
     * has been saved.
     */
    private void createFragments() {
        defaultFragment = new CookieInfoFragment();
        alarmFragment = new AlarmFragment();
        addiFragment = new InfoFragment();
        FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.add(R.id.rel_frag_container, addiFragment);
        tx.add(R.id.rel_frag_container, alarmFragment);
        tx.add(R.id.rel_frag_container, defaultFragment);
        tx.commitAllowingStateLoss();
    }

    @Override
    public void onTxPower(String address, int txpower) {
        // Transmit power is passed to the info fragment only for this cookie's address.
        if (cookie.getAddress().equals(address)) {
            addiFragment.setTxPowerLevel(address, txpower);
        }
    }

    private RadioButton cookieTab;
    private RadioButton alarmTab;
    private RadioButton addiTab;

    private RadioGroup tabGroup;

    private AlarmFragment alarmFragment;
    private CookieInfoFragment defaultFragment;
    private InfoFragment addiFragment;

    /** The cookie. */
    private CookieDevice cookie;
    /**
     * Read from the intent in onCreate; reloadCookie looks up the record by it.
     */
    private String address;
}
