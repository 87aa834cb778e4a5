/*
 * Shows the user how to prepare the cookie, with one guide for "cookie2" hardware and another for
 * the rest. On the connect button it shows a progress dialog the user cannot cancel and asks
 * CookieEventManager to connect to the address. The connection callbacks do not touch the UI
 * directly. They repost the address as a message to a Handler created with the activity, so the
 * dialog and the screen result are handled on that Handler's thread.
 */
package com.talvovia.icookie.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.CookieEventManager;

/**
 * Guides the user through connecting a cookie and waits for the connection result.
 */
public class CookieConnectActivity extends ServiceAlertActivity {

    /**
     * Handler to track cookie connect
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // 1001 is posted by onConnected. It means the awaited cookie answered, so the screen
                // closes with RESULT_OK. Messages for other addresses are ignored.
                case 1001: {
                    String addr = (String) msg.obj;
                    // Calling equals on the stored address means a null message object simply
                    // fails to match.
                    if (address.equals(addr)) {
                        connectDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                }
                // 1002 is posted by onDisconnected. While the dialog is showing, it ends the
                // attempt with a restart toast, and the screen stays open for another try.
                case 1002: {
                    String addr = (String) msg.obj;
                    // The isShowing check means a disconnect that arrives before the user presses
                    // connect, or after the dialog has closed, shows no toast.
                    if (connectDialog.isShowing() &&
                            address.equals(addr)) {
                        connectDialog.dismiss();
                        Toast.makeText(CookieConnectActivity.this, R.string.cookie_status_restart, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cookie_connect);
        getActionBar().setTitle(R.string.quicktip_register_button);
        // Built once and reused for every attempt. Because it cannot be cancelled, it closes only
        // when a matching message is handled.
        connectDialog = new ProgressDialog(new ContextThemeWrapper(CookieConnectActivity.this,
                R.style.ProgressDialog));
        connectDialog.setMessage(getString(R.string.app_cookie_connecting));
        connectDialog.setCancelable(false);

        address = getIntent().getStringExtra("Extra_Address");
        // The key is read exactly as written here; a caller using any other spelling gets the
        // default false.
        boolean cookie2 = getIntent().getBooleanExtra("Extral_Cookie2", false);
        TextView connectGuideView = (TextView) findViewById(R.id.textview_connect);
        View nordicView = findViewById(R.id.view_nordic);
        View csrView = findViewById(R.id.imageView2);
        // cookie2 shows the second guide image and the error guide text. Otherwise the first guide
        // is shown, with the bell word coloured in its text and an animated reset-pin image.
        if (cookie2) {
            nordicView.setVisibility(View.GONE);
            csrView.setVisibility(View.VISIBLE);
            connectGuideView.setText(R.string.csr_error_guide);
        } else {
            nordicView.setVisibility(View.VISIBLE);
            csrView.setVisibility(View.GONE);
            connectGuideView.setText(MediaUtils.colorizeSubstring(getString(R.string.cookie_connect_guide),
                    getString(R.string.notification_bell), getResources().getColor(R.color.text_emphasis)));
            // Only assigned in this branch, so it stays null for cookie2.
            resetPinView = findViewById(R.id.img_connect_reset_pin);
            resetPinView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.move_cookie_reset));
        }

        findViewById(R.id.button_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDialog.show();
                // The outcome arrives later, through onConnected or onDisconnected.
                CookieEventManager.getInstance().connectCookie(address, true);
            }
        });
    }

    @Override
    public void onConnected(String address, String name) {
        // obtainMessage takes a pooled Message, and sendMessage queues it, so handleMessage runs
        // later on the handler's thread rather than inside this callback.
        Message msg = handler.obtainMessage();
        msg.what = 1001;
        msg.obj = address;
        handler.sendMessage(msg);
    }

    @Override
    public void onDisconnected(String address, int reason) {
        // The reason is not used; only the address decides whether the waiting dialog reacts.
        Message msg = handler.obtainMessage();
        msg.what = 1002;
        msg.obj = address;
        handler.sendMessage(msg);
    }

    @Override
    public void onTxPower(String deviceAddress, int txPower) {

    }

    private View resetPinView;
    private ProgressDialog connectDialog;
    /** The cookie address. */
    private String address;

}
