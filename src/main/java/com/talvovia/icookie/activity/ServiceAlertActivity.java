/*
 * Base activity that keeps a connection to the cookie service while the screen is visible and
 * gives subclasses a banner alert that slides down over the action bar. onStart binds and onStop
 * unregisters and unbinds, so cookieService is usable only between onServiceConnected and onStop;
 * subclasses put work that needs it in onServiceBound. showAlert posts a message to alertHandler,
 * which fills the banner, hides the action bar and slides the banner in. A delayed hide message or
 * a tap starts the hide animation, whose end restores the action bar, removes the banner and calls
 * onAlertHidden. The listener callbacks are empty defaults that subclasses override.
 */
package com.talvovia.icookie.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.AlarmSoundService;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.service.BleClient;
import com.talvovia.icookie.service.BleEventListener;
import com.talvovia.icookie.service.CookieService;
import com.talvovia.icookie.widget.CircleImageView;

public abstract class ServiceAlertActivity extends Activity implements BleEventListener {

    /**
     * Message codes for alertHandler: a show message carries the background resource in arg1 and
     * the photo path in obj, while a hide message carries nothing.
     */
    private static final int TYPE_SHOW_ALERT = 1001;
    private static final int TYPE_HIDE_ALERT = 1002;

    /**
     * Static, so it is measured once per process and shared by every subclass; zero means it has
     * not been read yet, and it is also the distance the banner slides.
     */
    private static int actionBarHeight;

    /**
     * Non-null only while connected: it is null before onServiceConnected, after
     * onServiceDisconnected and after onStop.
     */
    protected BleClient cookieService;

    // Alert Views
    private View alertLayout;
    private View alertStateView;
    private TextView alertTitle;
    private CircleImageView alertImage;

    // Animation
    private TranslateAnimation showAnimation;
    private TranslateAnimation hideAnimation;

    /**
     * serviceBound gates the unregister in onStop, and hidePending carries a queued auto-hide from
     * onStop to the next onStart.
     */
    private boolean serviceBound;
    private boolean hidePending;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CookieLogger.error(CookieLogger.LogTag.UPDATE, "onServiceConnected : " + ServiceAlertActivity.this);

            // The cast requires the binder handed back by CookieService to be its CookieBinder;
            // any other binder throws ClassCastException here.
            cookieService = ((CookieService.CookieBinder)iBinder).getService();
            cookieService.registerCallback(ServiceAlertActivity.this);
            // Runs after registerCallback, so a subclass's onServiceBound can already use
            // cookieService and receive its callbacks.
            onServiceBound();
            // Set only after the listener is registered, so onStop unregisters only a connection
            // that actually came up.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            CookieLogger.error(CookieLogger.LogTag.UPDATE, "onServiceDisconnected : " + ServiceAlertActivity.this);

            cookieService = null;
        }
    };

    private Handler alertHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case TYPE_SHOW_ALERT: {
                    int resId = message.arg1;
                    String imagePath = (String)message.obj;
                    // The alert name travels in the view tag set by showAlert, because the
                    // message's single obj slot already holds the photo path.
                    String alertName = (String)alertLayout.getTag();

                    alertStateView.setBackgroundResource(resId);
                    alertTitle.setText(alertName);
                    alertImage.setImageBitmap(CookieUtils.getBitmap(imagePath));

                    // The action bar is hidden so the banner sits in its place; the end of the
                    // hide animation shows it again.
                    if (getActionBar() != null) {
                        getActionBar().hide();
                    }

                    alertLayout.setVisibility(View.VISIBLE);
                    // showAnimation keeps its end position (fillAfter), so the banner stays in
                    // view until it is hidden.
                    alertLayout.startAnimation(showAnimation);
                }
                break;

                case TYPE_HIDE_ALERT: {
                    // Only the animation starts here; the banner's visibility, the action bar and
                    // onAlertHidden are handled when the animation ends.
                    alertLayout.startAnimation(hideAnimation);
                }
                break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme's actionBarSize is converted to pixels only on the first create; if the theme
        // lacks it, the default of 0 is stored and the lookup repeats on the next create.
        if (actionBarHeight == 0) {
            TypedArray actionBarStyle = getTheme().obtainStyledAttributes(
                    new int[] { android.R.attr.actionBarSize });
            actionBarHeight = (int) actionBarStyle.getDimension(0, 0);
            actionBarStyle.recycle();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        CookieLogger.error(CookieLogger.LogTag.UPDATE, "bindService : " + this);
        // Bound in onStart and unbound in onStop, so the connection lasts only while the screen is
        // visible; BIND_ABOVE_CLIENT ranks the service above this activity.
        bindService(new Intent(this, CookieService.class), serviceConnection, BIND_ABOVE_CLIENT);
        // Re-sends the auto-hide dropped in onStop with the full 5000 ms delay again. For example,
        // an alert stopped 2 s into its timer hides 5 s after the screen restarts, not 3 s.
        if (hidePending) {
            alertHandler.sendEmptyMessageDelayed(TYPE_HIDE_ALERT, 5000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A pending auto-hide is dropped so it never animates a stopped screen; onStart sends it
        // again.
        hidePending = alertHandler.hasMessages(TYPE_HIDE_ALERT);
        alertHandler.removeMessages(TYPE_HIDE_ALERT);
        if (serviceBound) {
            // The listener is removed before the reference is cleared, so the service no longer
            // calls this screen.
            cookieService.unregisterCallback(this);
            cookieService = null;
            serviceBound = false;
        }
        // Unbound even before the connection came up, so a late one never reaches this screen.
        CookieLogger.error(CookieLogger.LogTag.UPDATE, "unbindService : " + this);
        unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home (up) button acts like the back button.
                onBackPressed();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook called once the service is connected and this activity is registered as its listener.
     */
    protected void onServiceBound() { }

    /**
     * The listener callbacks from here down are empty, so a subclass overrides only the events it
     * needs.
     */
    @Override
    public void onScanFinished() {

    }

    @Override
    public void onCookieState(String deviceAddress, ConnectionState state) {

    }

    @Override
    public void onCookieScan(String deviceAddress, String name, int rssi) {

    }

    /**
     * Must run after setContentView. If the layout has no layout_alert, all alert fields stay null
     * and showAlert does nothing.
     */
    protected void initAlertViews() {
        alertLayout = findViewById(R.id.layout_alert);
        if (alertLayout != null) {

            alertStateView = findViewById(R.id.view_state);
            alertTitle = (TextView)findViewById(R.id.textview_title);
            alertImage = (CircleImageView)findViewById(R.id.circleimageview);

            alertLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The pending auto-hide is cancelled so that a tap and the timer do not both
                    // start the hide animation.
                    alertHandler.removeMessages(TYPE_HIDE_ALERT);
                    alertLayout.startAnimation(hideAnimation);
                }
            });

            // Both animations move by the action bar height. For example, with 168 px, showing
            // moves the banner from y = -168 to 0 over 500 ms, and hiding moves it back.
            int slideDistance = actionBarHeight;

            showAnimation = new TranslateAnimation(0, 0, -slideDistance, 0);
            showAnimation.setDuration(500);
            showAnimation.setFillAfter(true);

            // There is no fillAfter here; setting the banner to GONE at the end takes it off
            // screen.
            hideAnimation = new TranslateAnimation(0, 0, 0, -slideDistance);
            hideAnimation.setDuration(500);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (getActionBar() != null) {
                        getActionBar().show();
                    }

                    alertLayout.setVisibility(View.GONE);
                    // Runs after the banner is gone, so a subclass override sees the alert as
                    // fully closed.
                    onAlertHidden();
                }
            });
        }
    }

    /**
     * Any earlier auto-hide is cancelled first, so a previous alert's timer cannot cut this one
     * short. The tag is set before the message is sent, so the handler reads this alert's name.
     */
    protected void showAlert(String photoPath, boolean autoHide, String alertName, int resId) {
        if (alertLayout != null) {
            alertHandler.removeMessages(TYPE_HIDE_ALERT);
            if (autoHide) {
                alertHandler.sendEmptyMessageDelayed(TYPE_HIDE_ALERT, 5000);
            }

            Message msg = alertHandler.obtainMessage();
            msg.what = TYPE_SHOW_ALERT;
            msg.arg1 = resId;
            msg.obj = photoPath;

            alertLayout.setTag(alertName);

            alertHandler.sendMessage(msg);
        }
    }

    protected void onAlertHidden() {

        // Hiding an alert stops the alarm sound; an override that skips super leaves the sound
        // playing.
        AlarmSoundService.getInstance(this).stopSound();
    }

    @Override
    public void onFoundCookie(String deviceAddress) {

    }

    @Override
    public void onDisconnected(String deviceAddress, int reason) {

    }

    @Override
    public void onRemove(String deviceAddress) {

    }

    @Override
    public void onStateChanged(boolean cookienetActive, boolean refreshCounts) {

    }

    @Override
    public void onTxPower(String deviceAddress, int txPower) {

    }

    @Override
    public void onLocationUpdate(String requestId, Location location, String placeName) {

    }

    @Override
    public void onLed(String deviceAddress, int led) {

    }

    @Override
    public void onFlagsChanged(boolean bluetoothEnabled, boolean gpsEnabled, boolean networkEnabled) {

    }

    @Override
    public void onPlayAlarm(String deviceAddress, int alarmType) {

    }

    @Override
    public void onLinkLossAlarm(String deviceAddress, int alarmType) {

    }

    @Override
    public void onRssi(String deviceAddress, int rssi) {

    }

    @Override
    public void onWriteImmediateAlert(String deviceAddress) {

    }

    @Override
    public void onImmediateAlertChange(String deviceAddress) {

    }

    @Override
    public void onGeofence(String deviceAddress) {

    }

    @Override
    public void onConnectAlarm(String deviceAddress, int alarmType) {

    }

    @Override
    public void onImmediateAlarm(String deviceAddress, int alarmType) {

    }

    @Override
    public void onConnected(String deviceAddress, String name) {

    }
}
