/*
 * Shows one cookie device in three child fragments (state, signal and location) and reloads them
 * from the database when connection, location, geofence or found-device events arrive. The hosting
 * activity must implement ServiceHost, whose Bluetooth client delivers events after
 * registerListener and stops after onStop unregisters. refreshCookie reloads the device and its
 * GPS record since disconnection, rebinds the children and schedules quick tips through the
 * handler. The children call back through CookieFrameHost to cross-fade between the state view and
 * the signal or location view, and to send alarm and transmit-power commands.
 */
package com.talvovia.icookie.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.R;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.model.GeofenceEvent;
import com.talvovia.icookie.service.BleEventListener;
import com.talvovia.icookie.widget.QuickTipView;

public class CookieFrameFragment extends Fragment implements CookieFrameHost, BleEventListener {
    private static final int MSG_REFRESH = 4001;
    private static final int MSG_CONNECTED = 4002;
    private static final int MSG_QUICK_TIP = 4003;
    private static final int MSG_IMMEDIATE_ALERT = 4004;
    /**
     * Delays in milliseconds: a cleared tip is cleared again every 15 s, and an immediate-alert
     * tip stays 5 s before MSG_QUICK_TIP clears it.
     */
    private static final int DELAY_TIP = 15000;
    private static final int DELAY_QUICK_TIP = 5000;


    private ServiceHost host;
    /**
     * Bound to the looper of the thread that constructs the fragment, so work posted here from
     * event callbacks runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // MSG_REFRESH and MSG_CONNECTED both just reload the device; they differ only in which
            // callback sends them.
            switch (msg.what) {
                case MSG_REFRESH:
                    refreshCookie();
                    break;
                case MSG_CONNECTED:
                    refreshCookie();
                    break;
                // Clears the tip and re-posts itself 15 s later, so the cycle repeats until
                // something removes the message; removing first keeps at most one copy pending.
                case MSG_QUICK_TIP:
                    stateFragment.setQuickTipType(null);
                    handler.removeMessages(MSG_QUICK_TIP);
                    handler.sendEmptyMessageDelayed(MSG_QUICK_TIP, DELAY_TIP);
                    break;
                // Shows the alert tip for 5 s, after which MSG_QUICK_TIP clears it and resumes the
                // 15 s cycle.
                case MSG_IMMEDIATE_ALERT:
                    handler.removeMessages(MSG_QUICK_TIP);
                    stateFragment.setQuickTipType(QuickTipView.QuickTipType.IMMEDIATE_ALERT);
                    handler.sendEmptyMessageDelayed(MSG_QUICK_TIP, DELAY_QUICK_TIP);
                    break;
            }
        }
    };

    /**
     * Set in onActivityCreated; the event and toggle methods use them without null checks, so
     * events must not arrive before that point.
     */
    private CookieStateFragment stateFragment;
    private CookieSignalFragment signalFragment;
    private CookieLocationFragment locationFragment;

    private View stateLayout;
    private View signalLayout;
    private View locationLayout;

    /**
     * Flipped by the toggle methods before their animations start; true means the signal view, or
     * the location view, is the one being shown over the state view.
     */
    private boolean stateShown;
    private boolean locationShown;

    private String cookieId;
    /**
     * Null until the first refreshCookie; onConnected, onDisconnected and the command methods
     * dereference it.
     */
    private CookieDevice cookie;
    /**
     * Latest GPS record since the device disconnected; may be null, which keeps the state view out
     * of map mode.
     */
    private GeofenceEvent location;

    public static CookieFrameFragment newInstance(String cookieAddress) {
        CookieFrameFragment fragment = new CookieFrameFragment();
        // This id keys the database lookups and is matched exactly against location events. It
        // is kept in the saved state for the fragment the system recreates.
        fragment.cookieId = cookieAddress;
        return fragment;
    }

    public CookieFrameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id under the same key onSaveInstanceState writes; on a fresh start the
        // value from newInstance stays.
        if (savedInstanceState != null)
            cookieId = savedInstanceState.getString("Extra_Address");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Extra_Address", cookieId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cookie_frame, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = getView();
        stateLayout = rootView.findViewById(R.id.layout_state);
        signalLayout = rootView.findViewById(R.id.layout_signal);
        locationLayout = rootView.findViewById(R.id.layout_location);

        // The children are created here, not in onCreate, because they attach to layouts that
        // exist only after onCreateView. A recreated fragment gets them back from the child
        // manager.
        if (savedInstanceState == null) {
            stateFragment = CookieStateFragment.newInstance(this);
            signalFragment = CookieSignalFragment.newInstance(this);
            locationFragment = CookieLocationFragment.newInstance(this);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.layout_state, stateFragment);
            transaction.add(R.id.layout_signal, signalFragment);
            transaction.add(R.id.layout_location, locationFragment);
            transaction.commit();
        } else {
            // findFragmentById with a container id returns the child added to that container in
            // the first branch.
            stateFragment = (CookieStateFragment) getChildFragmentManager().findFragmentById(R.id.layout_state);
            signalFragment = (CookieSignalFragment) getChildFragmentManager().findFragmentById(R.id.layout_signal);
            locationFragment = (CookieLocationFragment) getChildFragmentManager().findFragmentById(R.id.layout_location);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement ServiceHost; a failed cast is rethrown with the
            // activity's string as the message.
            host = (ServiceHost)activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public void onStart() {
        CookieLogger.error(CookieLogger.LogTag.UPDATE, "onStart : " + this);
        super.onStart();
    }

    @Override
    public void onStop() {
        CookieLogger.error(CookieLogger.LogTag.UPDATE, "onStop: " + this);
        super.onStop();
        // Drops pending tip messages so none fire while stopped. onStart does not register again,
        // so registerListener must be called for events to resume.
        handler.removeMessages(MSG_QUICK_TIP);
        unregisterListener();
    }

    @Override
    public void onScanFinished() {

    }

    @Override
    public void onConnected(String address, String name) {
        // Refreshes only when the address matches ignoring case and the cached state is not yet
        // CONNECTED, so a repeated connect notice for an already connected device does nothing.
        if (cookie.getAddress().equalsIgnoreCase(address)
                && cookie.getState() != ConnectionState.CONNECTED) {
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    @Override
    public void onCookieScan(String deviceAddress, String name, int rssi) {
        
    }

    @Override
    public void onDisconnected(String address, int reason) {
        // Mirror of onConnected: refreshes only if the cached state still says CONNECTED.
        if (cookie.getAddress().equalsIgnoreCase(address)
                && cookie.getState() == ConnectionState.CONNECTED) {
            handler.sendEmptyMessage(MSG_CONNECTED);
        }
    }

    @Override
    public void onImmediateAlertChange(String deviceAddress) {

    }

    @Override
    public void onWriteImmediateAlert(String deviceAddress) {

    }

    @Override
    public void onRemove(String deviceAddress) {
    }

    @Override
    public void onLed(String deviceAddress, int led) {

    }

    @Override
    public void onLinkLossAlarm(String deviceAddress, int alarmType) {

    }

    @Override
    public void onTxPower(String address, int txPower) {
        CookieLogger.verbose(CookieLogger.LogTag.UPDATE, "CookieFrameFragment onTxPower");
        // Forwarded without checking the address, so any device's transmit power reaches the state
        // view.
        stateFragment.notifyTxPower(txPower);
    }

    @Override
    public void onPlayAlarm(String deviceAddress, int alarmType) {

    }

    @Override
    public void onCookieState(String deviceAddress, ConnectionState state) {

    }

    @Override
    public void onConnectAlarm(String deviceAddress, int alarmType) {

    }

    @Override
    public void onImmediateAlarm(String deviceAddress, int alarmType) {
    }

    @Override
    public void onRssi(String address, int rssi) {

        // Also forwarded without an address check.
        signalFragment.updateSignal(rssi);
    }

    @Override
    public void onLocationUpdate(String requestId, Location location,
            String placeName) {
        // Exact, case-sensitive match, unlike the connection callbacks, which ignore case.
        if (cookieId.equals(requestId)) {
            refreshCookie();
        }
    }

    @Override
    public void onGeofence(String deviceAddress) {
        // Reloads on the activity's UI thread for any device address.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshCookie();
            }
        });
    }

    @Override
    public void onFoundCookie(String deviceAddress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshCookie();
            }
        });
    }

    @Override
    public void onStateChanged(boolean cookienetActive, boolean refreshCounts) {
    }

    @Override
    public void onFlagsChanged(boolean bluetoothEnabled, boolean gpsEnabled, boolean networkEnabled) {
    }

    /**
     * Closes the signal view first, then the location view; returns false when neither is up so
     * the caller handles Back.
     */
    public boolean handleBack() {
        if (stateShown) {
            toggleStateView();
            return true;
        } else if (locationShown) {
            toggleLocationView();
            return true;
        } else {
            return false;
        }
    }

    public void registerListener() {
        // Both register and unregister do nothing when there is no host or no service yet.
        if (host != null && host.getService() != null)
            host.getService().registerCallback(this);
    }

    public void unregisterListener() {
        if (host != null && host.getService() != null)
            host.getService().unregisterCallback(this);
    }

    @Override
    public CookieDevice getCookie() {
        return cookie;
    }

    @Override
    public GeofenceEvent getLocation() {
        return location;
    }

    @Override
    public void refreshCookie() {
        // Reloads the device, then the GPS record newer than its disconnect time, before binding,
        // because the state fragment and signal image read the freshly loaded values.
        CookieDatabase db = CookieDatabase.getInstance(getActivity());
        cookie = db.getCookie(cookieId);
        location = db.getGpsRecordSince(cookieId, cookie.getDisconnectTime());
        stateFragment.bindCookie(cookie);
        signalFragment.updateCookieImage();

        // A disconnected device with a known location switches to map mode and stops the tip
        // cycle.
        if (!cookie.isConnected() && location != null) {
            stateFragment.enableMapMode();
            handler.removeMessages(MSG_QUICK_TIP);
        }

        // While connected, each refresh starts the 15 s tip cycle.
        if (cookie.isConnected())
            handler.sendEmptyMessageDelayed(MSG_QUICK_TIP, DELAY_TIP);
    }

    @Override
    public void toggleStateView() {
        AlphaAnimation fadeOut, fadeIn;

        // fadeIn always runs on stateLayout and fadeOut on signalLayout; starting from stateShown
        // false, stateLayout goes 1 to 0 and signalLayout 0 to 1, and the reverse when toggling
        // back.
        if (stateShown) {
            fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeOut = new AlphaAnimation(1.0f, 0.0f);
        } else {
            fadeIn = new AlphaAnimation(1.0f, 0.0f);
            fadeOut = new AlphaAnimation(0.0f, 1.0f);
        }

        fadeIn.setDuration(500);
        fadeOut.setDuration(500);
        // Keeps the final alpha after the animation so a faded-out layout stays invisible instead
        // of snapping back to opaque.
        fadeIn.setFillAfter(true);
        fadeOut.setFillAfter(true);
        // Only fadeOut has a listener; both last 500 ms, so its start and end bracket the whole
        // transition.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                FragmentTransaction transaction = getChildFragmentManager()
                        .beginTransaction();
                // stateShown already holds the new value here: true means the signal view is
                // coming up, so its layout is made visible before it fades in.
                if (stateShown) {
                    signalLayout.setVisibility(View.VISIBLE);
                    transaction.hide(stateFragment);
                    transaction.show(signalFragment);
                } else {
                    host.getService().readRssi(cookieId, false);
                    stateFragment.setTipVisibility(View.VISIBLE);
                    transaction.show(stateFragment);
                    transaction.hide(signalFragment);
                }
                signalFragment.updateCookieImage();
                transaction.commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // readRssi is called with true once the signal view is fully up and with false as
                // it starts to close; the layout is set GONE only after its fade-out ends.
                if (stateShown) {
                    host.getService().readRssi(cookieId, true);
                    stateFragment.setTipVisibility(View.GONE);
                } else {
                    signalLayout.setVisibility(View.GONE);
                    stateFragment.setTipVisibility(View.VISIBLE);
                }
            }
        });

        // Flipped before the animations start, because both listener methods read the new value.
        stateShown = !stateShown;
        stateLayout.startAnimation(fadeIn);
        signalLayout.startAnimation(fadeOut);
    }

    @Override
    public void toggleLocationView() {
        AlphaAnimation fadeOut, fadeIn;

        // Same scheme as toggleStateView, with locationLayout in place of signalLayout.
        if (locationShown) {
            fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeOut = new AlphaAnimation(1.0f, 0.0f);
        } else {
            fadeIn = new AlphaAnimation(1.0f, 0.0f);
            fadeOut = new AlphaAnimation(0.0f, 1.0f);
        }

        fadeIn.setDuration(500);
        fadeOut.setDuration(500);
        fadeIn.setFillAfter(true);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                FragmentTransaction transaction = getChildFragmentManager()
                        .beginTransaction();
                // The location fragment receives the current record and gets scrolling only while
                // it is shown.
                if (locationShown) {
                    locationFragment.showLocation(location);
                    locationFragment.setScrollEnabled(true);
                    locationLayout.setVisibility(View.VISIBLE);
                    transaction.hide(stateFragment);
                    transaction.show(locationFragment);
                } else {
                    stateFragment.setTipVisibility(View.VISIBLE);
                    transaction.hide(locationFragment);
                    transaction.show(stateFragment);
                }
                transaction.commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (locationShown) {
                    stateFragment.setTipVisibility(View.GONE);
                } else {
                    // Hidden and made non-scrollable only after the fade-out completes, so it
                    // stays visible during the animation.
                    locationLayout.setVisibility(View.GONE);
                    locationFragment.setScrollEnabled(false);
                    stateFragment.setTipVisibility(View.VISIBLE);
                }
            }
        });

        locationShown = !locationShown;
        stateLayout.startAnimation(fadeIn);
        locationLayout.startAnimation(fadeOut);
    }

    @Override
    public void playAlarm(int level) {
        // Uses the cached device's address, so refreshCookie must have run first.
        host.getService().writeImmediateAlert(cookie.getAddress(), level);
    }

    @Override
    public void adjustTxPower(int level) {
        host.getService().writeTxPower(cookie.getAddress(), level);
    }

    @Override
    public void readTxPower() {
        host.getService().readTxPower(cookie.getAddress());
    }

    @Override
    public CookieInfo getAccount() {
        return host.getAccount();
    }
}
