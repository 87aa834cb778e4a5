/*
 * Shows an alert that can appear over the lock screen, either for a cookie event or as a prompt to
 * start a search, based on the ConnectionState passed in "Extra_Alert_Type". onCreate takes a wake
 * lock, binds the views, then fills them for that state. onDestroy stops any alarm sound and
 * releases the lock. The detail button either starts the search or opens MainActivity for the
 * cookie's address. After that, like the close button, it finishes the dialog.
 */
package com.talvovia.icookie.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.AlarmSoundService;
import com.talvovia.icookie.api.CookieEventManager;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.widget.CircleImageView;

/**
 * The Class AlertDialogActivity.
 */
public class AlertDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wake lock is taken on creation. A click on either button releases it before acting,
        // and onDestroy releases it however else the dialog ends.
        CookieEventManager.getInstance().acquireWakelock(true);
        setContentView(R.layout.activity_alert_dialog);
        bindViews();
        setupContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the sound here covers every way the dialog can end, buttons or otherwise, so
        // the alarm does not outlive the dialog.
        AlarmSoundService.getInstance(this).stopSound();
        CookieEventManager.getInstance().acquireWakelock(false);
    }

    private void bindViews() {
        messageView = (TextView) findViewById(R.id.textview_message);
        nameView = (TextView) findViewById(R.id.textview_name);
        cookieImage = (CircleImageView) findViewById(R.id.imageview_cookie);
        detailButton = (Button) findViewById(R.id.button_detail);
        closeButton = (Button) findViewById(R.id.button_close);

        /**
         * The flags specified here are used to unlock device screen if dialog activity is located on top of current screen
         */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // One listener serves both buttons and tells them apart by view id.
        findViewById(R.id.button_detail).setOnClickListener(clickListener);
        findViewById(R.id.button_close).setOnClickListener(clickListener);
    }

    private void setupContent() {
        // The extra must be present: a null state falls into the cookie branch, and the switch on
        // a null enum there throws NullPointerException.
        cookieState = (ConnectionState) getIntent().getSerializableExtra("Extra_Alert_Type");
        CookieLogger.verbose(CookieLogger.LogTag.TO, "AlertDialogActivity setData mCookieState " +
                cookieState);

        // The search prompt hides the cookie image and name, and turns the two buttons into
        // start-search and cancel.
        if (cookieState == ConnectionState.SEARCH_COOKIE) {
            cookieImage.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
            messageView.setText(R.string.noti_cookienet_search_content);
            detailButton.setText(R.string.cookie_search_start);
            closeButton.setText(R.string.cancel);
        } else {
            address = getIntent().getStringExtra("Extra_Address");
            CookieDatabase database = CookieDatabase.getInstance(this);
            CookieDevice cookie = database.getCookie(address);
            // When no image is stored for the address, the image view keeps whatever the layout
            // gives it.
            byte[] icon = database.getCookieImage(address);
            if (icon != null) {
                Bitmap bitmap = MediaUtils.pngBytesToBitmap(icon);
                cookieImage.setImageBitmap(bitmap);
            }
            // The address must match a stored cookie, since getNickname is called on the result
            // without a check.
            nameView.setText(cookie.getNickname());

            detailButton.setText(R.string.detailview);
            closeButton.setText(R.string.closed);
            // Any state other than these three leaves the message as the layout sets it, while the
            // name and buttons are still filled in.
            switch (cookieState)  {
                case CALL_APP:
                    messageView.setText(getString(R.string.alert_call_app, cookie.getNickname()));
                    break;
                case DISCONNECTED:
                    messageView.setText(getString(R.string.alert_disconnected, cookie.getNickname()));
                    break;
                case CONNECTED:
                    messageView.setText(getString(R.string.alert_connected, cookie.getNickname()));
                    break;
            }
        }
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The lock is released before either branch acts, so starting a search or opening the
            // main screen does not hold it; onDestroy releases it once more afterwards.
            CookieEventManager.getInstance().acquireWakelock(false);
            switch (v.getId()) {
                case R.id.button_detail:
                    if (cookieState == ConnectionState.SEARCH_COOKIE) {
                        CookieEventManager.getInstance().startCookienet();
                        finish();
                    } else {
                        // FLAG_ACTIVITY_NEW_TASK lets MainActivity start in a task of its own
                        // affinity rather than on top of this dialog, and the cookie's address
                        // goes with it as Extra_Address.
                        Intent intent = new Intent(AlertDialogActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("Extra_Address", address);
                        startActivity(intent);
                    }
                    // we don't set any break here, but go to case R.id.button_close.
                case R.id.button_close:
                    finish();
                    break;
            }
        }
    };

    /**
     * Set in setupContent and read by the click listener to tell the search prompt from a cookie
     * alert.
     */
    private ConnectionState cookieState;

    /**
     * Only assigned for cookie alerts. It stays null for the search prompt, where it is never
     * read.
     */
    private String address;

    private TextView nameView;
    private TextView messageView;
    private CircleImageView cookieImage;
    private Button detailButton;
    private Button closeButton;
}
