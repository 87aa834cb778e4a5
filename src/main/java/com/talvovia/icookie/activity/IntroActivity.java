/*
 * Lets the user log in, create an account or start without an account, either as a first-run intro
 * or as a plain account screen. The boolean intent extra "Extra_Show_Intro" selects the mode:
 * intro mode shows the intro layout and the start link, and the other mode shows only the account
 * buttons. In intro mode a completed login, a created account or a confirmed start sets the same
 * preference key to true. It then moves on to MainActivity if any cookie is registered, or to
 * registration otherwise.
 */
package com.talvovia.icookie.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.PrefsHelper;
import com.talvovia.icookie.R;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.AccountAction;
import com.talvovia.icookie.model.CookieDevice;

import java.util.ArrayList;

public class IntroActivity extends ServiceAlertActivity {

    private TextView startButton;
    private View introLayout;
    private View accountLayout;
    private boolean showIntro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        findViewById(R.id.button_login).setOnClickListener(clickListener);
        findViewById(R.id.button_createaccount).setOnClickListener(clickListener);
        startButton = (TextView) findViewById(R.id.textview_start);
        introLayout = findViewById(R.id.layout_intro);
        accountLayout = findViewById(R.id.layout_account);

        findViewById(R.id.textview_privacy).setOnClickListener(clickListener);

        Intent intent = getIntent();
        // Missing extra means false, so callers that do not set it get the account-only screen.
        showIntro = intent.getBooleanExtra("Extra_Show_Intro", false);


        if (showIntro) {
            getActionBar().hide();
            TextView content = (TextView) findViewById(R.id.textview_intro_01);
            content.setText(MediaUtils.colorizeSubstring(getString(R.string.intro_sub_content), getString(R.string.intro_sub_content_point), getResources().getColor(R.color.text_emphasis)));
            startButton.setText(MediaUtils.underlineText(getString(R.string.not_login_start)));
            startButton.setOnClickListener(clickListener);
            introLayout.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.GONE);
        } else {
            getActionBar().show();
            getActionBar().setTitle(R.string.welcome);
            startButton.setVisibility(View.GONE);
            introLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so login and account creation (both started with code
        // 1) are handled the same way. The result is passed on to whoever started this activity.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            if (showIntro) {
                new PrefsHelper(this).setBoolean("Extra_Show_Intro", true);
                openNextScreen();
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        // In account mode the screen closes after any result, success or cancel. In intro mode a
        // cancel leaves the user on the intro.
        if (!showIntro) {
            finish();
        }
    }

    private void openNextScreen() {
        CookieDatabase db = CookieDatabase.getInstance(this);
        ArrayList<CookieDevice> cookies = db.getAllCookies();
        Intent nextIntent = null;
        // An empty database leads to the registration wizard, and one or more stored cookies lead
        // to the main screen. Either way this activity finishes.
        if (cookies.size() > 0) {
            nextIntent = new Intent(this, MainActivity.class);
        } else {
            nextIntent = new Intent(this, CookieRegisterActivity.class);
        }
        startActivity(nextIntent);
        finish();
    }

    @Override
    public void onTxPower(String deviceAddress, int txPower) {

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textview_start:
                    // Starting without login first asks for confirmation. Only the positive button
                    // stores the preference and leaves the screen, and cancel keeps the intro.
                    new AlertDialog.Builder(new ContextThemeWrapper(IntroActivity.this, R.style.ProgressDialog))
                            .setTitle(R.string.not_login_start)
                            .setMessage(R.string.without_login_script)
                            .setCancelable(false)
                            .setPositiveButton(R.string.not_login_start, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    PrefsHelper helper = new PrefsHelper(IntroActivity.this);
                                    helper.setBoolean("Extra_Show_Intro", true);
                                    openNextScreen();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    break;
                case R.id.button_login:
                    Intent login = new Intent(IntroActivity.this, LoginActivity.class);
                    startActivityForResult(login, 1);
                    break;
                case R.id.button_createaccount:
                    Intent account = new Intent(IntroActivity.this, AccountEditActivity.class);
                    account.putExtra("Extra_Account_EditType", AccountAction.CREATE);
                    startActivityForResult(account, 1);
                    break;
                case R.id.textview_privacy:
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy.html"));
                    startActivity(intent);
                    break;
            }
        }
    };
}
