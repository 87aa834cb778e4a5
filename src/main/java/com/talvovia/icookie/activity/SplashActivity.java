/*
 * Splash screen that waits at least 1.5 seconds, starts the background service if it is not
 * running, and then picks the next screen. It shows the intro when the intro flag is not set,
 * registration when no cookies are stored, and otherwise the main screen. If the stored user's
 * language or push token differs from the current values, the account is first synced on a
 * background task, which opens the main screen when it returns. Every step runs through
 * startHandler messages on the main thread.
 */
package com.talvovia.icookie.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.PrefsHelper;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.api.CookieEventManager;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.BaseResponse;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.service.CookieService;

import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends Activity {

    /**
     * The first code marks the end of the 1.5 s wait; the second chooses and opens the next
     * screen.
     */
    private static final int WHAT_ELAPSED_1_5_SECONDS = 1001;
    private static final int WHAT_LAUNCH_NEXT_SCREEN = 1002;

    /**
     * The push token is read in onCreate, compared with the stored registration id, and sent to
     * the server when they differ.
     */
    private String instanceToken;

    /**
     * Two-party gate: whichever of onCreate and the timer message arrives second triggers the
     * launch.
     */
    private AtomicBoolean delayElapsed;
    private Handler startHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case WHAT_ELAPSED_1_5_SECONDS: {
                    // onCreate has always set the flag by the time this runs 1500 ms later, so
                    // this branch sends the launch message.
                    if (delayElapsed.get()) {
                        startHandler.sendEmptyMessage(WHAT_LAUNCH_NEXT_SCREEN);
                    } else {
                        delayElapsed.set(true);
                    }
                }
                break;

                case WHAT_LAUNCH_NEXT_SCREEN: {

                    Intent intent = null;

                    PrefsHelper prefs = new PrefsHelper(SplashActivity.this);
                    // 처음 실행한 사용자에게 intro 보여주기
                    boolean showedIntro = prefs.getBoolean("Extra_Show_Intro");
                    if (showedIntro) {
                        CookieDatabase database = CookieDatabase.getInstance(SplashActivity.this);

                        if (database.getAllCookies().size() > 0) {
                            CookieInfo userInfo = database.getUser("");

                            // 이미 주인이 지정된 경우
                            if (userInfo != null) {
                                // 매번 계정서버와 통신하지 않아도 되는 시점
                                String language = MediaUtils.getLanguage(SplashActivity.this);
                                // A sync is needed when the language or token changed. The break
                                // leaves the switch, skipping the startActivity below, because
                                // SyncAccountTask opens the main screen itself.
                                if (!userInfo.getNetLang().equals(language)
                                        || !userInfo.getRegId().equals(instanceToken)) {
                                    SyncAccountTask syncTask = new SyncAccountTask(userInfo.getEmail(),
                                            userInfo.getPassword(), language);
                                    syncTask.execute();

                                    break;
                                }
                            }

                            // Reached when no owner record exists or the record is already up to
                            // date.
                            intent = new Intent(SplashActivity.this, MainActivity.class);
                        } else {
                            intent = new Intent(SplashActivity.this, CookieRegisterActivity.class);
                        }
                    } else {
                        intent = new Intent(SplashActivity.this, IntroActivity.class);
                        intent.putExtra("Extra_Show_Intro", true);
                    }

                    startActivity(intent);
                    // The splash finishes so that back does not return to it.
                    finish();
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
        setContentView(R.layout.activity_splash);

        // token 정보가 변경되었다면, 계정 서버에게 갱신된 token 을 전달해야 합니다.
        instanceToken = FirebaseInstanceId.getInstance().getToken();
        CookieLogger.debug(CookieLogger.LogTag.UPDATE, "InstanceID token: " + instanceToken);

        delayElapsed = new AtomicBoolean();

        // The timer is queued and the flag is set at once. For example, at t = 0 the flag becomes
        // true, and at t = 1500 ms the handler finds it true and launches the next screen.
        startHandler.sendEmptyMessageDelayed(WHAT_ELAPSED_1_5_SECONDS, 1500);
        if (delayElapsed.get()) {
            startHandler.sendEmptyMessage(WHAT_LAUNCH_NEXT_SCREEN);
        } else {
            delayElapsed.set(true);
        }

        // 서비스에 이벤트를 관리하는 object 가 없다면, 서비스를 구동합니다.
        if (CookieEventManager.getInstance() == null) {
            Intent intent = new Intent(this, CookieService.class);
            startService(intent);
        }
    }

    /**
     * Sends the stored email and password with the current language and token on a worker thread,
     * then always opens the main screen.
     */
    private class SyncAccountTask extends AsyncTask<Void, Void, BaseResponse> {

        private String email;
        private String password;
        private String language;

        public SyncAccountTask(String email, String password, String language) {
            this.email = email;
            this.password = password;
            this.language = language;
        }

        @Override
        protected BaseResponse doInBackground(Void... params) {
            return syncAccount(params);
        }

        @Override
        protected void onPostExecute(BaseResponse response) {
            handleSyncResult(response);
        }

        /**
         * Runs in doInBackground, so the network call stays off the main thread.
         */
        protected BaseResponse syncAccount(Void... params) {
            ApiClient client = new ApiClient(SplashActivity.this);
            return client.updateUserInfo(email, password, language, instanceToken);
        }

        protected void handleSyncResult(BaseResponse response) {
            super.onPostExecute(response);

            // New values are saved only on success, so after a failure they still differ and the
            // sync runs again on the next launch.
            if (response.isSuccess()) {
                CookieDatabase database = CookieDatabase.getInstance(SplashActivity.this);
                database.setNetLangAndRegId(email, language, instanceToken);
            }

            // The main screen opens whether or not the sync succeeded.
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
